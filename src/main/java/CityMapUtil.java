/**
 * GameScreen, the main class, under another name.
 */
class CityMapUtil extends GameScreen {
    CityMapUtil(Object midlet, Object display) {
        super(midlet, display);
    }
}
