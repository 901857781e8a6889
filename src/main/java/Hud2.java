/**
 * Coordinates and angle values derived from Screen.width, Screen.height, MathUtil.fullTurn and
 * MathUtil.fixedOne at first initialization; later fields build on earlier ones, and reading
 * Camera and LayoutConstants initializes those first.
 */
interface Hud2 {
    int hud_1 = Screen.width / 2;
    int hud_2 = Screen.height;
    int hud_3 = Screen.width / 2;
    /**
     * Steps left of the centre: width 240 gives hud_4 100, hud_5 80 and hud_6 109.
     */
    int hud_4 = (Screen.width >> 1) - 20;
    int hud_5 = hud_4 - 20;
    int hud_6 = hud_5 + 29;
    int hud_7 = Screen.width >> 1;
    int hud_8 = hud_7;
    int hud_9 = Screen.width >> 1;
    int hud_10 = Screen.width >> 1;
    int hud_11 = Screen.width >> 1;
    int hud_12 = Screen.width >> 1;
    int hud_13 = Screen.width - 5;
    int hud_14 = Screen.width - 5;
    int hud_15 = hud_9;
    int hud_16 = Screen.width;
    int hud_17 = Screen.height;
    int hud_18 = Screen.width - 41;
    int hud_19 = Screen.height - 10;
    int hud_20 = Screen.width - 48;
    int hud_21 = Screen.height - 15;
    int hud_22 = hud_20 + 22;
    int hud_23 = hud_21 - 10;
    int hud_24 = Screen.width - 29;
    int hud_25 = Screen.height - 4;
    /**
     * fullTurn >> 1 >> 2 is an eighth turn, so this is five eighths of fullTurn, e.g. 2048 + 512 =
     * 2560 for a fullTurn of 4096.
     */
    int hud_26 = (MathUtil.fullTurn >> 1) + (MathUtil.fullTurn >> 1 >> 2);
    /**
     * One 128th of a turn short of fullTurn.
     */
    int hud_27 = MathUtil.fullTurn - (MathUtil.fullTurn >> 7);
    /**
     * hud_28 and hud_29 both add fixedOne / 16 to hud_26.
     */
    int hud_28 = hud_26 + (MathUtil.fixedOne >> 4);
    int hud_29 = hud_26 + (MathUtil.fixedOne >> 4);
    int hud_30 = Screen.height - 3;
    int hud_31 = hud_30 - 13;
    int hud_32 = hud_3;
    /**
     * With viewTop 0, cam_34 is the full height, so this is Screen.height - 50.
     */
    int hud_33 = Camera.cam_34 + 0 - 50;
    int[] hud_34 = {0xFF00, 0xFFF000, 0xFFBA00, 0xFF7200, 0xFF0000};
    int[][] hud_35 = {{1, 9, 5, 8}, {21, 9, 5, 8}, {1, 42, 5, 8}, {21, 42, 5, 8}};
    int[][] hud_36 = {{1, 3, 2, 7}, {21, 3, 2, 7}, {1, 33, 2, 7}, {21, 33, 2, 7}};
    int hud_37 = Screen.height;
    int hud_38 = Screen.height;
    int hud_39 = Screen.width;
    int hud_40 = Screen.height;
    int hud_41 = (Screen.height >> 1) - 58;
    int hud_42 = Screen.width >> 1;
    int hud_43 = hud_42;
    int hud_44 = Screen.width - 40;
    /**
     * Centres a span of width - 40: width 240 gives 120 - 100 = 20 for hud_45 and 20 + 200 - 15 =
     * 205 for hud_46.
     */
    int hud_45 = hud_42 - (hud_44 >> 1);
    int hud_46 = hud_45 + hud_44 - 15;
    int hud_47 = Screen.width >> 1;
    int hud_48 = Screen.height - 150;
    int hud_49 = hud_48 - 30;
    int hud_50 = Screen.width >> 1;
    int hud_51 = Screen.height >> 1;
    int hud_52 = Screen.width >> 1;
    int hud_53 = Screen.height >> 1;
    int hud_54 = Screen.width >> 1;
    int hud_55 = Screen.height - 50;
    int hud_56 = Screen.width >> 1;
    int hud_57 = hud_56 - 50;
    int hud_58 = Screen.width - 71;
    int hud_59 = Screen.width >> 1;
    int hud_60 = Screen.height - 17;
    /**
     * 0 at fixedShift 0; 1 from fixedShift 1 (1000 / 1000).
     */
    int hud_61 = (500 << Screen.fixedShift) / 1000;
    int hud_62 = (900 << Screen.fixedShift) / 1000;
    int hud_63 = Screen.width - 71;
    int hud_64 = Screen.width - 43;
    int hud_65 = Screen.height - 150;
    int hud_66 = Screen.width >> 1;
    int hud_67 = Screen.width - 80;
    int hud_68 = Screen.height - 160;
    int hud_69 = Screen.width >> 1;
    int hud_70 = Screen.width - 80;
    int hud_71 = Screen.width >> 1;
    /**
     * layout_50 is 70 * height / 320, so height 320 gives hud_72 92 and hud_73 111.
     */
    int hud_72 = LayoutConstants.layout_50 + 22;
    int hud_73 = hud_72 + 19;
    int hud_74 = (Screen.width >> 1) - 30;
    int hud_75 = hud_74 + 20;
}
