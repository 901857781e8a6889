/*
 * Opens the options screen and flips three toggles through their items. It checks that each
 * toggle's static changed and that back reaches the menu with no logged state-6 exceptions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Options (6): the effects, music and units toggles change their option, back leads to the main menu. */
public class OptionsTest {

    @Test
    public void togglesChangeTheirOptions() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2243);
        Host.await(6, 5000);
        // These values are read before the picks. The asserts only need them to differ afterwards,
        // so the test holds for any starting values.
        boolean effects = GameScreen.optionA;
        boolean music = GameScreen.imagesLoaded;
        boolean units = GameScreen.boardWrap;
        Host.pick(2068);
        Host.pick(2069);
        Host.pick(2078);
        assertNotEquals(effects, GameScreen.optionA);
        assertNotEquals(music, GameScreen.imagesLoaded);
        assertNotEquals(units, GameScreen.boardWrap);
        Host.press(Host.BACK);
        assertTrue(Host.reach(5, 5000));
        assertEquals(0, MenuRun.faults(6));
    }
}
