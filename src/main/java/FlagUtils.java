/**
 * GameScreen, the main class, under another name.
 */
class FlagUtils extends GameScreen {
    FlagUtils(Object midlet, Object display) {
        super(midlet, display);
    }
}
