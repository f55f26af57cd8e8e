package weblogic.utils.jars;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import weblogic.utils.FileUtils;

/**
 * A base class for virtual jar file implementation for exploded apps.
 */
abstract class BaseExplodedJarFile implements VirtualJarFile {
    /**
     * Cached after the first successful read; when no manifest entry or file is found, nothing is
     * cached and the lookup repeats on the next call.
     */
    private Manifest manifest;

    private static final Logger LOGGER = Logger.getLogger(
            "weblogic.utils.Debug");

    private final Map<String, VirtualJarEntry> entryCache = new HashMap<String, VirtualJarEntry>();

    public Manifest getManifest() throws IOException {
        if (manifest == null) {
            // getEntry(String) comes from the concrete subclass, which decides which directory is
            // searched for the manifest.
            VirtualJarEntry man = (VirtualJarEntry) getEntry(JarFile.MANIFEST_NAME);
            if (man == null)
                return null;
            File f = man.getFile();
            // An entry whose backing file has vanished since it was cached yields null instead of
            // an exception.
            if (f.exists()) {
                FileInputStream fis = new FileInputStream(f);
                try {
                    manifest = new Manifest(fis);
                } catch (IOException ioe) {
                    // The error is logged with the application name and then rethrown, so callers
                    // still see the original IOException.
                    LOGGER.warning("' " + ioe + " ' occurred while reading " +
                            JarFile.MANIFEST_NAME + " of exploded application "
                            + this.getName() + ", please check restrictions and rules that apply "
                            + "to manifest files");
                    throw ioe;
                }
                finally {
                    // Closed in finally so the file handle is released whether parsing succeeds or
                    // fails.
                    fis.close();
                }
            }
        }
        return manifest;
    }

    public InputStream getInputStream(ZipEntry ze)
            throws IOException {
        // Only entries created by this class can be passed here; any other ZipEntry fails the cast
        // with ClassCastException.
        VirtualJarEntry vze = (VirtualJarEntry) ze;
        return new FileInputStream(vze.getFile());
    }

    /**
     * Entries are cached only when the file exists, so a missing name is checked against the file
     * system again on every lookup.
     */
    protected ZipEntry getEntry(File dir, String name) {
        // Avoid allocating heavy VirtualJarEntry instances if the entry doesn't exist.
        VirtualJarEntry result = entryCache.get(name);
        if (result == null) {
            // Entry names always use '/', so they are converted to the platform separator before
            // touching the file system.
            File f = new File(dir, name.replace('/', File.separatorChar));
            if (f.exists()) {
                // The entry keeps the unconverted name, so getName() still reports the jar-style
                // path.
                result = new VirtualJarEntry(dir, name);
                entryCache.put(name, result);
            }
        }
        return result;
    }

    public boolean isDirectory() {
        return true;
    }

    public JarFile getJarFile() {
        return null;
    }

    public URL getResource(String name) {
        VirtualJarEntry e = (VirtualJarEntry) getEntry(name);
        try {
            // A null entry becomes a null URL, which matches the VirtualJarFile contract for
            // missing resources.
            return e == null ? null : e.getFile().toURL();
        } catch (IOException ioe) {
            return null; // this should never happen but this method signature is bogus
        }
    }

    /**
     * A ZipEntry for a backing directory file, so that instances
     * obey the ZipEntry semantics.
     */
    protected static class VirtualJarEntry extends JarEntry {
        private final File file;
        /**
         * -1 means no crc has been set; getCrc() then computes one from the file.
         */
        private long crc = -1L;

        VirtualJarEntry(File directory, String name) {
            super(name);
            file = new File(directory, name);
        }

        /**
         * Get the backing File.
         *
         * @return the File backing the entry
         */
        File getFile() {
            return file;
        }

        /**
         * Get the hash of the canonical path of the backing file.
         *
         * @return {@inheritDoc}
         */
        public int hashCode() {
            // Hashing the canonical path keeps hashCode consistent with equals, also for entries
            // that reach one file through a link or another letter case.
            try {
                return file.getCanonicalPath().hashCode();
            } catch (IOException ioe) {
                throw new AssertionError("Unexpected exception " + ioe);
            }
        }

        /**
         * Compare the canonical paths of the backing file.
         *
         * @return {@inheritDoc}
         */
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (o instanceof VirtualJarEntry) {
                VirtualJarEntry other = (VirtualJarEntry) o;
                try {
                    // Canonical paths make two entries that reach the same file through different
                    // relative paths compare equal.
                    return file.getCanonicalPath().equals(other.file.getCanonicalPath());
                } catch (IOException ioe) {
                    throw new AssertionError("Unexpected exception " + ioe);
                }
            }
            return false;
        }

        public void setTime(long time) {
            // The file is assigned in the only constructor, so this branch runs only if setTime is
            // called while the superclass constructor is still running.
            if (file == null) {
                super.setTime(time);
                return;
            }
            // Setting the time changes the backing file's modification time on disk, not just this
            // object.
            file.setLastModified(time);
        }

        /**
         * The time is the lastModified time of the backing file.
         *
         * @return {@inheritDoc}
         */
        public long getTime() {
            if (file == null) {
                return super.getTime();
            }
            return file.lastModified();
        }

        public void setSize(long size) {
            // Size is always derived from the file, so a size set on a file-backed entry is
            // ignored.
            if (file == null)
                super.setSize(size);
        }

        /**
         * The size is the length of the backing file.
         *
         * @return {@inheritDoc}
         */
        public long getSize() {
            if (file == null) {
                return super.getSize();
            }
            return file.length();
        }

        /**
         * The compressed size is the length of the backing file.
         *
         * @return {@inheritDoc}
         */
        public long getCompressedSize() {
            if (file == null) {
                return super.getCompressedSize();
            }
            // Files are stored uncompressed, so the compressed size is the same as the size.
            return file.length();
        }

        public void setCompressedSize(long csize) {
            if (file == null)
                super.setCompressedSize(csize);
        }

        public void setCrc(long crc) {
            if (file == null)
                super.setCrc(crc);
            // Stored even for file-backed entries, so a crc set explicitly overrides the computed
            // checksum.
            this.crc = crc;
        }

        /**
         * Returns a previously set crc, otherwise computes the checksum
         * of the backing file.
         *
         * @return the set value or the CRC checksum of the backing file.
         */
        public long getCrc() {
            //return a previously set crc
            if (crc != -1L) {
                return crc;
            }
            //return a crc from the base class if we don't know the backing 
            //file.
            if (file == null) {
                return super.getCrc();
            }
            try {
                // The checksum is recomputed from the file's contents on every call until a crc is
                // set.
                return FileUtils.computeCRC(file);
            } catch (IOException ioe) {
                // as-per ZipEntry.getCRC(), method should never throw exception
                return -1L;
            }
        }

        /**
         * @return true or false based on whether the underlying file is a
         * directory or not.
         */
        public boolean isDirectory() {
            if (file == null) {
                return super.isDirectory();
            }
            return file.isDirectory();
        }

        /**
         * If the entry is a directory then we add a '/' to it.
         * 
         * @return the name of the ZipEntry.
         */
        public String getName() {
            if (file != null && file.isDirectory()) {
                // Adds the trailing '/' that ZipEntry uses to mark directory entries, so callers
                // can treat these entries like jar entries.
                return super.getName() + "/";
            }
            return super.getName();
        }
    }
}
