/**
 * GameScreen, the main class, under another name.
 */
class GameUi extends GameScreen {
    GameUi(Object midlet, Object display) {
        super(midlet, display);
    }
}
