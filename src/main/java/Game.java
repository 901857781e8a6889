/**
 * GameScreen, the main class, under another name.
 */
class Game extends GameScreen {
    Game(Object midlet, Object display) {
        super(midlet, display);
    }
}
