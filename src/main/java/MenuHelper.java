/**
 * GameScreen, the main class, under another name.
 */
class MenuHelper extends GameScreen {
    MenuHelper(Object midlet, Object display) {
        super(midlet, display);
    }
}
