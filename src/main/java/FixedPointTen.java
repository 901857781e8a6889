/**
 * Holds 10 in 12-bit fixed point: 10000 shifted by 12, divided by 1000, gives 40960.
 */
interface FixedPointTen {
    int tenFixed = ((int)10000 << 12) / 1000;
}
