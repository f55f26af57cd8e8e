package weblogic.utils.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies the input to its end into the output; neither stream is closed.
     */
    public static void writeTo(InputStream in, OutputStream out) throws IOException {
        // transferTo reads to end of stream. If it fails, some bytes may already be in the output.
        in.transferTo(out);
    }
}
