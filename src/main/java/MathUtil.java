import javax.microedition.lcdui.Graphics;

/**
 * The engine base of GameScreen (being written).
 */
public abstract class MathUtil extends BaseCanvas {
    MathUtil(Object midlet, Object display) {
    }
}
