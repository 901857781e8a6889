/**
 * GameScreen, the main class, under another name.
 */
class GameCanvas extends GameScreen {
    GameCanvas(Object midlet, Object display) {
        super(midlet, display);
    }
}
