import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Results: a won race goes 36 -> 11 (results) -> 10 (tally) -> 25 (new tier) in the career. */
public class ResultsTest {

    @Test
    public void aWonRaceLeadsToTheResultsAndTheTally() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        Host.press(Host.LEFT);
        // The player overtakes at the road's edge until the laps are done.
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.cameraY == 29 && System.currentTimeMillis() < end) {
            Host.press(Host.UP);
        }
        Host.await(36, 5000);
        Host.await(11, 10000);
        assertTrue(GameScreen.hasBonus);
        assertTrue(GameScreen.player.carId == 0);
        Host.press(Host.FIRE);
        Host.await(10, 20000);
        // The tally takes the key once its counting is done.
        end = System.currentTimeMillis() + 15000;
        while (GameScreen.cameraY == 10 && System.currentTimeMillis() < end) {
            Host.press(Host.FIRE);
        }
        Host.await(25, 5000);
    }
}
