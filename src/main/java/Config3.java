interface Config3 {
    /**
     * 10000 divides by 1000 exactly, so this is 10 << fixedShift: 40 at fixedShift 2.
     */
    int cfg3_1 = (10000 << Screen.fixedShift) / 1000;
}
