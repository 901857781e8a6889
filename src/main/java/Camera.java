/**
 * Fields are implicitly static final and computed once, when the interface initializes, so Screen
 * width, height and fixedShift must hold their final values by then.
 */
interface Camera {
    boolean[] cam_1 = {true, false, false, false, true, false, false, true, true, true, false, false, false, false, false, false, false, false, false};
    /**
     * Shifting before dividing keeps precision: fixedShift 0 gives 5, fixedShift 2 gives 20000 / 1000 =
     * 20.
     */
    int cam_2 = (5000 << Screen.fixedShift) / 1000;
    int[] cam_3 = {96, 96, 95, 94, 93, 92, 91, 90, 89, 88};
    /**
     * At fixedShift 2 this is 200; the shift scales whole values the way the /1000 fields scale
     * thousandths.
     */
    int cam_4 = 50 << Screen.fixedShift;
    int cam_5 = 5 << Screen.fixedShift;
    /**
     * Shifting before the divide by 100 keeps the quarter: fixedShift 0 gives 0, fixedShift 2
     * gives 100 / 100 = 1, fixedShift 4 gives 4.
     */
    int cam_6 = (25 << Screen.fixedShift) / 100;
    /**
     * Multiplying before dividing by 36 avoids early truncation: fixedShift 0 gives 700 / 36 = 19.
     */
    int cam_7 = (70 << Screen.fixedShift) * 10 / 36;
    /**
     * Converts 9 degrees to MathUtil.fullTurn units; multiplying before dividing by 360 keeps
     * small angles from truncating to zero, and the same form recurs below.
     */
    int cam_8 = 9 * MathUtil.fullTurn / 360;
    int cam_9 = 5 * MathUtil.fullTurn / 360;
    int cam_10 = 40 * MathUtil.fullTurn / 360;
    int cam_11 = 25 * MathUtil.fullTurn / 360;
    int cam_12 = 55 * MathUtil.fullTurn / 360;
    int cam_13 = 25 * MathUtil.fullTurn / 360;
    int cam_14 = 20 * MathUtil.fullTurn / 360;
    /**
     * Each term truncates on its own, so this difference can be one more than cam_9, which
     * converts 5 degrees in one step.
     */
    int cam_15 = cam_13 - cam_14;
    int cam_16 = 25 * MathUtil.fullTurn / 360;
    int cam_17 = 15 * MathUtil.fullTurn / 360;
    int cam_18 = 20 * MathUtil.fullTurn / 360;
    int cam_19 = 25 * MathUtil.fullTurn / 360;
    int cam_20 = 3 * MathUtil.fullTurn / 360;
    int cam_21 = cam_13;
    int cam_22 = 2 * MathUtil.fullTurn / 360;
    int cam_23 = 5 * MathUtil.fullTurn / 360;
    /**
     * Same form as cam_7: fixedShift 0 gives 1200 / 36 = 33, fixedShift 2 gives 4800 / 36 = 133.
     */
    int cam_24 = (120 << Screen.fixedShift) * 10 / 36;
    int cam_25 = 1024 * MathUtil.fullTurn / (MathUtil.fixedOne << 1);
    /**
     * Shifting fullTurn before dividing by twice fixedOne keeps the fraction; at fixedShift 0 this
     * is fullTurn / (2 * fixedOne), truncated.
     */
    int cam_26 = (MathUtil.fullTurn << Screen.fixedShift) / (MathUtil.fixedOne << 1);

    int cam_27 = Screen.width / 2;
    int cam_28 = Screen.height / 2;
    int cam_29 = Screen.width / 4;
    /**
     * Adds a quarter of the width to half the height; 240 by 320 gives 160 + 60 = 220.
     */
    int cam_30 = cam_28 + cam_29;
    int cam_31 = Screen.height / 4;
    /**
     * Three quarters of the height, each part truncated: height 320 gives 160 + 80 = 240.
     */
    int cam_32 = cam_28 + cam_31;
    int cam_33 = Screen.width;
    int cam_34 = Screen.height - 0;
    /**
     * The zero offsets make cam_35 equal cam_34 and cam_36 equal cam_33.
     */
    int cam_35 = 0 + cam_34;
    int cam_36 = 0 + cam_33;
    int cam_37 = Screen.height - 37;
    int cam_38 = Screen.height - 20;
    /**
     * cam_39 and cam_40 mark the middle of the cam_33 by cam_34 area: 240 by 320 gives 120 and
     * 160.
     */
    int cam_39 = 0 + cam_33 / 2;
    int cam_40 = 0 + cam_34 / 2;
    int cam_41 = 25 * MathUtil.fullTurn / 360;
    int cam_42 = 19 * MathUtil.fullTurn / 360;
    int cam_43 = 10 * MathUtil.fullTurn / 360;
    int cam_44 = 5 * MathUtil.fullTurn / 360;
    int cam_45 = 1 * MathUtil.fullTurn / 360;
    int cam_46 = (4000 << Screen.fixedShift) / 1000;
    int cam_47 = Screen.width / 2;
    int cam_48 = Screen.height / 2 + 10;
    int cam_49 = (1000 << Screen.fixedShift) / 1000;
    int cam_50 = (1300 << Screen.fixedShift) / 1000;
    int cam_51 = (8000 << Screen.fixedShift) / 1000;
    int cam_52 = (800 << Screen.fixedShift) / 1000;
    int cam_53 = Screen.width >> 1;
    /**
     * 0 at fixedShift 0, 1 at fixedShift 1 and 2 at fixedShift 2.
     */
    int cam_54 = (500 << Screen.fixedShift) / 1000;
    int cam_55 = (1500 << Screen.fixedShift) / 1000;
    int cam_56 = (1500 << Screen.fixedShift) / 1000;
    /**
     * Below 1000 the result truncates: 300 gives 0 at fixedShift 0 and 1, and 1 only from fixedShift 2
     * (1200 / 1000).
     */
    int cam_57 = (300 << Screen.fixedShift) / 1000;
    int cam_58 = (500 << Screen.fixedShift) / 1000;
    /**
     * 200 thousandths stay 0 until fixedShift 3, where 1600 / 1000 = 1.
     */
    int cam_59 = (200 << Screen.fixedShift) / 1000;
    int cam_60 = (5000 << Screen.fixedShift) / 1000;
    int cam_61 = Screen.height >> 2;
    int cam_62 = Screen.width / 3;
    int cam_63 = Screen.width / 14;
    int cam_64 = Screen.width >> 1;
    int cam_65 = (100 << Screen.fixedShift) * 10 / 36;
    int cam_66 = (80 << Screen.fixedShift) * 10 / 36;
    int cam_67 = (10 << Screen.fixedShift) * 10 / 36;
    /**
     * Shift binds after the arithmetic, so this is (fullTurn / 360) >> 1, half of one degree,
     * truncated twice.
     */
    int cam_68 = 1 * MathUtil.fullTurn / 360 >> 1;
    int cam_69 = 2 * MathUtil.fullTurn / 360;
    int cam_70 = 6 * MathUtil.fullTurn / 360;
    int cam_71 = (4000 << Screen.fixedShift) / 1000;
    int cam_72 = (1000 << Screen.fixedShift) / 1000;
    int cam_73 = (2000 << Screen.fixedShift) / 1000;
    int cam_74 = GameScreen.toKmh(150);
    int cam_75 = GameScreen.toKmh(80);
    int cam_76 = (6000 << Screen.fixedShift) / 1000;
    int cam_77 = (5000 << Screen.fixedShift) / 1000;
    int cam_78 = (3000 << Screen.fixedShift) / 1000;
    int cam_79 = (5000 << Screen.fixedShift) / 1000;
    int cam_80 = (10000 << Screen.fixedShift) / 1000;
    int cam_81 = (5000 << Screen.fixedShift) / 1000;
    /**
     * fixedShift 0 gives 2000 / 36 = 55; the other * 10 / 36 fields follow the same steps.
     */
    int cam_82 = (200 << Screen.fixedShift) * 10 / 36;
    int cam_83 = (300 << Screen.fixedShift) * 10 / 36;
    int cam_84 = (3000 << Screen.fixedShift) / 1000;
    int cam_85 = (4000 << Screen.fixedShift) / 1000;
    int cam_86 = (1000 << Screen.fixedShift) / 1000;
    int cam_87 = (1000 << Screen.fixedShift) / 1000;
    int cam_88 = (2000 << Screen.fixedShift) / 1000;
    int cam_89 = (500 << Screen.fixedShift) / 1000;
    int cam_90 = (4000 << Screen.fixedShift) / 1000;
    /**
     * Truncates at small shifts: 0 at fixedShift 0, 1 at fixedShift 1 (1500 / 1000), 3 at
     * fixedShift 2.
     */
    int cam_91 = (750 << Screen.fixedShift) / 1000;
    int cam_92 = (1000 << Screen.fixedShift) / 1000;
    int cam_93 = (3000 << Screen.fixedShift) / 1000;
    int cam_94 = (3500 << Screen.fixedShift) / 1000;
    int cam_95 = (5000 << Screen.fixedShift) / 1000;
    int[] cam_96 = {110, 110, 30, 0, 0, 0, 0, 0, 0, 0};
    int cam_97 = (4000 << Screen.fixedShift) / 1000;
    /** The race view starts at the top of the screen (cam_34 = height - viewTop). */
    int viewTop = 0;
    /** Layers (levels) of the game: /4 and /5 hold one entry each. */
    int levelCount = 6;
    /** setCameraState's marker count starts empty, as GameLoader.resetGameState leaves it. */
    int markerStart = 0;
    /** State 30 (caught): ms before the race goes on (objectOrder counts down by frameDelta). */
    int timerStart = 3000;
}
