/*
 * Checks that an unknown serial filter mode makes the filter fail to start, and that the first
 * call and the later ones through isClassAllowed, initialize and getFilterMode each throw a
 * FilterInitializationException whose cause is the configuration error.
 */
package weblogic.utils.io.oif;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Runs in a JVM of its own: the filter reads its settings once. */
public class WebLogicObjectInputFilterBadSettingTest {

    /**
     * Fails if the call returns normally, and requires the cause's message to name the rejected
     * value.
     */
    static void assertThrowsTheReason(Runnable call) {
        try {
            call.run();
            fail();
        } catch (FilterInitializationException e) {
            assertTrue(e.getCause() instanceof FilterConfigurationException);
            assertTrue(e.getCause().getMessage().contains("bogus"));
        }
    }

    @Test
    public void firstAndLaterCallsThrowWithTheReason() {
        System.setProperty("weblogic.oif.serialFilterMode", "bogus");
        assertThrowsTheReason(() -> WebLogicObjectInputFilter.isClassAllowed(Runtime.class));
        assertThrowsTheReason(WebLogicObjectInputFilter::initialize);
        assertThrowsTheReason(WebLogicObjectInputFilter::getFilterMode);
    }
}
