/**
 * GameScreen, the main class, under another name.
 */
class Announcer extends GameScreen {
    Announcer(Object midlet, Object display) {
        super(midlet, display);
    }
}
