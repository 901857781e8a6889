/**
 * GameScreen, the main class, under another name.
 */
class Menu extends GameScreen {
    Menu(Object midlet, Object display) {
        super(midlet, display);
    }
}
