/**
 * GameScreen, the main class, under another name.
 */
class DisplayUtil extends GameScreen {
    DisplayUtil(Object midlet, Object display) {
        super(midlet, display);
    }
}
