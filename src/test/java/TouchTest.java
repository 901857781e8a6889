import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Touch controls: a tap on a main-menu row picks that row, as the cursor and fire would; in the
 * race it starts, a touch held on the steering button moves the car across the road, as the key does.
 */
public class TouchTest {

    @Test
    public void aTapOnAMenuRowStartsARaceAndATouchSteers() throws Exception {
        Host.startToMenu();
        // Quick play (2239) starts a race.
        int row = 0;
        while ((GameScreen.cellFlags[row] & 0xFFFFFFF) != 2239) {
            row++;
        }
        // The menu is the list on page 13 row 4: x, y, width, item height and gap.
        short[] list = GameScreen.pages[13][4];
        int x = list[2] + list[6] / 2;
        int y = list[3] + (list[9] + list[10]) * (row - GameScreen.menuPage) + list[9] / 2;
        Host.tap(x, y);
        Host.await(28, 10000);
        // Leaving the main menu keeps its cursor in keyStates[0]: the row tapped.
        assertEquals(row, GameScreen.keyStates[0]);

        // In the race, the steer-left button is row 0 of page 48, the race's touch layout.
        Host.await(29, 10000);
        Car player = GameScreen.player;
        int lateral = player.lateral;
        short[] left = GameScreen.pages[48][0];
        x = left[2] + left[5] / 2;
        y = left[3] + left[6] / 2;
        GloftASGM.engine.pointerPressed(x, y);
        Thread.sleep(1500);
        GloftASGM.engine.pointerReleased(x, y);
        assertTrue(player.lateral < lateral);
    }
}
