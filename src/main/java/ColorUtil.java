/**
 * GameScreen, the main class, under another name.
 */
class ColorUtil extends GameScreen {
    ColorUtil(Object midlet, Object display) {
        super(midlet, display);
    }
}
