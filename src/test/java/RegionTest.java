import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Region play: a region (13), a mode in it (14), then the car select (22), not the career's. */
public class RegionTest {

    @Test
    public void regionAndModeLeadToTheCarSelect() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2241);
        Host.await(15, 5000);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(13, 5000);
        Host.press(Host.FIRE);
        Host.await(14, 5000);
        Host.press(Host.FIRE);
        Host.await(22, 5000);
        assertFalse(GameScreen.alertPending);
        assertEquals(0, MenuRun.faults(13) + MenuRun.faults(14) + MenuRun.faults(22));
    }
}
