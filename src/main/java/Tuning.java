/**
 * Computes tuning constants once, when the interface is first initialized, from Screen.fixedShift,
 * MathUtil.fullTurn, GameScreen's view values and Camera.cam_4, which must be set up by then.
 * Millisecond values become fixed-point seconds as (ms << fixedShift) / 1000. Speeds are scaled by
 * 10/36, that is divided by 3.6, and angles are turned from degrees into fullTurn units.
 */
interface Tuning {

    // times and speeds are fixed point values shifted by Screen.fixedShift
    static int timeoutA = GameScreen.toSeconds(5000);
    /**
     * Unlike the later times, these two come from GameScreen.toSeconds rather than the inline
     * shift.
     */
    static int timeoutB = GameScreen.toSeconds(500);
    /**
     * One eighth of the view height below its top, so a view height of 240 adds 30.
     */
    static int offsetA = GameScreen.viewTop + (GameScreen.viewHeight >> 3);

    /**
     * Degrees are scaled to MathUtil.fullTurn units with integer division. With a full circle of
     * 4096, 12 degrees gives 136.
     */
    static int angleA = 12 * MathUtil.fullTurn / 360;
    /**
     * Distances are shifted without dividing by 1000, so 2000 stays 2000 whole units.
     */
    static int distA = 2000 << Screen.fixedShift;
    static int distB = 19000 << Screen.fixedShift;
    static int distC = 18000 << Screen.fixedShift;

    /**
     * The value is shifted before dividing so the fraction survives: 1500 ms gives 1.5 times
     * 2^fixedShift, truncated.
     */
    static int timeA = (1500 << Screen.fixedShift) / 1000;
    static int timeB = (600 << Screen.fixedShift) / 1000;
    static int timeC = (500 << Screen.fixedShift) / 1000;
    static int timeD = (500 << Screen.fixedShift) / 1000;
    static int angleB = 68 * MathUtil.fullTurn / 360;
    static int angleC = 18 * MathUtil.fullTurn / 360;
    /**
     * Multiplying before dividing keeps precision: 120 becomes about 33.3 times 2^fixedShift,
     * truncated.
     */
    static int speedA = ((120 << Screen.fixedShift) * 10) / 36;
    static int timeE = (4000 << Screen.fixedShift) / 1000;
    static int timeF = (5000 << Screen.fixedShift) / 1000;
    static int timeG = (6000 << Screen.fixedShift) / 1000;
    static int timeH = (10000 << Screen.fixedShift) / 1000;
    static int timeI = (1100 << Screen.fixedShift) / 1000;
    static int timeJ = (300 << Screen.fixedShift) / 1000;
    static int timeK = (500 << Screen.fixedShift) / 1000;
    static int timeL = (1000 << Screen.fixedShift) / 1000;
    static int timeM = (200 << Screen.fixedShift) / 1000;
    static int timeN = (2000 << Screen.fixedShift) / 1000;
    /**
     * Fractions of timeN multiply first, so timeN90 is 90% of 2 s, that is 1.8 s in the same
     * units.
     */
    static int timeN90 = timeN * 9 / 10;
    static int timeN70 = timeN * 7 / 10;
    static int timeN50 = timeN * 5 / 10;
    static int timeN20 = timeN * 2 / 10;
    static int timeO = (500 << Screen.fixedShift) / 1000;
    static int timeP = (400 << Screen.fixedShift) / 1000;
    /**
     * Negative speeds are negated before scaling, so integer division truncates toward zero.
     */
    static int speedB = -(70 << Screen.fixedShift) * 10 / 36;
    static int speedC = (15 << Screen.fixedShift) * 10 / 36;
    static int speedD = (120 << Screen.fixedShift) * 10 / 36;
    static int speedE = (80 << Screen.fixedShift) * 10 / 36;
    static int speedF = (70 << Screen.fixedShift) * 10 / 36;
    static int speedG = (100 << Screen.fixedShift) * 10 / 36;
    static int timeQ = (700 << Screen.fixedShift) / 1000;
    static int camDist = Camera.cam_4;
    static int timeR = (900 << Screen.fixedShift) / 1000;
    static int timeS = (1000 << Screen.fixedShift) / 1000;
    static int timeT = (8000 << Screen.fixedShift) / 1000;
    static int[] counts = {2, 2, 1};

    static int timeU = (300 << Screen.fixedShift) / 1000;
    static int timeV = (200 << Screen.fixedShift) / 1000;
    static int timeW = (100 << Screen.fixedShift) / 1000;
    static int timeX = (400 << Screen.fixedShift) / 1000;
    static int speedH = (30 << Screen.fixedShift) * 10 / 36;
    static int speedI = (200 << Screen.fixedShift) * 10 / 36;
    static int timeY = (800 << Screen.fixedShift) / 1000;
    static int timeZ = (100 << Screen.fixedShift) / 1000;

    static int timeAa = (250 << Screen.fixedShift) / 1000;
    static int timeAb = (100 << Screen.fixedShift) / 1000;
    static int timeAc = (750 << Screen.fixedShift) / 1000;
    static int distD = 50 << Screen.fixedShift;
    static int distE = 100 << Screen.fixedShift;

    /**
     * The division by 100 comes first and drops the remainder: a view height of 250 gives 2 * 70 =
     * 140, not 175, and ratioB gives 190.
     */
    static int ratioA = GameScreen.viewHeight / 100 * 70;
    static int ratioB = GameScreen.viewHeight / 100 * 95;
    static int halfA = GameScreen.viewHeight >> 1;

    /**
     * Doubling then halving gives exactly viewHeight, while ratioD is 1.5 times it, so 250 gives
     * 375.
     */
    static int ratioC = GameScreen.viewHeight * 2 >> 1;
    static int ratioD = GameScreen.viewHeight * 3 >> 1;
    static int speedJ = (80 << Screen.fixedShift) * 10 / 36;
    static int speedK = (120 << Screen.fixedShift) * 10 / 36;
    static int speedL = (40 << Screen.fixedShift) * 10 / 36;
    static int timeAd = (70 << Screen.fixedShift) / 1000;
    static int speedM = (30 << Screen.fixedShift) * 10 / 36;
    static int speedN = (70 << Screen.fixedShift) * 10 / 36;

    static int timeAe = (5000 << Screen.fixedShift) / 1000;

    static int speedO = (65 << Screen.fixedShift) * 10 / 36;
    static int speedP = (45 << Screen.fixedShift) * 10 / 36;
    static int speedQ = -(60 << Screen.fixedShift) * 10 / 36;
    /**
     * Unlike distA to distE these are divided by 1000, so distF is 0.8 of one fixed-point unit.
     */
    static int distF = (800 << Screen.fixedShift) / 1000;
    static int distG = (200 << Screen.fixedShift) / 1000;

    static int distH = (15000 << Screen.fixedShift) / 1000;

    static int timeAf = (5000 << Screen.fixedShift) / 1000;
    static int timeAg = (6000 << Screen.fixedShift) / 1000;
    static int speedR = (100 << Screen.fixedShift) * 10 / 36;
    static int speedS = (80 << Screen.fixedShift) * 10 / 36;
    static int speedT = (120 << Screen.fixedShift) * 10 / 36;
    static int timeAh = (4000 << Screen.fixedShift) / 1000;

    static int timeAi = (30000 << Screen.fixedShift) / 1000;
    static int timeAj = (10000 << Screen.fixedShift) / 1000;
    static int timeAk = (20000 << Screen.fixedShift) / 1000;
}
