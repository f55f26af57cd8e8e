/*
 * Checks that a VirtualJarFile gives the same answers whether it reads a jar or the directory the
 * jar was made from. Both are built from the shared test tree plus a manifest and subway.txt, and
 * readsAsOne runs the same entry, resource and manifest checks on each. Root files, resource URL
 * forms and the size, time and CRC of directory-backed entries are checked separately.
 */
package weblogic.utils.jars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VirtualJarFileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads the whole entry as UTF-8 and always closes the stream.
     */
    static String read(VirtualJarFile vj, ZipEntry ze) throws IOException {
        InputStream in = vj.getInputStream(ze);
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    static List<String> sorted(List<String> names) {
        Collections.sort(names);
        return names;
    }

    File dir() throws IOException {
        File dir = JarFileUtilsTest.tree(tmp.newFolder("dir"));
        JarFileUtilsTest.write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nX-Kept: yes\n\n");
        // subway.txt shares the prefix sub, so the lookup of /sub also returns it, showing that
        // entries are matched by name prefix.
        JarFileUtilsTest.write(new File(dir, "subway.txt"), "gamma");
        return dir;
    }

    /** the same reads on a jar and on the directory it was made from */
    void readsAsOne(VirtualJarFile vj) throws IOException {
        assertEquals(Arrays.asList("META-INF/", "META-INF/MANIFEST.MF", "a.txt", "sub/", "sub/b.txt", "subway.txt"),
                sorted(JarFileUtilsTest.names(vj.entries())));
        // The leading slash is dropped before matching, so /sub finds sub/, sub/b.txt and
        // subway.txt.
        assertEquals(Arrays.asList("sub/", "sub/b.txt", "subway.txt"), sorted(JarFileUtilsTest.names(vj.getEntries("/sub"))));
        // A null prefix returns all six entries.
        assertEquals(6, JarFileUtilsTest.names(vj.getEntries(null)).size());
        assertEquals("beta", read(vj, vj.getEntry("sub/b.txt")));
        assertNull(vj.getEntry("missing"));
        assertNull(vj.getResource("missing"));
        assertEquals("yes", vj.getManifest().getMainAttributes().getValue("X-Kept"));
    }

    @Test
    public void readsAJarAndADirectoryAsOne() throws IOException {
        File dir = dir();
        File jar = new File(tmp.getRoot(), "a.jar");
        JarFileUtils.createJarFileFromDirectory(jar, dir);

        VirtualJarFile vj = VirtualJarFactory.createVirtualJar(jar);
        readsAsOne(vj);
        assertFalse(vj.isDirectory());
        assertArrayEquals(new File[] {jar}, vj.getRootFiles());
        // A jar resource is a jar: URL with the file URI, then !/ and the entry name.
        assertEquals("jar:" + jar.toURI() + "!/a.txt", vj.getResource("a.txt").toString());
        vj.close();

        VirtualJarFile exploded = VirtualJarFactory.createVirtualJar(dir);
        readsAsOne(exploded);
        assertTrue(exploded.isDirectory());
        assertEquals(dir, exploded.getDirectory());
        assertArrayEquals(new File[] {dir}, exploded.getRootFiles());
        // A directory resource is the plain file URL of the file on disk.
        assertEquals(new File(dir, "a.txt").toURI().toURL(), exploded.getResource("a.txt"));
    }

    @Test
    public void directoryEntriesReportSizeTimeAndCrc() throws IOException {
        VirtualJarFile exploded = VirtualJarFactory.createVirtualJar(dir());
        ZipEntry b = exploded.getEntry("sub/b.txt");
        CRC32 crc = new CRC32();
        crc.update("beta".getBytes("UTF-8"));
        // Four is the byte length of beta in UTF-8.
        assertEquals(4, b.getSize());
        assertEquals(JarFileUtilsTest.TIME, b.getTime());
        // The CRC must equal one computed over the file's bytes, as a jar entry would report.
        assertEquals(crc.getValue(), b.getCrc());
        // Asking for sub without a slash still finds the directory, and its name comes back with
        // the slash added.
        ZipEntry sub = exploded.getEntry("sub");
        assertTrue(sub.isDirectory());
        assertEquals("sub/", sub.getName());
    }
}
