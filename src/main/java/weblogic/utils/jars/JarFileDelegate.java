/*
 * Presents one java.util.jar.JarFile through the VirtualJarFile interface, handing nearly every
 * call to that jar. Entries are read from the jar's own enumeration, and getEntries narrows them
 * by name prefix. getResource turns an entry into a zip-style URL. Errors from opening the jar or
 * reading its manifest name the archive before they are thrown on.
 */
package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import weblogic.utils.collections.FilteringIterator;

/**
 * Delegates (almost) every call to the underlying jarFile.
 *
 */
final class JarFileDelegate implements VirtualJarFile {
    private final JarFile jarFile;
    private static final Logger LOGGER =
            Logger.getLogger("weblogic.utils.Debug");

    public JarFileDelegate(JarFile jarFile) {
        this.jarFile = jarFile;
    }

    public JarFileDelegate(File file) throws IOException {
        try {
            this.jarFile = new JarFile(file);
        } catch (IOException e) {
            // The new exception keeps the original stack trace but appends the file path, so the
            // caller can see which archive failed to open.
            IOException reThrow = new IOException(e.getMessage() + " with : " + file.getPath());
            reThrow.setStackTrace(e.getStackTrace());
            throw reThrow;
        }
    }

    public String getName() {
        return jarFile.getName();
    }

    public void close() throws IOException {
        jarFile.close();
    }

    public Iterator<ZipEntry> entries() {
        // The jar's Enumeration has no way to remove elements, so remove() throws.
        return new Iterator<ZipEntry>() {
            Enumeration<JarEntry> e = jarFile.entries();

            public ZipEntry next() {
                return e.nextElement();
            }

            public boolean hasNext() {
                return e.hasMoreElements();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public Iterator<ZipEntry> getEntries(String uri) {
        if (uri == null) {
            return entries();
        }
        // Jar entry names carry no leading slash, so one is stripped before matching. For example,
        // "/WEB-INF/lib" becomes "WEB-INF/lib" and then matches "WEB-INF/lib/a.jar". The match is
        // a plain prefix test, so "WEB-INF/li" matches the same entries.
        if (uri.startsWith("/")) {
            uri = uri.substring(1);
        }
        final Iterator<ZipEntry> iter = entries();
        final String startStr = uri;
        return new FilteringIterator(iter) {
            public boolean accept(Object o) {
                String name = ((ZipEntry) o).getName();
                return name.startsWith(startStr);
            }
        };
    }

    public URL getResource(String name) {
        ZipEntry ze = getEntry(name);
        if (ze == null) {
            return null;
        }
        // For a jar named "C:\apps\x.jar" and the entry "META-INF/MANIFEST.MF", this builds
        // "C:/apps/x.jar!/META-INF/MANIFEST.MF" under the "zip" protocol. If that protocol is
        // rejected, a jar: URL wrapping a file URL is tried, and null is returned if both fail.
        String zipFileName = jarFile.getName().replace(File.separatorChar,
                '/');
        String zipurl = zipFileName + '!' + '/' + ze.getName();
        try {
            return new URL("zip", "", zipurl);
        } catch (MalformedURLException mue) {
            try {
                // try the file URL form instead
                return new URL("jar", "", new File(zipurl).toURL().toString());
            } catch (MalformedURLException muee) {
                return null;
            }
        }
    }

    public ZipEntry getEntry(String name) {
        return jarFile.getEntry(name);
    }

    public InputStream getInputStream(ZipEntry ze) throws IOException {
        return jarFile.getInputStream(ze);
    }

    public Manifest getManifest() throws IOException {
        try {
            return jarFile.getManifest();
        } catch (IOException ioe) {
            // The failure is logged with the archive name and then rethrown, so callers still see
            // it.
            LOGGER.warning("' " + ioe + " ' occurred while reading " +
                    JarFile.MANIFEST_NAME + " of archived file " + jarFile.getName()
                    + ", please check restrictions and rules that apply "
                    + "to manifest files");
            throw ioe;
        }
    }

    public File[] getRootFiles() {
        // The only root file is the archive itself.
        return new File[]{new File(jarFile.getName())};
    }

    public boolean isDirectory() {
        return false;
    }

    public File getDirectory() {
        return null;
    }

    public JarFile getJarFile() {
        return jarFile;
    }

    /**
     * Appends the jar name to the default representation.
     */
    public String toString() {
        return super.toString() + " - " + getName();
    }
}
