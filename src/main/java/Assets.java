/**
 * GameScreen, the main class, under another name.
 */
class Assets extends GameScreen {
    Assets(Object midlet, Object display) {
        super(midlet, display);
    }
}
