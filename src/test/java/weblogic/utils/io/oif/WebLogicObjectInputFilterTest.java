/*
 * Checks the filter after it is set up with ArrayList added to the WebLogic blacklist. Streams are
 * built by writing an object and reading it back through a fresh ObjectInputStream. A stream can
 * be given the WebLogic filter, left to the JVM-wide filter, or have its filter cleared. The
 * class-check calls and the reported mode, scope, blacklists, limits and whitelists are checked
 * against these settings.
 */
package weblogic.utils.io.oif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

import weblogic.utils.io.oif.WebLogicObjectInputFilter.Scope;

/** Runs in a JVM of its own: the filter reads its settings once and installs the JVM-wide filter. */
public class WebLogicObjectInputFilterTest {

    @BeforeClass
    public static void initialize() {
        // The property has to be set before initialize, since that is when the settings are read.
        System.setProperty("weblogic.rmi.blacklist", "java.util.ArrayList");
        WebLogicObjectInputFilter.initialize();
    }

    static ObjectInputStream stream(Object o) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(o);
        out.close();
        // The returned stream has read only the stream header, so the object's class is checked on
        // the caller's readObject.
        return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
    }

    static void assertRejected(ObjectInputStream in) throws Exception {
        try {
            in.readObject();
            fail();
        } catch (InvalidClassException expected) {
        }
    }

    @Test
    public void streamsRejectBlacklistedClasses() throws Exception {
        ObjectInputStream in = stream(new ArrayList<String>());
        // The filter must be set before the first readObject, because the class is checked while
        // the object is read.
        WebLogicObjectInputFilter.setWebLogicFilterForStream(in);
        assertRejected(in);
        in = stream(new HashMap<String, String>());
        WebLogicObjectInputFilter.setWebLogicFilterForStream(in);
        assertEquals(new HashMap<String, String>(), in.readObject());

        assertTrue(WebLogicObjectInputFilter.isFilterAvailable());
        assertFalse(WebLogicObjectInputFilter.isClassAllowed(ArrayList.class));
        // Runtime is rejected even though the property lists only ArrayList.
        assertFalse(WebLogicObjectInputFilter.isClassAllowed(Runtime.class));
        assertTrue(WebLogicObjectInputFilter.isClassAllowed(String.class));
    }

    @Test
    public void clearedStreamReadsWhatTheJvmWideFilterRejects() throws Exception {
        // No per-stream filter is set here, so the JVM-wide filter installed by initialize rejects
        // the list.
        assertRejected(stream(new ArrayList<String>()));
        ObjectInputStream in = stream(new ArrayList<String>());
        // Clearing the stream's filter lets the same class through, which shows the JVM-wide
        // filter no longer applies to this stream.
        WebLogicObjectInputFilter.clearObjectFilterForStream(in);
        assertEquals(new ArrayList<String>(), in.readObject());
    }

    @Test
    public void reportsItsSettings() {
        assertEquals("COMBINE", WebLogicObjectInputFilter.getFilterMode());
        assertEquals("GLOBAL", WebLogicObjectInputFilter.getFilterScope());
        assertTrue(WebLogicObjectInputFilter.isGlobalFilterScope());
        assertTrue(WebLogicObjectInputFilter.getFilterBlacklistClasses(Scope.WEBLOGIC).contains("java.util.ArrayList"));
        // The global scope lists javassist although this test never configures it.
        assertTrue(WebLogicObjectInputFilter.getFilterBlacklistPackages(Scope.GLOBAL).contains("javassist"));
        // The first WebLogic limit is a depth limit of 100, while the global scope has no limits.
        assertEquals("maxdepth=100", WebLogicObjectInputFilter.getFilterLimits(Scope.WEBLOGIC).get(0));
        assertTrue(WebLogicObjectInputFilter.getFilterLimits(Scope.GLOBAL).isEmpty());
        assertTrue(WebLogicObjectInputFilter.getFilterWhitelists(Scope.WEBLOGIC).isEmpty());
    }
}
