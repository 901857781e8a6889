/**
 * GameScreen, the main class, under another name.
 */
class Handling extends GameScreen {
    Handling(Object midlet, Object display) {
        super(midlet, display);
    }
}
