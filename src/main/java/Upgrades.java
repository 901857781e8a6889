/**
 * GameScreen, the main class, under another name.
 */
class Upgrades extends GameScreen {
    Upgrades(Object midlet, Object display) {
        super(midlet, display);
    }
}
