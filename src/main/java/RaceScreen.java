/**
 * GameScreen, the main class, under another name.
 */
class RaceScreen extends GameScreen {
    RaceScreen(Object midlet, Object display) {
        super(midlet, display);
    }
}
