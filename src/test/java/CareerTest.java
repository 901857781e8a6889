import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Career: a track (21), its race list (23), the car select (22) for that race; back returns the same way. */
public class CareerTest {

    @Test
    public void trackAndRaceLeadToTheCarSelect() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        MenuRun.toCareer();
        Host.press(Host.FIRE);
        Host.await(23, 5000);
        Host.press(Host.FIRE);
        Host.await(22, 5000);
        assertEquals(23, GameScreen.actionId);
        Host.press(Host.BACK);
        Host.await(23, 5000);
        Host.press(Host.BACK);
        Host.await(21, 5000);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        assertEquals(0, MenuRun.faults(21) + MenuRun.faults(23) + MenuRun.faults(22));
    }
}
