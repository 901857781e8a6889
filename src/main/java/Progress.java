/**
 * GameScreen, the main class, under another name.
 */
class Progress extends GameScreen {
    Progress(Object midlet, Object display) {
        super(midlet, display);
    }
}
