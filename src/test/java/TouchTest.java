import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touch controls: a tap on a main-menu row picks that row, as the cursor and fire would. */
public class TouchTest {

    @Test
    public void aTapOnAMainMenuRowOpensItsItem() throws Exception {
        Host.startToMenu();
        // Region play (2241) opens the first-run prompt (state 15) while there is no save.
        int row = 0;
        while ((GameScreen.cellFlags[row] & 0xFFFFFFF) != 2241) {
            row++;
        }
        // The menu is the list on page 13 row 4: x, y, width, item height and gap.
        short[] list = GameScreen.pages[13][4];
        int x = list[2] + list[6] / 2;
        int y = list[3] + (list[9] + list[10]) * (row - GameScreen.menuPage) + list[9] / 2;
        Host.tap(x, y);
        Host.await(15, 10000);
        // Leaving the main menu keeps its cursor in keyStates[0]: the row tapped.
        assertEquals(row, GameScreen.keyStates[0]);
    }
}
