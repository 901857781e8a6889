import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Quick play: the main menu's play item loads a race; after the countdown the player's car drives. */
public class QuickPlayTest {

    @Test
    public void aRaceStartsAndThePlayersCarMoves() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(28, 30000);
        Host.await(29, 10000);
        assertFalse(GameScreen.boardDirty);
        Car player = GameScreen.player;
        int start = player.lap * GameScreen.wrapWidth + player.segment;
        // Steer to the free edge of the road, then keep the throttle keys going for a few seconds.
        Host.press(Host.LEFT);
        for (int i = 0; i < 12; i++) {
            Host.press(Host.UP);
        }
        assertTrue(GameScreen.cameraY == 29);
        assertTrue(player.speed > GameScreen.toKmh(60));
        assertTrue(player.lap * GameScreen.wrapWidth + player.segment > start + 5);
        assertTrue(player.lateral < -GameScreen.iconCount / 3);
    }
}
