/**
 * GameScreen, the main class, under another name.
 */
class Globals extends GameScreen {
    Globals(Object midlet, Object display) {
        super(midlet, display);
    }
}
