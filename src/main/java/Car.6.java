/**
 * Holds state only and has no methods, so every value here is set and read by code elsewhere.
 * Instance fields belong to one object, while static fields are shared by all instances.
 */
class Car {

    int entityType;
    Sprite anim;
    static Sprite sharedAnim;
    /**
     * Gives each instance 12 slots whose inner arrays start null until assigned; pointsB has the
     * same shape but one copy for all instances.
     */
    short[][] pointsA = new short[12][];
    static short[][] pointsB = new short[12][];
    int mode;

    boolean active;

    int cooldown;

    int aiState;

    boolean side;
    boolean frozen;

    int maxSpeed;

    int laps;
    int frame;
    int maxIndex;

    int phase;

    int speed;
    /**
     * These four static arrays each have five slots and are allocated once, so every instance sees
     * and changes the same values.
     */
    static int[] boostTimers = new int[5];
    static int[] boostStarts = new int[5];
    static int[] boostOffsets = new int[5];
    static int[] boostPhases = new int[5];
    static int boostCooldown;
    static int boostIndex;

    int gripFront;
    int grip;
    int gripLeft;
    int gripRight;
    int prevSpeed;
    int targetSpeed;

    int crashTimer;
    int dragForce;
    int prevSpeedStep;

    int idleSound;
    int slideX;
    int slideY;
    int damage;

    boolean finished;

    int segment;
    int lastSegment;

    int lateral;

    int laneTarget;
    int offTrack;
    int lane;

    int lastSegmentOffset;
    int boostLevel;
    int bestScore;
    int hitCount;
    int nitro;
    int lap;
    int lastLap;
    int lifeTime;
    int startPos;
    int boostLeft;
    boolean airborne;
    int trailA;
    int trailB;

    int prevEdgeState;
    int edgeState;

    boolean airborne2;

    int recoverTime;
    boolean crossedFinish;

    int boostTimer;
    int idleTimer;

    boolean visible;

    int cooldownB;
    int cooldownC;

    int laneIndex;
    int segmentLength;

    static int comboCount;
    static int comboTimer;
    static int randomB;
    static int eventTimer;
    static int checkpoint;
    int cooldown2;
    int carId;

    public int aimChance;
    public int overtakeChance;
    public int maxSpeed2;
    public int brakeChance;
    public int boostPhase = 0;
    public int boostTicks;
    public int boostDuration;
    public int boostPower;
    public boolean dirty = false;
    /**
     * Holds 28 entries in seven groups of four, each group starting with 0 and 100; final fixes
     * only the reference, not the elements.
     */
    static final int[] levelSpeeds = {
        0, 100, 88, 93, 0, 100, 88, 93, 0, 100, 75, 93,
        0, 100, 75, 93, 0, 100, 60, 95, 0, 100, 60, 95,
        0, 100, 50, 95
    };
    int fallMode;
    public static int lastDistance;}
