/**
 * Fixed-point constants (12 fractional bits).
 */
interface PhysicsConstants {

    /**
     * Shifting left by 12 multiplies by 4096, so FIVE represents 5.0, and a raw value divided by
     * 4096 reads back as a plain number.
     */
    int FIVE = 5 << 12;           // 20480

    int HALF = 1 << 11;           // 2048

    /**
     * Shifting viewHeight right by 3 takes one eighth of it, which is then added to viewTop.
     */
    int EDGE_PAD = Engine.viewTop + (Engine.viewHeight >> 3);

    /**
     * Multiplying before dividing by 360 keeps precision; for a fullTurn of 4096, 49152 / 360
     * truncates to 136.
     */
    int ANGLE_STEP = Engine.fullTurn * 12 / 360;  // 12 degrees

    int TWO_THOUSAND = 2000 << 12;    // 8192000
    int HALF_SCALE = 1 << 11;         // 2048

    int THIRTY_PERCENT = (3 << 12) / 10; // 1228

    int UNIT_HALF = 1 << 11;          // 2048
    int ONE = 1 << 12;                // 4096
    int FIFTH = (2 << 12) / 10;       // 819

    int TWO = 2 << 12;               // 8192

    int ONE_POINT_EIGHT = (18 << 12) / 10;  // 7372

    /**
     * Each K_ value is a fraction of TWO rather than of ONE, so K_HALF equals ONE.
     */
    int K_SEVENTY_PERCENT = TWO * 7 / 10;  // 8192*7/10 = 5734
    int K_HALF = TWO * 5 / 10;             // 8192*5/10 = 4096
    int K_FIFTH = (TWO << 1) / 10;         // 8192*2/10 = 1638

    int TWO_FIFTHS = (2 << 12) / 5;  // 1638
    /**
     * Dividing by 3.6 turns km/h into meters per second: 70 gives 2867200 / 36 = 79644, about
     * 19.44 in 12-bit fixed point.
     */
    int SEVENTY_KMH = (70 << 12) * 10 / 36;
    int HUNDRED_KMH = (100 << 12) * 10 / 36;

    int SEVENTY_PERCENT = (7 << 12) / 10; // 2867

    int THIRTY_PERCENT_ALT = (3 << 12) / 10; // 1228

    int FORTY_PERCENT = (2 << 12) / 5;   // 1638
    int EIGHTY_PERCENT = (2 << 12) / 5 * 2; // 3276

    int TENTH = (1 << 12) / 10;  // 409

    int QUARTER = (1 << 12) / 4;  // 1024

    int TENTH_ALT = (1 << 12) / 10; // 409

    int THREE_QUARTERS = (3 << 12) / 4; // 3072

    int FIFTY = 50 << 12;  // 204800

    /**
     * Multiplying before dividing keeps precision; a unit of 250 gives 17500 / 100 = 175.
     */
    int SEVENTY_PCT_OF_UNIT = Engine.viewHeight * 70 / 100;
    int HALF_UNIT = Engine.viewHeight >> 1;
    /**
     * Doubling then halving gives back viewHeight as long as the doubled value fits in an int.
     */
    int DOUBLE_HALF_UNIT = (Engine.viewHeight << 1) >> 1;

    int EIGHTY_KMH = (80 << 12) * 10 / 36;
    int THIRTY_KMH = (30 << 12) * 10 / 36;
    int FIVE_ALT = 5 << 12;

    int SIXTY_FIVE_KMH = (65 << 12) * 10 / 36;

    int FORTY_FIVE_KMH = (45 << 12) * 10 / 36;
    int NEGATIVE_SIXTY_KMH = -((60 << 12) * 10 / 36);

    int EIGHTY_PERCENT_ALT = (2 << 12) / 5 * 2;
    int FIFTH_ALT = (2 << 12) / 10;

    int HUNDRED_KMH_ALT = (100 << 12) * 10 / 36;

    int EIGHTY_KMH_ALT = (80 << 12) * 10 / 36;
    int ONE_TWENTY_KMH = (120 << 12) * 10 / 36;

    int FOUR = 4 << 12; // 16384

    /**
     * 30000 << 12 is 122880000, and dividing by 1000 gives 122880, which is 30.0 in fixed point.
     */
    int THIRTY_THOUSAND = (30000 << 12) / 1000;

    int TEN_THOUSAND = (10000 << 12) / 1000;

    int TWENTY_THOUSAND = (20000 << 12) / 1000;

}
