/**
 * Holds one car's mutable state as plain fields with no methods, so every rule about these values
 * lives in the code that reads and writes them; static fields are shared by all instances.
 */
class Car {
    int mode;
    int[] bounds;
    int baseSpeed;
    int baseTraction;
    int maxSpeed;
    int[] speedSteps;
    int[] stepDivisors;
    int phase;
    int speed;
    int prevSpeed;
    int targetSpeed;
    int crashTimer;
    int dragForce;
    int prevSpeedStep;
    int slideX;
    int slideY;
    int lateralSpeed;
    int limitSteps;
    int damage;
    boolean finished;
    boolean blocked;
    long holdTime;
    int segment;
    int lastSegment;
    int lateral;
    int lane;
    int lastSegmentOffset;
    int boostLevel;
    int bestScore;
    int hitCount;
    int nitro;
    int lap;
    int lastLap;
    int lifeTime;
    int boostLeft;
    boolean airborne;
    int edgeState;
    int edgeSide;
    int recoverTime;
    boolean dead2;
    int boostTimer;

    /**
     * One value shared by every Car, not kept per car.
     */
    static int totalProgress;
    int blockTimer;
    int animState;
    int laneIndex;
    static int randomA;
    static int randomB;
    static int eventTimer;
    static int checkpoint;
    static int cooldown3;
    int carId;
    public int brakeChance;
    public static boolean debugOn = false;

    /**
     * Starts at zero, the default an int field gets anyway.
     */
    public int boostPhase = 0;

    public int boostTicks;
    public int boostDuration;

    public int boostPower;
    public int dazeTimer;

    public int pitTicksSaved;


    public int pitHalfway;
    public int pitProgress;


    public int hitFrame;
    public int pitMode;



    public int pitRate;


    /**
     * Starts false for each new car.
     */
    public boolean dirty = false;

    /**
     * Two static ints declared together; one pair serves every car.
     */
    static int leftHeld, rightHeld;
    static int lastLeaderSegment;}
