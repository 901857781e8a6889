/**
 * Holds two MathUtil.divFixed results: 1792 and 1280, each by 2560.
 */
interface GameListener {
    int lim_1 = MathUtil.divFixed(1792, 2560);
    int lim_2 = MathUtil.divFixed(1280, 2560);
}
