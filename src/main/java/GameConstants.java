/**
 * Constants GameScreen shares with its pieces.
 */
interface GameConstants {
    /**
     * Step argument of the list and car-row easing (stepToward / easeStep) on the menu screens.
     */
    int SCROLL_STEP = 4;
}
