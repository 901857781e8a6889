/**
 * GameScreen, the main class, under another name.
 */
class Clock extends GameScreen {
    Clock(Object midlet, Object display) {
        super(midlet, display);
    }
}
