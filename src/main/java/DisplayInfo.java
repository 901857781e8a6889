/**
 * GameScreen, the main class, under another name.
 */
class DisplayInfo extends GameScreen {
    DisplayInfo(Object midlet, Object display) {
        super(midlet, display);
    }
}
