package weblogic.utils.zip;

import java.util.zip.ZipEntry;

/**
 * Marks a zip: URL that names a whole archive rather than an entry in it.
 */
final class NullZipEntry extends ZipEntry {
    NullZipEntry() {
        // The empty name only fills the constructor. The marker is recognized with instanceof, not
        // by name.
        super("");
    }
}
