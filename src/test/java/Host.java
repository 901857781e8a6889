import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless host, as the README's command does, and drives it
 * the way a player does: through the canvas's key and pointer events. Each test class runs in a
 * JVM of its own (the game keeps its state in statics).
 */
final class Host {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int BACK = -7;

    /**
     * Starts the game, answers the sound prompt (state 3) and waits for the main menu (state 5),
     * which the loading steps lead to.
     */
    static void startToMenu() throws InterruptedException {
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "GloftASGM.jad", "GloftASGM"});
        await(3, 60000);
        press(FIRE);
        await(5, 60000);
    }

    /** Waits until state is current (no change pending); false when it isn't within ms. */
    static boolean reach(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (GloftASGM.engine != null && GameScreen.cameraY == state && !GameScreen.cameraMoving) {
                Thread.sleep(300);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    static void await(int state, long ms) throws InterruptedException {
        if (!reach(state, ms)) {
            throw new AssertionError("state " + state + " not reached; current " + GameScreen.cameraY);
        }
    }

    /** One press of a key, held for a few frames. */
    static void press(int keyCode) throws InterruptedException {
        GameScreen game = GloftASGM.engine;
        game.keyPressed(keyCode);
        Thread.sleep(150);
        game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** The URLs the MIDlet handed to platformRequest, and whether it called notifyDestroyed. */
    static final Vector<Object> requests = new Vector<Object>();
    static volatile boolean destroyed;

    /** From here on the host records platformRequest and notifyDestroyed (and still serves them). */
    static void watchHost() {
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Host.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            requests.addElement(args[0]);
                            return Boolean.FALSE;
                        }
                        if (method.getName().equals("notifyDestroyed")) {
                            destroyed = true;
                        }
                        return method.invoke(host, args);
                    }
                }));
    }

    /** One tap on the screen at x, y. */
    static void tap(int x, int y) throws InterruptedException {
        GameScreen game = GloftASGM.engine;
        game.pointerPressed(x, y);
        Thread.sleep(150);
        game.pointerReleased(x, y);
        Thread.sleep(250);
    }

    /** Moves the main-menu cursor to the item with text id item and picks it. */
    static void pick(int item) throws InterruptedException {
        for (int i = 0; i < GameScreen.itemCount2 && (GameScreen.cellFlags[GameScreen.cursor] & 0xfffffff) != item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }
}
