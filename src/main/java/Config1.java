interface Config1 {
    /**
     * Separate expression from cfg2_30, so changing an argument here leaves that one unchanged.
     */
    int cfg1_1 = MathUtil.divFixed(1024, 2560); // also cfg2_30
}
