/*
 * Pins how WebLogicFilterConfig turns system properties into a serial filter, a global filter, a
 * mode and a scope, or into a legacy blacklist when JRE filtering is off. The config reads the
 * properties in its constructor, so each test sets them through config first, and the After method
 * clears every name in PROPERTIES. The two constructor flags say whether JRE filtering is
 * available and whether a global filter is already set, and both change which settings are
 * accepted. Invalid settings surface as FilterConfigurationException at construction.
 */
package weblogic.utils.io.oif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import weblogic.utils.io.oif.WebLogicFilterConfig.ElementType;
import weblogic.utils.io.oif.WebLogicFilterConfig.FilterMode;
import weblogic.utils.io.oif.WebLogicFilterConfig.FilterScope;

public class WebLogicFilterConfigTest {
    /**
     * Lists every property the tests set; any name left off would leak into later tests.
     */
    static final String[] PROPERTIES = {"weblogic.oif.serialFilter", "weblogic.oif.serialGlobalFilter",
            "weblogic.oif.serialFilterMode", "weblogic.oif.serialFilterScope", "weblogic.rmi.blacklist",
            "weblogic.rmi.disableblacklist", "weblogic.rmi.disabledefaultblacklist"};

    @After
    public void clearProperties() {
        for (String p : PROPERTIES) {
            System.clearProperty(p);
        }
    }

    /** a config made with the given property=value settings */
    static WebLogicFilterConfig config(boolean jreFiltering, boolean globalFilterSet, String... settings) {
        for (String s : settings) {
            // Each setting is split at its first '=', so values can hold '=' themselves, as in
            // "maxbytes=10".
            System.setProperty(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
        }
        return new WebLogicFilterConfig(jreFiltering, globalFilterSet);
    }

    static void assertRefused(boolean jreFiltering, boolean globalFilterSet, String... settings) {
        try {
            config(jreFiltering, globalFilterSet, settings);
            fail();
        } catch (FilterConfigurationException expected) {
        }
    }

    static Set<String> elements(String filter) {
        // Filters are compared as sets of ';'-separated elements, so the tests don't depend on the
        // order of the defaults.
        return new java.util.HashSet<String>(Arrays.asList(filter.split(";")));
    }

    @Test
    public void defaultCombinesTheDefaults() {
        WebLogicFilterConfig c = config(true, false);
        assertEquals(FilterMode.COMBINE, c.getWebLogicSerialFilterMode());
        assertEquals(FilterScope.GLOBAL, c.getWebLogicSerialFilterScope());
        String filter = c.getWebLogicSerialFilter();
        String global = c.getGlobalSerialFilter();
        // The WebLogic filter leads with a maxdepth limit and adds a class rejection that the
        // global filter lacks, while both share default rejections such as !java.lang.Runtime.
        assertTrue(filter.startsWith("maxdepth=100;"));
        assertTrue(filter.contains("!com.tangosol.util.extractor.ReflectionExtractor;"));
        assertFalse(global.contains("ReflectionExtractor") || global.contains("maxdepth"));
        assertTrue(elements(filter).containsAll(Arrays.asList("!java.lang.Runtime", "!javassist.*")));
        assertTrue(elements(global).containsAll(Arrays.asList("!java.lang.Runtime", "!javassist.*")));
        // With JRE filtering on, no legacy blacklist is produced.
        assertNull(c.getLegacyBlacklist());
    }

    @Test
    public void serialFilterPropertiesSetModeAndGlobalFilter() {
        // Mode values match without regard to case, as "Replace" here and "disable" below show.
        WebLogicFilterConfig replace = config(true, false, "weblogic.oif.serialFilterMode=Replace",
                "weblogic.oif.serialFilter=!a.B;maxbytes=10", "weblogic.oif.serialFilterScope=weblogic");
        assertEquals("!a.B;maxbytes=10", replace.getWebLogicSerialFilter());
        // In replace mode the given filter is used unchanged for both the WebLogic and the global
        // filter.
        assertEquals("!a.B;maxbytes=10", replace.getGlobalSerialFilter());
        assertEquals(FilterScope.WEBLOGIC, replace.getWebLogicSerialFilterScope());
        clearProperties();

        WebLogicFilterConfig disable = config(true, false, "weblogic.oif.serialFilterMode=disable");
        assertEquals(FilterMode.DISABLE, disable.getWebLogicSerialFilterMode());
        // Disable mode gives an empty filter string, not null.
        assertEquals("", disable.getWebLogicSerialFilter());
        clearProperties();

        WebLogicFilterConfig global = config(true, false, "weblogic.oif.serialGlobalFilter=!x.Y");
        assertEquals(FilterMode.COMBINE, global.getWebLogicSerialFilterMode());
        // A global filter setting goes in front of the default global elements and only there; the
        // WebLogic filter is untouched and the mode stays COMBINE.
        assertTrue(global.getGlobalSerialFilter().startsWith("!x.Y;!"));
        assertFalse(global.getWebLogicSerialFilter().contains("x.Y"));
    }

    @Test
    public void legacyBlacklistBecomesASerialFilter() {
        // Legacy entries turn into rejections by shape: "com.foo" becomes the package pattern
        // "!com.foo.*" and "com.Foo" the single class "!com.Foo". A '-' entry drops a default such
        // as !java.lang.Runtime.
        WebLogicFilterConfig c = config(true, false, "weblogic.rmi.blacklist=+com.foo,+com.Foo,-java.lang.Runtime");
        assertEquals(FilterMode.COMBINE, c.getWebLogicSerialFilterMode());
        Set<String> filter = elements(c.getWebLogicSerialFilter());
        assertTrue(filter.containsAll(Arrays.asList("!com.foo.*", "!com.Foo", "!java.rmi.server.RemoteObject")));
        assertFalse(filter.contains("!java.lang.Runtime"));
        clearProperties();

        WebLogicFilterConfig noDefaults = config(true, false, "weblogic.rmi.disabledefaultblacklist=true",
                "weblogic.rmi.blacklist=com.foo");
        // With the default blacklist disabled, the mode is REPLACE and only the custom entry
        // remains; an entry without a sign is added.
        assertEquals(FilterMode.REPLACE, noDefaults.getWebLogicSerialFilterMode());
        assertEquals("!com.foo.*", noDefaults.getWebLogicSerialFilter());
        clearProperties();

        WebLogicFilterConfig disabled = config(true, false, "weblogic.rmi.disableblacklist=true",
                "weblogic.rmi.blacklist=com.foo");
        // disableblacklist turns filtering off and narrows the scope to WEBLOGIC even though a
        // blacklist is given.
        assertEquals(FilterMode.DISABLE, disabled.getWebLogicSerialFilterMode());
        assertEquals(FilterScope.WEBLOGIC, disabled.getWebLogicSerialFilterScope());
    }

    @Test
    public void badSettingsAreRefused() {
        // Unknown mode and scope values are refused at construction.
        assertRefused(true, false, "weblogic.oif.serialFilterMode=merge");
        clearProperties();
        assertRefused(true, false, "weblogic.oif.serialFilterScope=jvm");
        clearProperties();
        // Properties are not cleared from here on, so !a.B stays set. With a global filter already
        // present it is refused under the default GLOBAL scope, but accepted once the scope is
        // weblogic.
        assertRefused(true, true, "weblogic.oif.serialFilter=!a.B");
        assertEquals(FilterScope.WEBLOGIC,
                config(true, true, "weblogic.oif.serialFilterScope=weblogic").getWebLogicSerialFilterScope());
        // Without JRE filtering, the still-set oif properties are refused outright.
        assertRefused(false, false, "weblogic.oif.serialFilter=!a.B");
    }

    @Test
    public void legacyBlacklistWithoutJreFiltering() {
        // Without JRE filtering, the defaults come back as bare class and package names with no
        // '!' or '.*', and there is no serial filter.
        Set<String> defaults = config(false, false).getLegacyBlacklist();
        assertTrue(defaults.containsAll(Arrays.asList("java.lang.Runtime", "javassist")));
        assertNull(config(false, false).getWebLogicSerialFilter());

        // Both '+' and unsigned entries are added, and '-' removes a default.
        Set<String> custom = config(false, false, "weblogic.rmi.blacklist=+com.foo,-java.lang.Runtime,bar")
                .getLegacyBlacklist();
        assertTrue(custom.containsAll(Arrays.asList("com.foo", "bar", "javassist")));
        assertFalse(custom.contains("java.lang.Runtime"));
        clearProperties();

        assertEquals(new java.util.HashSet<String>(Arrays.asList("com.foo")),
                config(false, false, "weblogic.rmi.disabledefaultblacklist=true", "weblogic.rmi.blacklist=com.foo")
                        .getLegacyBlacklist());
        // With the defaults disabled, removing the only entry leaves nothing, and an empty
        // blacklist is reported as null.
        assertNull(config(false, false, "weblogic.rmi.disabledefaultblacklist=true", "weblogic.rmi.blacklist=-com.foo")
                .getLegacyBlacklist());
        clearProperties();
        // disableblacklist yields no blacklist at all.
        assertNull(config(false, false, "weblogic.rmi.disableblacklist=true").getLegacyBlacklist());
    }

    @Test
    public void filterElementsAreSortedByShape() {
        WebLogicFilterConfig c = config(true, false, "weblogic.oif.serialFilterMode=replace",
                "weblogic.oif.serialFilter=maxdepth=5;!a.b.*;!a.B;c.D");
        FilterScope w = FilterScope.WEBLOGIC;
        // Elements are sorted by shape. Limits keep their key=value form, package patterns lose
        // '!' and '.*', class rejections lose '!', and a name with no prefix counts as a whitelist
        // entry.
        assertEquals(Arrays.asList("maxdepth=5"), c.getWebLogicSerialFilterElements(ElementType.LIMIT, w));
        assertEquals(Arrays.asList("a.b"), c.getWebLogicSerialFilterElements(ElementType.PACKAGE, w));
        assertEquals(Arrays.asList("a.B"), c.getWebLogicSerialFilterElements(ElementType.CLASS, w));
        assertEquals(Arrays.asList("c.D"), c.getWebLogicSerialFilterElements(ElementType.WHITELIST, w));
    }
}
