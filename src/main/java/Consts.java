/**
 * GameScreen, the main class, under another name.
 */
class Consts extends GameScreen {
    Consts(Object midlet, Object display) {
        super(midlet, display);
    }
}
