/*
 * Checks that manifests of the class-path jars can be listed and that service providers named in a
 * META-INF/services file are created. The provider file is made visible by swapping the thread's
 * context class loader for one that also reads a temporary folder.
 */
package weblogic.utils.jars;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.jar.Manifest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManifestManagerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    public interface Greeter {
    }

    public static class Hello implements Greeter {
    }

    @Test
    public void findsTheManifestsOfTheClassPathJars() {
        // The boolean overload yields nothing here, while the no-argument one must find a known
        // jar on the test class path.
        assertFalse(ManifestManager.getManifests(true).hasNext());
        boolean found = false;
        for (Iterator<Manifest> i = ManifestManager.getManifests(); i.hasNext(); ) {
            found |= "org.glassfish.pfl.pfl-basic".equals(i.next().getMainAttributes().getValue("Bundle-SymbolicName"));
        }
        assertTrue(found);
    }

    @Test
    public void createsTheListedProvidersSkippingCommentsAndUnloadableOnes() throws Exception {
        // The file holds a comment line, a blank line, a provider followed by a trailing comment,
        // and a class that cannot be loaded; only Hello should be created.
        JarFileUtilsTest.write(new File(tmp.getRoot(), "META-INF/services/" + Greeter.class.getName()),
                "# providers\n\n" + Hello.class.getName() + "  # the one\nno.such.Provider\n");
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        // The new loader delegates to the old one, so Greeter and Hello stay the same classes, and
        // the old loader is restored in finally.
        thread.setContextClassLoader(new URLClassLoader(new URL[] {tmp.getRoot().toURI().toURL()}, old));
        try {
            ArrayList<Greeter> services = ManifestManager.getServices(Greeter.class);
            assertEquals(1, services.size());
            assertTrue(services.get(0) instanceof Hello);
        } finally {
            thread.setContextClassLoader(old);
        }
    }
}
