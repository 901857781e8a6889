/**
 * GameScreen, the main class, under another name.
 */
class Achievements extends GameScreen {
    Achievements(Object midlet, Object display) {
        super(midlet, display);
    }
}
