/**
 * GameScreen, the main class, under another name.
 */
class Race extends GameScreen {
    Race(Object midlet, Object display) {
        super(midlet, display);
    }
}
