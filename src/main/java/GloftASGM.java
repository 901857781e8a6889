/*
 * Entry point for the app: the first startApp builds one Game engine and initializes it, and every
 * lifecycle call after that is forwarded to that shared static engine as resume, pause or
 * shutdown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftASGM extends MIDlet {
    public static GloftASGM instance;
    public static GameScreen engine;

    public GloftASGM() {
        instance = this;
    }

    @Override
    public void startApp() {
        if (engine == null) {
            engine = new Game(this, Display.getDisplay(this));
            engine.initialize();
        }
        engine.resume();
    }

    @Override
    public void pauseApp() {
        engine.pause();
    }

    @Override
    public void destroyApp(boolean unconditional) {
        if (engine != null) {
            engine.shutdown();
        }
    }
}
