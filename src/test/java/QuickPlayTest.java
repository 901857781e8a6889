import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Play (2239) with nothing saved: a race is picked, and loading (2) leads to its intro (28). */
public class QuickPlayTest {

    @Test
    public void playLoadsARace() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(2, 5000);
        assertSame(GameScreen.LAYOUT_GRID, GameScreen.activeCodes);
        assertEquals(28, MenuRun.next(2, 30000));
    }
}
