import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit: "no" on the confirm (15) keeps the game; "yes" ends the MIDlet. */
public class ExitTest {

    @Test
    public void exitConfirmEndsTheMidlet() throws Exception {
        Host.startToMenu();
        Host.pick(2246);
        Host.await(15, 5000);
        Host.press(Host.FIRE);
        Host.await(5, 5000);
        assertTrue(MathUtil.running);
        Host.pick(2246);
        Host.await(15, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Thread.sleep(2000);
        assertFalse(MathUtil.running);
    }
}
