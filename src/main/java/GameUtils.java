/**
 * GameScreen, the main class, under another name.
 */
class GameUtils extends GameScreen {
    GameUtils(Object midlet, Object display) {
        super(midlet, display);
    }
}
