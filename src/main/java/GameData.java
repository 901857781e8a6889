/**
 * GameScreen, the main class, under another name.
 */
class GameData extends GameScreen {
    GameData(Object midlet, Object display) {
        super(midlet, display);
    }
}
