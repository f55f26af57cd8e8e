package weblogic.utils.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class DataIO {

    private DataIO() {
    }

    /**
     * Fills the array from the stream, or throws EOFException when the stream ends first.
     */
    public static void readFully(InputStream in, byte[] b) throws IOException {
        int off = 0;
        while (off < b.length) {
            // read may return fewer bytes than asked for, hence the loop. An empty array reads
            // nothing and never throws.
            int n = in.read(b, off, b.length - off);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
        }
    }
}
