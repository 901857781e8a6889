/*
 * Pauses the game and resumes it from outside, once through the registered backlight listeners and
 * once through the active screen's focus flag. It then checks that a key press still moves the
 * cursor.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.rim.device.api.system.Application;
import net.rim.device.api.system.SystemListener2;
import net.rim.device.api.ui.UiApplication;

import org.junit.Test;

/**
 * Phone events: the backlight going off (through the listeners the game registered with the
 * device) or the focus being lost pauses the game; getting them back resumes it.
 */
public class PhoneEventsTest {

    /**
     * Walks the application's listener list and notifies only the SystemListener2 entries; it
     * skips listeners of other kinds.
     */
    static void backlight(boolean on) {
        for (int i = 0; i < Application.getApplication().listeners.size(); i++) {
            Object listener = Application.getApplication().listeners.elementAt(i);
            if (listener instanceof SystemListener2) {
                ((SystemListener2) listener).backlightStateChange(on);
            }
        }
    }

    @Test
    public void backlightAndFocusPauseAndResume() throws Exception {
        Host.startToMenu();
        backlight(false);
        Thread.sleep(500);
        assertTrue(GameScreen.paused);
        backlight(true);
        Thread.sleep(500);
        assertFalse(GameScreen.paused);

        // Only the field is set here, with no call, so the 500 ms sleep leaves time for the change
        // to show in paused.
        UiApplication.getUiApplication().getActiveScreen().focus = false;
        Thread.sleep(500);
        assertTrue(GameScreen.paused);
        UiApplication.getUiApplication().getActiveScreen().focus = true;
        Thread.sleep(500);
        assertFalse(GameScreen.paused);
        // After resuming, one DOWN press must move the cursor by exactly one, which shows that
        // input is handled again.
        int cursor = GameScreen.cursor;
        Host.press(Host.DOWN);
        assertEquals(cursor + 1, GameScreen.cursor);
    }
}
