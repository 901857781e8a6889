/**
 * GameScreen, the main class, under another name.
 */
class GameProgress extends GameScreen {
    GameProgress(Object midlet, Object display) {
        super(midlet, display);
    }
}
