import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Play (2239) with nothing saved: a race is picked and loaded (2) up to its intro (28). */
public class QuickPlayTest {

    @Test
    public void playLoadsARace() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(28, 30000);
        assertEquals(2, GameScreen.screenType);
    }
}
