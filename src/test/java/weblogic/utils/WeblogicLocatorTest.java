/*
 * Shows that once a ServiceLocator named "weblogic" exists, LocatorUtilities answers from it
 * instead of from the build's default registrations.
 */
package weblogic.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.junit.Test;

import weblogic.utils.cmm.MemoryPressureService;
import weblogic.utils.cmm.Scrubber;

public class WeblogicLocatorTest {

    public static class Scrub implements Scrubber {
        public void scrubADubDub() {
        }
    }

    @Test
    public void answersFromTheLocatorNamedWeblogicOnceCreated() throws Exception {
        // LocatorUtilities is initialised before that locator exists, so the answers below show
        // that the locator is found at lookup time.
        Class.forName(LocatorUtilities.class.getName());
        ServiceLocator weblogic = ServiceLocatorFactory.getInstance().create("weblogic");
        ServiceLocatorUtilities.addClasses(weblogic, Scrub.class);

        assertTrue(LocatorUtilities.getService(Scrubber.class) instanceof Scrub);
        assertEquals(1, LocatorUtilities.getAllServices(Scrubber.class).size());
        assertEquals(Scrub.class, LocatorUtilities.getServiceImplementationClass(Scrubber.class));
        // The new locator holds no MemoryPressureService, and null shows that the default
        // registrations are not used as a fallback.
        assertNull(LocatorUtilities.getService(MemoryPressureService.class));
    }
}
