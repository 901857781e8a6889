/*
 * Drives the main menu's item 2250 under a watched host, then checks the single platform request
 * and that the MIDlet ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Support link: the main menu's link item hands the descriptor's URL-SUPPORT to the platform. */
public class LinksTest {

    @Test
    public void supportLinkRequestsTheDescriptorsUrlAndEndsTheMidlet() throws Exception {
        Host.startToMenu();
        // Installed before the pick, so that the proxy records the request.
        Host.watchHost();
        Host.pick(2250);
        // Waits at most 50 × 100 ms and leaves early once notifyDestroyed has passed through the
        // proxy.
        for (int i = 0; i < 50 && !Host.destroyed; i++) {
            Thread.sleep(100);
        }
        assertEquals(1, Host.requests.size());
        assertEquals(GloftASGM.instance.getAppProperty("URL-SUPPORT"), Host.requests.elementAt(0));
        assertTrue(Host.destroyed);
        assertFalse(MathUtil.running);
    }
}
