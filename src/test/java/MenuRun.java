import java.io.PrintStream;

import org.microemu.app.Headless;

/**
 * What the menu tests share beyond Host: the exceptions the state machine reports (it logs them
 * and goes on), the career screen's cheat keys, and a start whose record store is kept in files,
 * so that a second start of the MIDlet in the same JVM reads what the first one saved.
 */
final class MenuRun {

    static final int STAR = 42;
    static final int HASH = 35;
    static final int ZERO = 48;

    private static final StringBuffer log = new StringBuffer();

    /** From now on keeps a copy of the lines the game prints. */
    static void watch() {
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                log.append(line).append('\n');
                super.println(line);
            }
        });
    }

    /** How many exceptions the state machine reported for state since watch(). */
    static int faults(int state) {
        String mark = "stateID[" + state + "]";
        int n = 0;
        for (int i = log.indexOf(mark); i >= 0; i = log.indexOf(mark, i + 1)) {
            n++;
        }
        return n;
    }

    /** Waits while state is current (at most ms) and returns the state that follows it. */
    static int next(int state, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (GameScreen.cameraY == state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen.cameraY;
    }

    /** In a race (29): overtakes at the road's edge until the laps are done, on to the results (11). */
    static void driveToWin() throws InterruptedException {
        Host.press(Host.LEFT);
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.cameraY == 29 && System.currentTimeMillis() < end) {
            Host.press(Host.UP);
        }
        Host.await(11, 15000);
    }

    /** From the results (11) through the tally (10), which takes the key once its counting is done. */
    static void throughTally() throws InterruptedException {
        Host.press(Host.FIRE);
        Host.await(10, 20000);
        long end = System.currentTimeMillis() + 15000;
        while (GameScreen.cameraY == 10 && System.currentTimeMillis() < end) {
            Host.press(Host.FIRE);
        }
    }

    /** Goes to the career screen (21) from the main menu, saying no to the tutorial prompt. */
    static void toCareer() throws InterruptedException {
        Host.pick(2242);
        Host.await(15, 5000);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.await(21, 5000);
    }

    /** A cheat code on the career screen: '*', the digit, '#'. */
    static void cheat(int digitKey) throws InterruptedException {
        Host.press(STAR);
        Host.press(digitKey);
        Host.press(HASH);
    }

    /**
     * Starts the game as Host.startToMenu does, with the record store in files under user.home
     * (the test points it at a directory of its own).
     */
    static void startWithFileStore() throws InterruptedException {
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--propertiesjad", "GloftASGM.jad", "GloftASGM"});
        Host.await(3, 60000);
        Host.press(Host.FIRE);
        Host.await(5, 60000);
    }
}
