/**
 * GameScreen, the main class, under another name.
 */
class Scores extends GameScreen {
    Scores(Object midlet, Object display) {
        super(midlet, display);
    }
}
