/**
 * GameScreen, the main class, under another name.
 */
class Physics extends GameScreen {
    Physics(Object midlet, Object display) {
        super(midlet, display);
    }
}
