// Stand-in for the BlackBerry device API (net.rim.device.api.system.Application), which only the
// handset has. It keeps the listeners the game registers; in MicroEmulator input reaches the game
// through the MIDP canvas events instead.
package net.rim.device.api.system;

import java.util.Vector;

public class Application {

    private static Application application = new Application();

    /** The registered listeners, kept as the device would keep them. */
    public final Vector listeners = new Vector();

    /** Whether the application is in the foreground; the host has no background. */
    public boolean foreground = true;

    public static Application getApplication() {
        return application;
    }

    public void addKeyListener(KeyListener listener) {
        listeners.addElement(listener);
    }

    public void addTrackwheelListener(TrackwheelListener listener) {
        listeners.addElement(listener);
    }

    public void addSystemListener(SystemListener listener) {
        listeners.addElement(listener);
    }

    public void addGlobalEventListener(GlobalEventListener listener) {
        listeners.addElement(listener);
    }

    public boolean isForeground() {
        return foreground;
    }

    public void requestBackground() {
    }
}
