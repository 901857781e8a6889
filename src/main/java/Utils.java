/**
 * GameScreen, the main class, under another name.
 */
class Utils extends GameScreen {
    Utils(Object midlet, Object display) {
        super(midlet, display);
    }
}
