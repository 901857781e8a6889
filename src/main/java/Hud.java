/**
 * GameScreen, the main class, under another name.
 */
class Hud extends GameScreen {
    Hud(Object midlet, Object display) {
        super(midlet, display);
    }
}
