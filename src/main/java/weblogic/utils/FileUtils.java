package weblogic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

import weblogic.utils.io.StreamUtils;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Returns the CRC-32 of the file's contents.
     */
    public static long computeCRC(File file) throws IOException {
        CRC32 crc = new CRC32();
        // read may fill less than the buffer, so only the first n bytes are added.
        byte[] buf = new byte[8192];
        InputStream in = new FileInputStream(file);
        try {
            int n;
            while ((n = in.read(buf)) != -1) {
                crc.update(buf, 0, n);
            }
        } finally {
            in.close();
        }
        return crc.getValue();
    }

    /**
     * Writes the stream to the file, replacing it and creating missing parent folders. The stream
     * is left open.
     */
    public static void writeToFile(InputStream in, File file) throws IOException {
        // Taken from the absolute path so a bare name such as "a.txt" still has a parent, the
        // working directory. Its relative getParentFile would be null.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) {
            // The mkdirs result is not checked. A folder that cannot be made surfaces as the
            // FileOutputStream exception.
            parent.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            StreamUtils.writeTo(in, out);
        } finally {
            out.close();
        }
    }
}
