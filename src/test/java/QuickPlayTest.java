import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick play: the main menu's play item loads a race; after the countdown the player's car drives.
 * Its obstacle scan looks ahead past the lap's end, and a card tile leaves it steerable.
 */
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

        // Paused: a span in the next segment (segment 0, past the lap's last) is seen ahead, and
        // a card tile (type 13) starts the card reveal.
        Host.press(PauseTest.LEFT_SOFT);
        Host.await(32, 5000);
        int segment = player.segment;
        int lastSegment = player.lastSegment;
        int slot = GameScreen.sceneCosts[GameScreen.iconTimer - 1];
        short[] row = GameScreen.sceneRows[0];
        GameScreen.sceneRows[0] = new short[] {-30000, 30000, 0, 13, 0};
        GameScreen.sceneCosts[GameScreen.iconTimer - 1] = 3 << 28;
        player.segment = GameScreen.wrapWidth - 1;
        player.lastSegment = -1;
        assertEquals(-1, player.checkObstacles(player.segment));
        assertTrue(player.checkObstacles(player.segment + 1) != -1);
        player.hitObject(0, 0, 0, 0, 0, 0, 0, 0, true);
        assertEquals(1, player.flinch);
        player.segment = segment;
        player.lastSegment = lastSegment;
        GameScreen.sceneCosts[GameScreen.iconTimer - 1] = slot;
        GameScreen.sceneRows[0] = row;
        // Back in the race, the card leaves the steering free.
        Host.press(Host.BACK);
        Host.await(29, 5000);
        int lateral = player.lateral;
        Host.press(Host.RIGHT);
        for (int i = 0; i < 6; i++) {
            Host.press(Host.UP);
        }
        assertTrue(GameScreen.cameraY == 29);
        assertTrue(player.lateral > lateral);
    }
}
