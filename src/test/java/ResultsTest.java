import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Results: a won race goes 36 -> 11 (results) -> 10 (tally) -> 25 (new tier) in the career. */
public class ResultsTest {

    @Test
    public void aWonRaceLeadsToTheResultsAndTheTally() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        MenuRun.driveToWin();
        assertTrue(GameScreen.hasBonus);
        assertTrue(GameScreen.player.carId == 0);
        MenuRun.throughTally();
        Host.await(25, 5000);
    }
}
