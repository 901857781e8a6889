/**
 * Mutable state for one car with no behavior of its own; the static fields are shared by every
 * instance rather than stored per car.
 */
class Car {

    int mode;
    boolean frozen;
    int[] bounds;
    int maxSpeed;
    int[] speedSteps;
    int laps;
    int phase;
    int speed;
    int gripFront;
    int grip;
    int gripLeft;
    int phaseOffsetD;
    int speedDelta;
    int edgeLimit;
    int lateralSpeed;
    int damage;
    boolean finished;
    int segment;
    int lateral;
    int boostLevel;
    int lap;
    int lastLap;
    int prevEdgeState;
    int edgeState;
    int edgeSide;
    boolean airborne2;
    boolean dead2;
    int jumpSpeed;
    static int comboCount;
    static int comboTimer;
    static int checkpoint;
    int carId;
    static int hintTimer;
    /**
     * Starts at -1, unlike the other fields, which begin at Java's zero, false or null defaults.
     */
    int aiState2 = -1;
    static int jumpRequest;}
