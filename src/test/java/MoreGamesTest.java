import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** More games (37): the promotion screen; back returns to the main menu. */
public class MoreGamesTest {

    @Test
    public void moreGamesExitsToTheMainMenu() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2248);
        Host.await(37, 5000);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        assertTrue(MathUtil.running);
        assertEquals(0, MenuRun.faults(37));
    }
}
