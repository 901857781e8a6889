/**
 * GameScreen, the main class, under another name.
 */
class UiSupport extends GameScreen {
    UiSupport(Object midlet, Object display) {
        super(midlet, display);
    }
}
