/**
 * GameScreen, the main class, under another name.
 */
class ScreenHelper extends GameScreen {
    ScreenHelper(Object midlet, Object display) {
        super(midlet, display);
    }
}
