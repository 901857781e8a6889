// Stand-in for the BlackBerry device API (net.rim.device.api.ui.UiApplication), which only the
// handset has. Its one screen is the MIDlet's canvas.
package net.rim.device.api.ui;

import net.rim.device.api.system.Application;

public class UiApplication extends Application {

    private static UiApplication uiApplication = new UiApplication();

    private final Screen activeScreen = new Screen();

    public static UiApplication getUiApplication() {
        return uiApplication;
    }

    public Screen getActiveScreen() {
        return activeScreen;
    }
}
