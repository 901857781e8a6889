/**
 * GameScreen, the main class, under another name.
 */
class Tracks extends GameScreen {
    Tracks(Object midlet, Object display) {
        super(midlet, display);
    }
}
