import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Cheat codes on the career screen (21): '*' '2' '#' adds 10000 points and is saved. */
public class CheatCodeTest {

    @Test
    public void pointsCheat() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        MenuRun.toCareer();
        long points = GameScreen.availPoints;
        MenuRun.cheat(50);
        assertEquals(points + 10000, GameScreen.availPoints);
        assertTrue(GameScreen.cheatApplied);
        assertEquals(0, MenuRun.faults(21));
    }
}
