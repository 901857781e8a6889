import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound and music: with music on, the menu music is asked of MMAPI, which opens a clip of the
 * sound card for each player; the options' music item (2069) turns it off. (MicroEmulator's
 * players report no state, so the game asks again each frame and never starts them itself.)
 */
public class SoundTest {

    @Test
    public void menuMusicGoesThroughMmapiUntilTheOptionTurnsItOff() throws Exception {
        Host.startToMenu();
        assertTrue(GameScreen.imagesLoaded);
        assertTrue(SilentMixer.clips > 0);
        Host.pick(2243);
        Host.await(6, 5000);
        Host.pick(2069);
        assertFalse(GameScreen.imagesLoaded);
        int clips = SilentMixer.clips;
        Thread.sleep(1000);
        assertEquals(clips, SilentMixer.clips);
    }
}
