/*
 * Checks building jars from a directory tree and extracting them again. A small tree with fixed
 * file and directory times is jarred with a kept, new, given or missing manifest. Each extract
 * overload is then checked for contents and times, along with an exploded directory as source.
 * Extraction must stop on an entry whose path leaves the target, and isJar must tell a real jar
 * from short or text files.
 */
package weblogic.utils.jars;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarFileUtilsTest {
    /**
     * Fixed time set on every file and on the sub directory, so extracted times can be compared
     * exactly.
     */
    static final long TIME = 1500000000000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent directories first, so nested paths such as sub/b.txt can be written in
     * one call.
     */
    static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** a.txt, sub/ and sub/b.txt, with fixed times */
    static File tree(File dir) throws IOException {
        write(new File(dir, "a.txt"), "alpha").setLastModified(TIME);
        write(new File(dir, "sub/b.txt"), "beta").setLastModified(TIME);
        // The directory's time is set after b.txt is written into it, since adding a file changes
        // a directory's modification time.
        new File(dir, "sub").setLastModified(TIME);
        return dir;
    }

    static List<String> names(Iterator<ZipEntry> entries) {
        List<String> names = new ArrayList<String>();
        while (entries.hasNext()) {
            names.add(entries.next().getName());
        }
        return names;
    }

    @Test
    public void jarsADirectoryKeepingItsManifest() throws IOException {
        File dir = tree(tmp.newFolder("dir"));
        // A manifest already in the tree should end up in the jar as it is, not replaced by a new
        // one.
        write(new File(dir, "META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nX-Kept: yes\n\n");
        File jar = new File(tmp.getRoot(), "a.jar");
        JarFileUtils.createJarFileFromDirectory(jar.getPath(), dir);

        JarFile jf = new JarFile(jar);
        try {
            assertEquals("yes", jf.getManifest().getMainAttributes().getValue("X-Kept"));
            List<String> names = names(VirtualJarFactory.createVirtualJar(jf).entries());
            // The manifest name must occur exactly once, so the directory's copy is not added next
            // to a generated one.
            assertEquals(1, java.util.Collections.frequency(names, JarFile.MANIFEST_NAME));
            assertTrue(names.containsAll(java.util.Arrays.asList("META-INF/", "a.txt", "sub/", "sub/b.txt")));
        } finally {
            jf.close();
        }
    }

    @Test
    public void manifestIsNewOrNoneAsTheOverloadSays() throws IOException {
        File dir = tree(tmp.newFolder("dir"));
        File none = new File(tmp.getRoot(), "none.jar");
        // The false argument asks for no manifest at all; the two-argument form makes a new one
        // and the Manifest form writes the one given.
        JarFileUtils.createJarFileFromDirectory(none, dir, false);
        File created = new File(tmp.getRoot(), "new.jar");
        JarFileUtils.createJarFileFromDirectory(created, dir);
        Manifest man = new Manifest();
        man.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        man.getMainAttributes().putValue("X-Given", "1");
        File given = new File(tmp.getRoot(), "given.jar");
        JarFileUtils.createJarFileFromDirectory(given, dir, man);

        assertNull(new JarFile(none).getManifest());
        assertTrue(new JarFile(created).getManifest() != null);
        assertEquals("1", new JarFile(given).getManifest().getMainAttributes().getValue("X-Given"));
    }

    @Test
    public void extractsEveryOverloadWithTimes() throws IOException {
        File jar = new File(tmp.getRoot(), "a.jar");
        JarFileUtils.createJarFileFromDirectory(jar, tree(tmp.newFolder("dir")));

        // One target per extract overload: File, InputStream, JarFile and VirtualJarFile.
        File[] targets = {tmp.newFolder("f"), tmp.newFolder("s"), tmp.newFolder("j"), tmp.newFolder("v")};
        JarFileUtils.extract(jar, targets[0]);
        InputStream in = new FileInputStream(jar);
        JarFileUtils.extract(in, targets[1]);
        in.close();
        JarFileUtils.extract(new JarFile(jar), targets[2]);
        JarFileUtils.extract(VirtualJarFactory.createVirtualJar(jar), targets[3]);
        for (File t : targets) {
            assertEquals("alpha", read(new File(t, "a.txt")));
            assertEquals("beta", read(new File(t, "sub/b.txt")));
            assertEquals(TIME, new File(t, "sub/b.txt").lastModified());
            // The directory's time must survive too, not only the files' times.
            assertEquals(TIME, new File(t, "sub").lastModified());
            // META-INF appears because the jar made from the tree carries a generated manifest.
            assertArrayEquals(new String[] {"META-INF", "a.txt", "sub"}, sorted(t.list()));
        }
    }

    static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }

    @Test
    public void extractsAnExplodedDirectory() throws IOException {
        File out = tmp.newFolder("out");
        JarFileUtils.extract(tree(tmp.newFolder("dir")), out);
        assertEquals("beta", read(new File(out, "sub/b.txt")));
        assertEquals(TIME, new File(out, "sub").lastModified());
    }

    @Test
    public void entryOutsideTheTargetAbortsExtraction() throws IOException {
        File jar = new File(tmp.getRoot(), "evil.jar");
        ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar));
        // The entry name climbs one level out of the target directory.
        zos.putNextEntry(new ZipEntry("../x"));
        zos.write('x');
        zos.close();
        File target = tmp.newFolder("target");
        try {
            JarFileUtils.extract(jar, target);
            fail();
        } catch (IOException expected) {
            // The failure must be a plain IOException, not the path-length one, so the cause is
            // the escaping path.
            assertFalse(expected instanceof JarFileUtils.PathLengthException);
        }
        // Nothing may be written next to the target before the entry is refused.
        assertFalse(new File(tmp.getRoot(), "x").exists());
    }

    @Test
    public void tellsAJar() throws IOException {
        File jar = new File(tmp.getRoot(), "a.jar");
        JarFileUtils.createJarFileFromDirectory(jar, tree(tmp.newFolder("dir")), false);
        assertTrue(JarFileUtils.isJar(jar));
        // A file only three bytes long is not taken for a jar, even when it starts with PK.
        assertFalse(JarFileUtils.isJar(write(new File(tmp.getRoot(), "short"), "PK\3")));
        assertFalse(JarFileUtils.isJar(write(new File(tmp.getRoot(), "text"), "not a jar")));
    }
}
