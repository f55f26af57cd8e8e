package weblogic.utils.zip;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads an entry of a ZipFile, or the archive file itself for the {@link NullZipEntry} marker.
 * Closing it closes the ZipFile as well.
 */
final class SafeZipFileInputStream extends FilterInputStream {
    private final ZipFile zip;

    SafeZipFileInputStream(ZipFile zip, ZipEntry ze) throws IOException {
        // For the marker, the archive file itself is read raw through the path returned by
        // getName.
        super(ze instanceof NullZipEntry ? new FileInputStream(zip.getName()) : zip.getInputStream(ze));
        this.zip = zip;
    }

    public void close() throws IOException {
        // The finally block closes the ZipFile even when closing the entry stream throws.
        try {
            super.close();
        } finally {
            zip.close();
        }
    }
}
