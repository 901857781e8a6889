interface Config {

    /**
     * Interface fields are implicitly final, so these are fixed when Config is first initialised.
     * For example, a Screen.height of 320 gives centerY 160 and bottomY 230.
     */
    static int centerY = Screen.height / 2;
    static int bottomY = Screen.height - 90;
    static int centerYAbove = Screen.height / 2 - 12;
    static int centerX = Screen.width >> 1;
    static int screenHeight = Screen.height;
    /** Colour the race view is cleared with before its sky and ground are drawn. */
    static int backgroundColor = 0x000000;
    /** Track segments the race view projects and draws ahead of the camera. */
    static int DRAW_DISTANCE = 7;
}
