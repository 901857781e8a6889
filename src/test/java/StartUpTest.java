/*
 * Checks that start-up reaches the main menu with the game running and a nonzero item count, then
 * that BaseCanvas.gunzip hands back exactly the bytes that were gzipped.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/**
 * Start-up and loading: from the MIDlet's start through the loading steps to the main menu; a
 * gzipped resource unpacks whole.
 */
public class StartUpTest {

    @Test
    public void loadingStepsLeadToTheMainMenu() throws Exception {
        Host.startToMenu();
        assertTrue(MathUtil.running);
        assertTrue(GameScreen.itemCount2 > 0);

        byte[] file = new byte[20000];
        for (int i = 0; i < file.length; i++) {
            // Fills a repeating, non-constant pattern; for example, i = 40 gives 280 % 251 = 29.
            file[i] = (byte) (i * 7 % 251);
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(packed);
        zip.write(file);
        // Closing writes the gzip trailer, so the packed bytes form a complete stream.
        zip.close();
        InputStream unpacked = BaseCanvas.gunzip(new ByteArrayInputStream(packed.toByteArray()));
        // The buffer is sized by available(), so the comparison passes only if the unpacked stream
        // reports all 20000 bytes.
        byte[] read = new byte[unpacked.available()];
        new DataInputStream(unpacked).readFully(read);
        assertArrayEquals(file, read);
    }
}
