/**
 * GameScreen, the main class, under another name.
 */
class Scenes extends GameScreen {
    Scenes(Object midlet, Object display) {
        super(midlet, display);
    }
}
