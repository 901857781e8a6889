/**
 * Holds cfg4_1, MathUtil.divFixed of 768 by 2560, computed once.
 */
interface Config4 {
    int cfg4_1 = MathUtil.divFixed(768, 2560);
}
