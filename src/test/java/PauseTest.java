import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Pause: the left soft key opens 32 from a race; options, its help and back resume it; restart, then
 * quit to the menu, which unloads all of the race's music (sounds 1 to 5, one of them playing).
 */
public class PauseTest {

    static final int LEFT_SOFT = -6;

    @Test
    public void thePauseMenuResumesRestartsAndQuits() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        Host.press(LEFT_SOFT);
        Host.await(32, 5000);
        // Items: restart, options, quit to menu, exit.
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(33, 5000);
        // Help (1030) from the pause options, and back.
        Host.pick(1030);
        Host.await(34, 5000);
        Host.press(Host.BACK);
        Host.await(33, 5000);
        Host.press(Host.BACK);
        Host.await(32, 5000);
        Host.press(Host.BACK);
        Host.await(29, 5000);
        // Restart, confirmed (the confirm's first item is yes).
        Host.press(LEFT_SOFT);
        Host.await(32, 5000);
        Host.press(Host.FIRE);
        Host.await(15, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(28, 5000);
        assertTrue(GameScreen.player.lap == 0 && GameScreen.player.speed == 0);
        Host.await(29, 10000);
        // Quit to the menu.
        Host.press(LEFT_SOFT);
        Host.await(32, 5000);
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(15, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(5, 30000);
        for (int j = 1; j <= 5; j++) {
            assertNull(SoundManager.streams[j]);
        }
    }
}
