interface GameListener {
    /**
     * Same 2560 second argument; 1792 and 1280 are 70% and 50% of it.
     */
    int lim_1 = MathUtil.scaled(1792, 2560);
    int lim_2 = MathUtil.scaled(1280, 2560);
}
