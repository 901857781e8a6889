/**
 * GameScreen, the main class, under another name.
 */
class Tiles extends GameScreen {
    Tiles(Object midlet, Object display) {
        super(midlet, display);
    }
}
