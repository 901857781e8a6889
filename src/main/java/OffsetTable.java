/**
 * Running offsets sized by GameScreen.slotCount and GameScreen.rowCount. Most fields add a fixed
 * count or a block size to the field before, so each start sits where the previous block ends, and
 * resizing one block moves every later offset.
 */
interface OffsetTable {
    int off_1 = 7 * GameScreen.slotCount;
    int off_2 = 5 + off_1;
    int off_3 = off_2 + 384;
    int off_4 = GameScreen.rowCount * 4;
    int off_5 = off_3 + off_4;
    /**
     * Five times off_4's size, so off_7 is off_5 plus 20 * rowCount.
     */
    int off_6 = GameScreen.rowCount * 4 * 5;
    int off_7 = off_5 + off_6;
    int off_8 = GameScreen.rowCount;
    int off_9 = off_7 + off_8;
    int off_10 = off_9 + 1;
    int off_11 = off_10 + 3;
    int off_12 = off_11 + 4;
    int off_13 = off_12 + 4;
    int off_14 = GameScreen.rowCount;
    int off_15 = off_13 + off_14;
    int off_16 = GameScreen.rowCount;
    int off_17 = off_15 + off_16;
    int off_18 = GameScreen.rowCount;
    int off_19 = off_17 + off_18;
    int off_20 = GameScreen.rowCount;
    int off_21 = off_19 + off_20;
    int off_22 = 7 * GameScreen.slotCount;
    int off_23 = off_21 + off_22;
    int off_24 = off_23 + 42;
    int off_25 = off_24 + 4;
    int off_26 = off_25 + 8;
    int off_27 = off_26 + 8;
    int off_28 = off_27 + 7;
    int off_29 = 7 * GameScreen.slotCount * 2;
    int off_30 = off_28 + off_29;
    int off_31 = off_30 + 1;
    int off_32 = off_31 + 1;
    int off_33 = off_32 + 1;
    int off_34 = off_33 + 1;
    int off_35 = off_34 + 1;
}
