import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Main-menu item 2268: the support link (20) asks the device for the URL and comes back to the main menu. */
public class SupportLinkTest {

    @Test
    public void supportLinkReturnsToTheMenu() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2268);
        Thread.sleep(1000);
        Host.await(5, 5000);
        assertEquals(20, GameScreen.screenType);
        assertTrue(MathUtil.running);
        assertEquals(0, MenuRun.faults(20));
    }
}
