/**
 * GameScreen, the main class, under another name.
 */
class Timing extends GameScreen {
    Timing(Object midlet, Object display) {
        super(midlet, display);
    }
}
