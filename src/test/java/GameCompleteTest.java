import org.junit.Test;

/** Game complete: a won race with every career race won goes 10 -> 27 (press a key) -> 8 (credits). */
public class GameCompleteTest {

    @Test
    public void theLastWinShowsTheEndAndTheCredits() throws Exception {
        Host.startToMenu();
        Host.pick(2239);
        Host.await(29, 40000);
        for (int track = 0; track < GameScreen.abBytesA.length; track++) {
            java.util.Arrays.fill(GameScreen.abBytesA[track], (byte) 1);
        }
        MenuRun.driveToWin();
        MenuRun.throughTally();
        Host.await(27, 5000);
        Host.press(Host.FIRE);
        Host.await(8, 5000);
    }
}
