import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Car select (22): buying the first car (confirm 16, message 18) makes it owned; key 0 opens its
 * upgrades (19), where a level bought through 16 takes its price from the balance.
 */
public class ShopTest {

    @Test
    public void buyACarAndAnUpgrade() throws Exception {
        Host.startToMenu();
        MenuRun.watch();
        MenuRun.toCareer();
        MenuRun.cheat(51);
        Host.await(23, 5000);
        Host.press(Host.FIRE);
        Host.await(22, 5000);
        assertEquals(0, GameScreen.cellState[0]);
        Host.press(Host.FIRE);
        Host.await(16, 5000);
        Host.press(Host.FIRE);
        Host.await(18, 5000);
        Host.press(Host.FIRE);
        Host.await(22, 5000);
        assertEquals(1, GameScreen.cellState[0]);
        long balance = GameScreen.availPoints;
        Host.press(MenuRun.ZERO);
        Host.await(19, 5000);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        Host.await(16, 5000);
        Host.press(Host.UP);
        Host.press(Host.FIRE);
        Host.await(19, 5000);
        assertEquals(1, GameScreen.byteTable[0][0]);
        assertEquals(balance - GameScreen.carModifiers[0][0][2], GameScreen.availPoints);
        assertEquals(0, MenuRun.faults(22) + MenuRun.faults(16) + MenuRun.faults(18) + MenuRun.faults(19));
    }
}
