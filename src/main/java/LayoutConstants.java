/**
 * Layout coordinates and sizes, each computed once at interface initialization from Screen.width,
 * Screen.height and Screen.fixedShift, some scaled from a 240 by 320 reference by multiplying
 * first and dividing after. Later fields chain on earlier ones, so changing one moves every field
 * built on it.
 */
interface LayoutConstants {
    int layout_1 = Screen.height;
    int layout_2 = (3000 << Screen.fixedShift) / 1000;
    int layout_3 = Screen.width - 10;
    int layout_4 = Screen.width - 100;
    int layout_5 = Screen.width;
    int layout_6 = Screen.height - 20;
    int layout_7 = Screen.width >> 1;
    int layout_8 = Screen.width >> 1;
    int layout_9 = Screen.width >> 1;
    int layout_10 = Screen.width - 20;
    int layout_11 = layout_6 - 15;
    int layout_12 = Screen.width / 3;
    int layout_13 = Screen.height >> 2;
    int layout_14 = Screen.height / 13;
    int layout_15 = Screen.width / 2;
    int layout_16 = Screen.height / 9;
    int layout_17 = Screen.width >> 1;
    int layout_18 = (Screen.width >> 1) - 10;
    int layout_19 = Screen.height / 16;
    int layout_20 = Screen.width >> 1;
    // qualified because layout_50 is declared further down
    int layout_21 = LayoutConstants.layout_50 + 63;
    /**
     * Multiplying before dividing keeps precision: width 240 gives 16, width 480 gives 32, width
     * 176 gives 2816 / 240 = 11.
     */
    int layout_22 = 16 * Screen.width / 240;
    int layout_23 = layout_22 / 2;
    /**
     * 9 * layout_22 is formed before halving: width 240 gives 120 - 72 = 48.
     */
    int layout_24 = layout_20 - 9 * layout_22 / 2;
    /**
     * At width 240 this sits 4 * 16 / 2 = 32 before layout_21.
     */
    int layout_25 = layout_21 - 4 * layout_22 / 2;
    int layout_26 = 100 * Screen.width / 240;
    int layout_27 = Screen.width;
    /**
     * 270 of every 320 rows: height 320 gives 270, height 480 gives 405.
     */
    int layout_28 = 270 * Screen.height / 320;
    int layout_29 = Screen.width >> 1;
    int layout_30 = Screen.width >> 1;
    int layout_31 = Screen.width >> 1;
    int layout_32 = Screen.width >> 1;
    int layout_33 = layout_32 + 10;
    int layout_34 = Screen.width - 5 - 90;
    int layout_35 = Screen.width >> 1;
    int layout_36 = Screen.width >> 1;
    int layout_37 = Screen.width >> 1;
    int layout_38 = Screen.width - 60;
    int layout_39 = Screen.width >> 1;
    int layout_40 = Screen.width >> 1;
    int layout_41 = Screen.width >> 1;
    int layout_42 = Screen.width >> 1;
    int layout_43 = Screen.width >> 1;
    int layout_44 = Screen.width >> 1;
    int layout_45 = layout_44 - 92;
    int layout_46 = Screen.width - 20;
    int layout_47 = Screen.width >> 1;
    int layout_48 = Screen.width >> 1;
    int layout_49 = Screen.width >> 1;
    /**
     * Height 320 gives 70, height 480 gives 105; layout_21 and hud_72 build on this.
     */
    int layout_50 = 70 * Screen.height / 320;
    int layout_51 = Screen.width - 119 - 8;
    int layout_52 = Screen.width >> 1;
    int layout_53 = layout_49;
    int layout_54 = Screen.width >> 1;
    int layout_55 = Screen.width - 20;
    int layout_56 = layout_54 - 50;
    int layout_57 = layout_54;
    /**
     * layout_58 is 28 above the vertical centre and layout_59 is 3 above it: height 320 gives 132
     * and 157.
     */
    int layout_58 = (Screen.height >> 1) - 28;
    int layout_59 = layout_58 + 25;
    /**
     * 5500 thousandths: fixedShift 0 gives 5, fixedShift 2 gives 22000 / 1000 = 22.
     */
    int layout_60 = (5500 << Screen.fixedShift) / 1000;
    int layout_61 = layout_1 - 19;
    int layout_62 = (20000 << Screen.fixedShift) / 1000;
    int layout_63 = layout_1;
    int layout_64 = (200 << Screen.fixedShift) / 1000;
    int layout_65 = Screen.width / 10;
    int layout_66 = Screen.width / 2;
    int layout_67 = Screen.height / 15;
    int layout_68 = Screen.height / 7;
    int layout_69 = (1000 << Screen.fixedShift) / 1000;
    int layout_70 = (3000 << Screen.fixedShift) / 1000;
    int layout_71 = (5000 << Screen.fixedShift) / 1000;
    /**
     * layout_64 is 0 below fixedShift 3, so this division throws during initialization; fixedShift 3
     * gives 40 / 1 + 1 = 41, fixedShift 4 gives 80 / 3 + 1 = 27.
     */
    int layout_72 = layout_71 / layout_64 + 1;
}
