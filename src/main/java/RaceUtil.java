/**
 * GameScreen, the main class, under another name.
 */
class RaceUtil extends GameScreen {
    RaceUtil(Object midlet, Object display) {
        super(midlet, display);
    }
}
