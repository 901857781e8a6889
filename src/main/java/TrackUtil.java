/**
 * GameScreen, the main class, under another name.
 */
class TrackUtil extends GameScreen {
    TrackUtil(Object midlet, Object display) {
        super(midlet, display);
    }
}
