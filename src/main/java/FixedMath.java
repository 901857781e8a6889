/**
 * GameScreen, the main class, under another name.
 */
class FixedMath extends GameScreen {
    FixedMath(Object midlet, Object display) {
        super(midlet, display);
    }
}
