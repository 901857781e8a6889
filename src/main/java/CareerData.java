/**
 * GameScreen, the main class, under another name.
 */
class CareerData extends GameScreen {
    CareerData(Object midlet, Object display) {
        super(midlet, display);
    }
}
