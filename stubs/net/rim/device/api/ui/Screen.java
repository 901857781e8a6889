// Stand-in for the BlackBerry device API (net.rim.device.api.ui.Screen), which only the handset
// has: the screen UiApplication.getActiveScreen answers.
package net.rim.device.api.ui;

public class Screen {

    /** Whether the screen has the input focus; the host's canvas always has it. */
    public boolean focus = true;

    public boolean isFocus() {
        return focus;
    }
}
