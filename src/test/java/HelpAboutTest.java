import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Help (7, from the options) turns its pages with left and right; about (8) shows the credits; back leaves both. */
public class HelpAboutTest {

    @Test
    public void helpPagesAndCredits() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2243);
        Host.await(6, 5000);
        Host.pick(2244);
        Host.await(7, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.RIGHT);
        assertEquals(2, GameScreen.cursor);
        Host.press(Host.LEFT);
        assertEquals(1, GameScreen.cursor);
        Host.press(Host.BACK);
        Host.await(6, 5000);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        Host.pick(2245);
        Host.await(8, 5000);
        Thread.sleep(1000);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        assertEquals(0, MenuRun.faults(7) + MenuRun.faults(8));
    }
}
