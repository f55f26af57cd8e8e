/*
 * Checks the zip: URL protocol that a VirtualJarFile hands out for jar entries. A jar holding
 * x/y.txt with a fixed time is built per test. Opening such a URL must report the entry's length,
 * time and type and return its bytes. With no entry part it returns the whole archive. A missing
 * entry or archive must raise FileNotFoundException without leaving the archive open, and a plus
 * sign in the file name must be kept as it is.
 */
package weblogic.utils.zip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.management.UnixOperatingSystemMXBean;

import weblogic.utils.jars.JarFileUtils;
import weblogic.utils.jars.VirtualJarFactory;
import weblogic.utils.jars.VirtualJarFile;

public class ZipURLConnectionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void registerHandler() {
        // read by the JDK when the zip protocol is first asked for
        System.setProperty("java.protocol.handler.pkgs", "weblogic.utils");
    }

    /**
     * Builds a jar whose only file is x/y.txt holding hello, so each test gets its own archive
     * under the given name.
     */
    File jar(String name) throws IOException {
        File dir = tmp.newFolder();
        File f = new File(dir, "x/y.txt");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), "hello".getBytes("UTF-8"));
        f.setLastModified(1500000000000L);
        File jar = new File(tmp.getRoot(), name);
        JarFileUtils.createJarFileFromDirectory(jar, dir);
        return jar;
    }

    static String read(URL url) throws IOException {
        InputStream in = url.openStream();
        try {
            return new String(in.readAllBytes(), "UTF-8");
        } finally {
            in.close();
        }
    }

    static void assertNotFound(URL url) throws IOException {
        try {
            url.openStream();
            fail(url.toString());
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void opensTheEntryOfAZipUrl() throws IOException {
        File jar = jar("a.jar");
        VirtualJarFile vj = VirtualJarFactory.createVirtualJar(jar);
        URL url = vj.getResource("x/y.txt");
        // The URL must still open after the VirtualJarFile that made it is closed.
        vj.close();
        assertEquals("zip:" + jar.getPath() + "!/x/y.txt", url.toString());

        URLConnection c = url.openConnection();
        // Five is the byte length of hello.
        assertEquals(5, c.getContentLengthLong());
        assertEquals(1500000000000L, c.getLastModified());
        assertEquals("text/plain", c.getContentType());
        assertEquals("hello", read(url));

        // Without !/ and an entry name, the stream gives back the archive file byte for byte.
        try (InputStream in = new URL("zip:" + jar.getPath()).openStream()) {
            assertArrayEquals(Files.readAllBytes(jar.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void missingEntryOrArchiveNameIsNotFound() throws IOException {
        File jar = jar("a.jar");
        assertNotFound(new URL("zip:" + jar.getPath() + "!/x/missing.txt"));
        File zip = new File(tmp.getRoot(), "a.zip");
        // Once renamed to a .zip name, the archive is not found when opened without an entry,
        // unlike the whole-jar read above.
        jar.renameTo(zip);
        assertNotFound(new URL("zip:" + zip.getPath()));
    }

    @Test
    public void notFoundClosesTheArchive() throws IOException {
        File jar = jar("a.jar");
        // The first read opens and caches what the protocol needs, so the descriptor count taken
        // next is a steady baseline.
        assertEquals("hello", read(new URL("zip:" + jar.getPath() + "!/x/y.txt")));
        // This cast needs a Unix-like JVM, since the open descriptor count comes from that bean.
        UnixOperatingSystemMXBean os = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long open = os.getOpenFileDescriptorCount();
        assertNotFound(new URL("zip:" + jar.getPath() + "!/x/missing.txt"));
        // An equal count shows that the archive opened for the missing entry was closed again.
        assertEquals(open, os.getOpenFileDescriptorCount());
    }

    @Test
    public void plusInThePathIsKept() throws IOException {
        // The plus in the file name must not be read as an encoded space when the path is opened.
        File jar = jar("a+b.jar");
        assertEquals("hello", read(new URL("zip:" + jar.getPath() + "!/x/y.txt")));
    }
}
