/*
 * Sets java.version to several values and checks what JreFilterSupport reports for each, which
 * works only because the property is read on each call. The After method restores the real value
 * for later tests.
 */
package weblogic.utils.io.oif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class JreFilterSupportTest {
    private final String version = System.getProperty("java.version");

    @After
    public void restoreVersion() {
        System.setProperty("java.version", version);
    }

    @Test
    public void answersFromJavaVersion() {
        System.setProperty("java.version", "1.8.0_45");
        // Below the supported update of its line, filtering is off, and the lowest supported
        // versions are reported as fixed values.
        assertFalse(JreFilterSupport.isEnabled());
        assertFalse(JreFilterSupport.isGlobalFilterSupported());
        assertTrue(JreFilterSupport.hasKnownSupportedVersion());
        assertEquals("1.8.0_121", JreFilterSupport.getLowestSupportedVersion());
        assertEquals("1.8.0_181", JreFilterSupport.getLowestSupportedVersionForGlobalFilter());

        System.setProperty("java.version", "1.8.0_191");
        assertTrue(JreFilterSupport.isEnabled());
        assertTrue(JreFilterSupport.isGlobalFilterSupported());
        assertEquals("sun.misc.ObjectInputFilter", JreFilterSupport.getFilterClass());
        // Once global filtering is supported, the running version itself is reported as the lowest
        // for the global filter.
        assertEquals("1.8.0_191", JreFilterSupport.getLowestSupportedVersionForGlobalFilter());

        // Update 200 on the 1.6 line counts as enabled but without global filtering, and the
        // global threshold named is on the 1.7 line.
        System.setProperty("java.version", "1.6.0_200");
        assertTrue(JreFilterSupport.isEnabled());
        assertFalse(JreFilterSupport.isGlobalFilterSupported());
        assertEquals("1.7.0_191", JreFilterSupport.getLowestSupportedVersionForGlobalFilter());

        // The "-ea" suffix still parses, and the running string is reported unchanged as the
        // lowest supported version.
        System.setProperty("java.version", "1.8.0_141-ea");
        assertTrue(JreFilterSupport.isEnabled());
        assertEquals("1.8.0_141-ea", JreFilterSupport.getLowestSupportedVersion());

        // A version with no update number counts as fully supported and uses the java.io filter
        // class, but has no known lowest version.
        System.setProperty("java.version", "17.0.15");
        assertTrue(JreFilterSupport.isEnabled());
        assertTrue(JreFilterSupport.isGlobalFilterSupported());
        assertFalse(JreFilterSupport.hasKnownSupportedVersion());
        assertEquals("java.io.ObjectInputFilter", JreFilterSupport.getFilterClass());
    }
}
