/**
 * GameScreen, the main class, under another name.
 */
class Engine extends GameScreen {
    Engine(Object midlet, Object display) {
        super(midlet, display);
    }
}
