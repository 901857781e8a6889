import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Game modes: the tutorial race (mode 7, from the options) runs its script and ends by its own
 * rule, the laps, after which confirm quits to the menu.
 */
public class GameModesTest {

    @Test
    public void theTutorialRunsToItsEndAndReturnsToTheMenu() throws Exception {
        Host.startToMenu();
        Host.pick(2243);
        Host.await(6, 10000);
        // Options: effects, music, units, help, tutorial.
        for (int i = 0; i < 4; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.await(29, 40000);
        assertTrue(GameScreen.gameMode == 7);
        long end = System.currentTimeMillis() + 90000;
        while (!GameScreen.boardDirty && System.currentTimeMillis() < end) {
            Host.press(Host.UP);
        }
        assertTrue(GameScreen.player.lap > GameScreen.cellCost);
        Host.press(Host.FIRE);
        Host.await(5, 30000);
    }
}
