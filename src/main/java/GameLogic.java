/**
 * GameScreen, the main class, under another name.
 */
class GameLogic extends GameScreen {
    GameLogic(Object midlet, Object display) {
        super(midlet, display);
    }
}
