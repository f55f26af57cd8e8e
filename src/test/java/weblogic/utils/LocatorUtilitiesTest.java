/*
 * Checks that LocatorUtilities resolves services from the build's own registrations, where
 * MemoryPressureService has exactly one implementation, MemoryPressureServiceImpl.
 */
package weblogic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import weblogic.utils.cmm.MemoryPressureService;
import weblogic.utils.cmm.Scrubber;
import weblogic.utils.cmm.internal.MemoryPressureServiceImpl;

public class LocatorUtilitiesTest {

    @Test
    public void findsTheServicesOfTheBuild() {
        assertTrue(LocatorUtilities.getService(MemoryPressureService.class) instanceof MemoryPressureServiceImpl);
        assertEquals(1, LocatorUtilities.getAllServices(MemoryPressureService.class).size());
        assertEquals(MemoryPressureServiceImpl.class,
                LocatorUtilities.getServiceImplementationClass(MemoryPressureService.class));

        // Scrubber has no registered implementation, so each of the three lookups answers with
        // null or an empty list instead of throwing.
        assertNull(LocatorUtilities.getService(Scrubber.class));
        assertTrue(LocatorUtilities.getAllServices(Scrubber.class).isEmpty());
        assertNull(LocatorUtilities.getServiceImplementationClass(Scrubber.class));
    }
}
