/**
 * GameScreen, the main class, under another name.
 */
class IgpInitializer extends GameScreen {
    IgpInitializer(Object midlet, Object display) {
        super(midlet, display);
    }
}
