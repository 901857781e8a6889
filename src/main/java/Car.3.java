class Car {
    boolean active;
    int bonusScore;
    /**
     * Starts null, since this class never allocates an array.
     */
    int[] bounds;
    /**
     * Like every field here, it defaults to zero or false.
     */
    int speed;
    int segment;
    int lateral;
    int flashTimer;
    int side;}
