/**
 * GameScreen, the main class, under another name.
 */
class Overlay extends GameScreen {
    Overlay(Object midlet, Object display) {
        super(midlet, display);
    }
}
