/**
 * GameScreen, the main class, under another name.
 */
class Balance extends GameScreen {
    Balance(Object midlet, Object display) {
        super(midlet, display);
    }
}
