/**
 * Holds the state of one car, such as position, speed, lane, lap, damage, animation and boost
 * counters, together with static values that every car instance shares, such as sprites,
 * flash-effect values and five-slot boost arrays.
 */
class Car {

    int entityType;
    Sprite anim;
    static Sprite sharedAnim;
    int mode;

    // General
    boolean active;
    int aiState;
    int playerIndex;
    boolean frozen;

    int[] bounds;
    int[] speedSteps;
    int laps;
    /**
     * All these counters start at zero as int field defaults.
     */
    int frame, maxIndex, frameB, phase, speed, targetSpeed, slideX, slideY, lateralSpeed2, damage, segment, 
            lastSegment, lateral, laneTarget, lane, lastSegmentOffset, boostLevel, lap, lastLap;
    int posX, posY, screenBaseY, scale, alpha, recoverTime;
    boolean dead2, flipped;
    int blockTimer, animTick, animSet, stepPhase, shadowFrame;

    int laneIndex;
    static int prevTilt;
    static int randomB;
    static int flashTimer, flashFrame, flashX, flashDx;
    int carId;

    public int aimChance;
    public int maxSpeed2;
    static Sprite sharedAnimA = null;
    static Sprite altSprite = null;
    static Sprite shadowSprite = null;
    int drawFlags;
    int collideFlags;
    public int boostPhase = 0;
    public int boostTicks;
    public int dazeTimer;

    public int hitFrame;

    /**
     * Three pairs of 0xRRGGBB colour values.
     */
    static final int[][] colors = {{0xa27e61, 0xba906d}, {0x383d19, 0x515527}, {0x505050, 0x404040}};

    /**
     * Each of these static arrays has five slots shared by every Car instance.
     */
    static int[] boostTimers  = new int[5];
    static int[] boostStarts = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases = new int[5];}
