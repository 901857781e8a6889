/**
 * GameScreen, the main class, under another name.
 */
class ZoomedSpritePlayer extends GameScreen {
    ZoomedSpritePlayer(Object midlet, Object display) {
        super(midlet, display);
    }
}
