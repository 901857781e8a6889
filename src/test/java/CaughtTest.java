import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Caught: heat 70 brings the chaser, which catches the braking player (30); the respawn countdown
 * (31) hands back to the race (29), and a second catch comes at full heat, from a chaser placed
 * on the lap (the braking player is near its start, where a chaser 73 segments ahead wraps).
 */
public class CaughtTest {

    @Test
    public void aCaughtPlayerRespawnsAndCanBeCaughtAgain() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        GameScreen.cursorX = 80;
        assertEquals(30, brakeUntilCaught());
        Host.await(31, 10000);
        Host.await(29, 10000);
        assertEquals(30, brakeUntilCaught());
        assertTrue(GameScreen.helperActor.segment < GameScreen.wrapWidth);
    }

    static int brakeUntilCaught() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (GameScreen.cameraY == 29 && System.currentTimeMillis() < end) {
            Host.press(Host.DOWN);
        }
        return GameScreen.cameraY;
    }
}
