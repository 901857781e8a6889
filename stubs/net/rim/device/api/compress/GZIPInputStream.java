// Stand-in for the BlackBerry device API (net.rim.device.api.compress.GZIPInputStream), which only
// the handset has; it hands on to java.util.zip.
package net.rim.device.api.compress;

import java.io.IOException;
import java.io.InputStream;

public class GZIPInputStream extends java.util.zip.GZIPInputStream {

    public GZIPInputStream(InputStream in, int bufferSize) throws IOException {
        super(in, bufferSize);
    }
}
