import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up and loading: from the MIDlet's start through the loading steps to the main menu. */
public class StartUpTest {

    @Test
    public void loadingStepsLeadToTheMainMenu() throws Exception {
        Host.startToMenu();
        assertTrue(MathUtil.running);
        assertTrue(GameScreen.itemCount2 > 0);
    }
}
