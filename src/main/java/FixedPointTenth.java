/**
 * 0.1 in 12-bit fixed point: 4096/10 rounded down is 409.
 */
interface FixedPointTenth {
    int tenthFixed = 409;
}
