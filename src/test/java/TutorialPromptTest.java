import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Tutorial prompt: career with nothing saved asks first (15, type 7); "yes" loads the tutorial race (mode 7). */
public class TutorialPromptTest {

    @Test
    public void yesStartsTheTutorial() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        Host.pick(2242);
        Host.await(15, 5000);
        assertEquals(7, GameScreen.pendingAction2);
        Host.press(Host.FIRE);
        Host.await(2, 5000);
        assertEquals(7, GameScreen.gameMode);
        assertEquals(28, MenuRun.next(2, 30000));
        assertEquals(0, MenuRun.faults(15));
    }
}
