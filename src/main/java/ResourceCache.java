/**
 * GameScreen, the main class, under another name.
 */
class ResourceCache extends GameScreen {
    ResourceCache(Object midlet, Object display) {
        super(midlet, display);
    }
}
