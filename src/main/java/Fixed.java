/**
 * GameScreen, the main class, under another name.
 */
class Fixed extends GameScreen {
    Fixed(Object midlet, Object display) {
        super(midlet, display);
    }
}
