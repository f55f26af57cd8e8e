package weblogic.utils.io.oif;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/** Runs in a JVM of its own: the filter reads its settings once. */
public class WebLogicObjectInputFilterBadSettingTest {

    @Test
    public void callsAfterInitializeThrowWithTheReason() {
        System.setProperty("weblogic.oif.serialFilterMode", "bogus");
        WebLogicObjectInputFilter.initialize();
        try {
            WebLogicObjectInputFilter.getFilterMode();
            fail();
        } catch (FilterInitializationException e) {
            assertTrue(e.getCause() instanceof FilterConfigurationException);
            assertTrue(e.getCause().getMessage().contains("bogus"));
        }
    }
}
