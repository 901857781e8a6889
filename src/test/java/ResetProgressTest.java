import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Options: "reset progress" is offered once there is something saved (here the units setting); its
 * confirm (15) and message (17) lead back to the options without it.
 */
public class ResetProgressTest {

    static boolean listed(int item) {
        for (int i = 0; i < GameScreen.itemCount2; i++) {
            if ((GameScreen.cellFlags[i] & 0xfffffff) == item) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void resetIsConfirmedAndReported() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2243);
        Host.await(6, 5000);
        assertFalse(listed(2339));
        Host.pick(2078);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        Host.pick(2243);
        Host.await(6, 5000);
        assertTrue(listed(2339));
        Host.pick(2339);
        Host.await(15, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(17, 5000);
        Host.press(Host.FIRE);
        Host.await(6, 5000);
        assertFalse(listed(2339));
        assertEquals(0, MenuRun.faults(6) + MenuRun.faults(15) + MenuRun.faults(17));
    }
}
