/**
 * GameScreen, the main class, under another name.
 */
class QHud2 extends GameScreen {
    QHud2(Object midlet, Object display) {
        super(midlet, display);
    }
}
