package weblogic.utils.jars;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * A general interface to jar files whether they are compressed,
 * uncompressed, or exist as directories.
 * <p>
 * Note that next() and hasNext() of entries() are 'peak'-ahead, not pre-fetch,
 * implementations.  That is, if you call next() on a a virtual jar, followed by
 * hasNext or next, the returned value of hasNext will be the subsequent entry
 * from the older value from next.  The operation is basically:
 * <pre>
 * // entire list of entries
 * List list = file.entries();
 *
 * // current position in list, initially, the head
 * int current = 0;
 *
 * public boolean hasNext() {
 *   return (current &lt; list.size());
 * }
 *
 * public T next() {
 *   return (T) list.get(current++);
 * }
 * </pre>
 * If the virtual jar implementation is internally representing printouts of the
 * files in a directory, then the actual order might be implementation dependent.
 *
 */
public interface VirtualJarFile {
    /**
     * Get a name for this jar file.
     */
    public String getName();

    /**
     * Close this jar file.
     */
    public void close() throws IOException;

    /**
     * Get an iterator of ZipEntries contained within the virtual container.
     *
     * @return An Iterator of ZipEntry instances
     */
    public Iterator<ZipEntry> entries();

    /**
     * Get the resource URL for the given name or null if it
     * doesn't exist, or the URL is unobtainable
     *
     * @param name The name of the resource
     * @return A URL to the resource location
     */
    public URL getResource(String name);

    /**
     * Get a specific entry.
     *
     * @param name name of the ZipEntry required
     */
    public ZipEntry getEntry(String name);

    /**
     * Get an iterator of entries within a URI-like heirarchy.
     *
     * @param uri the partial uri.  This may include a leading mountpoint, but it is
     *            assumed that all implementations will have to be able to deal with the
     *            case where it does not and if the last segment is a directory it
     *            may be suffixed or not with a '/'.  If a mountpoint is given, it may
     *            be ignored or either it may be just skipped (that is the recursive
     *            mountpoint call would operate like a subset of files mounted into
     *            the currently root path.  The implementer must determine, for the
     *            'mount within a mount' behavior at time of writing in the cp.add
     *            method of the artifact maintainer.
     * @return An Iterator of ZipEntry instances
     */
    public Iterator<ZipEntry> getEntries(String uri)
            throws IOException;

    /**
     * Get the input stream for a particular entry.
     */
    public InputStream getInputStream(ZipEntry ze)
            throws IOException;

    /**
     * Get the source's manifest or null if it does not exist.
     *
     * @return a Manifest that represents the manifest of the source
     */
    public Manifest getManifest()
            throws IOException;

    /**
     * Get all of the rooting files.
     *
     * @return an array of all files directly related to this jar
     */
    public File[] getRootFiles();

    /**
     * Is this virtual jar directory-based?
     *
     * @return true if the jar data is stored in a directory, false otherwise
     */
    public boolean isDirectory();

    /**
     * Get the associated JarFile, or null if it doesn't have a jar
     *
     * @return the jar, or null if none
     */
    public JarFile getJarFile();

    /**
     * Get the directory being used, if any.
     *
     * @return The directory being used, or null if not a directory-based
     *         jar
     */
    public File getDirectory();
}
