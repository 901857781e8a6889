/**
 * GameScreen, the main class, under another name.
 */
class Screen extends GameScreen {
    Screen(Object midlet, Object display) {
        super(midlet, display);
    }
}
