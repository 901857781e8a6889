/**
 * GameScreen, the main class, under another name.
 */
class Roster extends GameScreen {
    Roster(Object midlet, Object display) {
        super(midlet, display);
    }
}
