/**
 * GameScreen, the main class, under another name.
 */
class World extends GameScreen {
    World(Object midlet, Object display) {
        super(midlet, display);
    }
}
