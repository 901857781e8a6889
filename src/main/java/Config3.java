interface Config3 {
    /**
     * 10000 divides by 1000 exactly, so this is 10 << density: 40 at density 2.
     */
    int cfg3_1 = (10000 << Screen.density) / 1000;
}
