import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;

import org.junit.Test;

/**
 * Save and load: points (the career cheat saves them) are in the record store after the exit, and
 * the loading steps of the next start read them back; with them the second car can be bought.
 */
public class SaveLoadTest {

    @Test
    public void progressIsThereAfterARestart() throws Exception {
        System.setProperty("user.home", Files.createTempDirectory("rms").toString());
        MenuRun.startWithFileStore();
        MenuRun.toCareer();
        MenuRun.cheat(51);
        long points = GameScreen.availPoints;
        Host.await(23, 5000);
        Host.press(Host.BACK);
        Host.await(21, 5000);
        Host.press(Host.BACK);
        Host.await(5, 5000);
        Host.pick(2246);
        Host.await(15, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Thread.sleep(2000);
        assertFalse(MathUtil.running);

        // A new start: what a fresh JVM holds, then the loading steps.
        GloftASGM.engine = null;
        GameScreen.availPoints = 0;
        MenuRun.startWithFileStore();
        assertEquals(points, GameScreen.availPoints);
        assertEquals(0, GameScreen.cellState[1]);

        // The second car, bought at the car select: its price leaves the balance.
        MenuRun.toCareer();
        Host.press(Host.FIRE);
        Host.await(23, 5000);
        Host.press(Host.FIRE);
        Host.await(22, 5000);
        Host.press(GameScreen.menuVisible ? Host.DOWN : Host.RIGHT);
        Host.press(Host.FIRE);
        Host.await(16, 5000);
        Host.press(Host.FIRE);
        Host.await(18, 5000);
        assertEquals(1, GameScreen.cellState[1]);
        assertEquals(points - GameScreen.rowData[1][8], GameScreen.availPoints);
    }
}
