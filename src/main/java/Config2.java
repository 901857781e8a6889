interface Config2 {
    int cfg2_1 = 25 << Screen.fixedShift;
    /**
     * Most later values are multiples of this, so they keep their ratios as fixedShift changes.
     */
    int cfg2_2 = 1 << Screen.fixedShift;
    int cfg2_3 = 25 << Screen.fixedShift;
    int cfg2_4 = 1 << Screen.fixedShift;
    int cfg2_5 = cfg2_2 * 35;
    int cfg2_6 = cfg2_2 * 40;
    int cfg2_7 = cfg2_2 * 35;
    int cfg2_8 = cfg2_2 * 10;
    int cfg2_9 = cfg2_2 * 10;
    int cfg2_10 = cfg2_2 * 5;
    int cfg2_11 = cfg2_2 * 5;
    int cfg2_12 = cfg2_2;
    int cfg2_13 = cfg2_2 * 5;
    int cfg2_14 = cfg2_2 * 2;
    int cfg2_15 = cfg2_2;
    int cfg2_16 = cfg2_2;
    int cfg2_17 = cfg2_2 * 2;
    int cfg2_18 = cfg2_2 * 35;
    int cfg2_19 = cfg2_2 * 25;
    int cfg2_20 = cfg2_2 * 20;
    int cfg2_21 = cfg2_2 * 20;
    int cfg2_22 = cfg2_2 * 20;
    int cfg2_23 = cfg2_2 * 20;
    int cfg2_24 = cfg2_2 * 20;
    int cfg2_25 = cfg2_2 * 12;
    int cfg2_26 = cfg2_2 * 24;
    int cfg2_27 = cfg2_2 * 12;
    /**
     * Zero for fixedShift 0 to 2; 1 only from fixedShift 3, where 1600 / 1000 = 1.
     */
    int cfg2_28 = (200 << Screen.fixedShift) / 1000;
    int cfg2_29 = cfg2_2 * 1;
    int cfg2_30 = MathUtil.divFixed(1024, 2560); // also cfg1_1
}
