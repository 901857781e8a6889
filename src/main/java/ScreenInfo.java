/**
 * GameScreen, the main class, under another name.
 */
class ScreenInfo extends GameScreen {
    ScreenInfo(Object midlet, Object display) {
        super(midlet, display);
    }
}
