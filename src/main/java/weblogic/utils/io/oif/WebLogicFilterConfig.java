package weblogic.utils.io.oif;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * WebLogicFilterConfig exists to parse and assemble the WebLogic configuration of the serial filter.
 */
final class WebLogicFilterConfig {

    private static final String SERIAL_FILTER_PROPERTY = "weblogic.oif.serialFilter";
    private static final String SERIAL_GLOBAL_FILTER_PROPERTY = "weblogic.oif.serialGlobalFilter";

    private static final String SERIAL_FILTER_MODE_PROPERTY = "weblogic.oif.serialFilterMode";
    private static final String SERIAL_FILTER_MODE_COMBINE = "combine";
    private static final String SERIAL_FILTER_MODE_REPLACE = "replace";
    private static final String SERIAL_FILTER_MODE_DISABLE = "disable";

    private static final String SERIAL_FILTER_SCOPE_PROPERTY = "weblogic.oif.serialFilterScope";
    private static final String SERIAL_FILTER_SCOPE_GLOBAL = "global";
    private static final String SERIAL_FILTER_SCOPE_WEBLOGIC = "weblogic";

    private static final String SERIAL_FILTER_LOGGING_PROPERTY = "weblogic.oif.serialFilterLogging";

    private static final String BLACKLIST_PROPERTY = "weblogic.rmi.blacklist";

    private static final String DISABLE_BLACKLIST_PROPERTY = "weblogic.rmi.disableblacklist";

    private static final String DISABLE_DEFAULT_BLACKLIST_PROPERTY = "weblogic.rmi.disabledefaultblacklist";

    enum FilterMode {COMBINE, REPLACE, DISABLE}
    enum FilterScope {GLOBAL, WEBLOGIC}

    enum ElementType {LIMIT, PACKAGE, CLASS, WHITELIST}

    //======================================================================================
    // Default limits added to the serialFilter in COMBINE mode.
    //======================================================================================
    private static final String[] DEFAULT_LIMITS = {"maxdepth=100"};


    //======================================================================================
    // Default blacklist added to the serialFilter in COMBINE mode, and used as the default
    // legacy blacklist when JRE filtering is not available.
    //
    // The default blacklist consists of 3 components:
    //   1. WLS-only classes - added to the WebLogic serial filter but not the global filter.
    //   2. Classes added to both the WebLogic and the global filter.
    //   3. Packages added to both the WebLogic and the global filter.
    //======================================================================================
    private static final String[] DEFAULT_BLACKLIST_PACKAGES = { "org.apache.commons.collections.functors",
                                                                 "com.sun.org.apache.xalan.internal.xsltc.trax",
                                                                 "javassist",
                                                                 "java.rmi.activation",
                                                                 "sun.rmi.server",
                                                                 "org.jboss.interceptor.builder",
                                                                 "org.jboss.interceptor.reader",
                                                                 "org.jboss.interceptor.proxy",
                                                                 "org.jboss.interceptor.spi.metadata",
                                                                 "org.jboss.interceptor.spi.model",
                                                                 "com.bea.core.repackaged.springframework.aop.aspectj",
                                                                 "com.bea.core.repackaged.springframework.aop.aspectj.annotation",
                                                                 "com.bea.core.repackaged.springframework.aop.aspectj.autoproxy",
                                                                 "com.bea.core.repackaged.springframework.beans.factory.support",
                                                                 "org.python.core" };

    private static final String[] DEFAULT_BLACKLIST_CLASSES = { "org.codehaus.groovy.runtime.ConvertedClosure",
                                                                "org.codehaus.groovy.runtime.ConversionHandler",
                                                                "org.codehaus.groovy.runtime.MethodClosure",
                                                                "org.springframework.transaction.support.AbstractPlatformTransactionManager",
                                                                "java.rmi.server.UnicastRemoteObject",
                                                                "java.rmi.server.RemoteObjectInvocationHandler",
                                                                "com.bea.core.repackaged.springframework.transaction.support.AbstractPlatformTransactionManager",
                                                                "java.rmi.server.RemoteObject",
                                                                "com.tangosol.coherence.rest.util.extractor.MvelExtractor",
                                                                "java.lang.Runtime"};


    private static final String[] DEFAULT_WLS_ONLY_BLACKLIST_CLASSES = {"com.tangosol.util.extractor.ReflectionExtractor"};


    //======================================================================================
    // Instance variables
    //======================================================================================
    private boolean isJreFilteringAvailable          = false;
    /**
     * Supplied by the caller; when true, processWebLogicSerialFilterProperties rejects GLOBAL
     * scope with a FilterConfigurationException.
     */
    private boolean isJreGlobalFilterConfigured      = false;
    private String  serialFilter                     = null;
    private String  globalSerialFilter               = null;
    private FilterMode filterMode                    = null;
    private FilterScope filterScope                  = null;
    private boolean filterLoggingEnabled             = false;
    /**
     * Stays null unless JRE filtering is unavailable and the legacy path builds a non-empty set;
     * callers must treat null as "nothing blacklisted".
     */
    private Set<String> BLACKLIST                    = null;


    //======================================================================================
    // Constructors
    //======================================================================================
    @SuppressWarnings("unused")
    private WebLogicFilterConfig() {
    }

    /**
     * Configuration is read from system properties once, here; later changes to those properties
     * are not seen by this instance.
     */
    WebLogicFilterConfig(boolean isJreFilteringAvailable, boolean isJreGlobalFilterConfigured) {
        this.isJreFilteringAvailable     = isJreFilteringAvailable;
        this.isJreGlobalFilterConfigured = isJreGlobalFilterConfigured;

        //------------------------------------------------------------------------------------------------------------
        // Process filter configuration
        //------------------------------------------------------------------------------------------------------------
        // When there is an explicit WLS serial filter configuration, all legacy blacklist properties are ignored.
        // So we check serial filter properties first, then legacy blacklist properties.  And lastly, if there
        // is no explicit legacy or serial filter configuration, then the defaults are processed.
        //------------------------------------------------------------------------------------------------------------
        if (!processWebLogicSerialFilterProperties()) {
            // Legacy properties are consulted only when no weblogic.oif.* filter property is set,
            // so any of those four properties silences the legacy ones entirely.
            if (!processLegacyBlacklistProperties()) {
                // Reached only when neither serial filter nor legacy properties are present.
                processDefaultConfiguration();
            }
        }

        //------------------------------------------------------------------------------------------------------------
        // Process other properties
        //------------------------------------------------------------------------------------------------------------
        filterLoggingEnabled = Boolean.getBoolean(SERIAL_FILTER_LOGGING_PROPERTY);
    }


    //======================================================================================
    // Accessors
    //======================================================================================
    String getWebLogicSerialFilter() {
        return serialFilter;
    }

    String getGlobalSerialFilter() {
        return globalSerialFilter;
    }

    FilterMode getWebLogicSerialFilterMode() {
        return filterMode;
    }

    FilterScope getWebLogicSerialFilterScope() {
        return filterScope;
    }

    Set<String> getLegacyBlacklist() {
        return BLACKLIST;
    }

    boolean isWebLogicSerialFilterLogEnabled() {
        return filterLoggingEnabled;
    }

    ArrayList<String> getWebLogicSerialFilterElements(ElementType type, FilterScope scope) {
        // Any scope other than WEBLOGIC, including null, reads the global filter string.
        String filter = (scope == FilterScope.WEBLOGIC ? serialFilter : globalSerialFilter);
        if (filter == null) {
            // Null means no filter was constructed; callers get an empty list rather than null.
            return new ArrayList<String>();
        }
        else {
            ArrayList<String> limits = new ArrayList<String>();
            ArrayList<String> packages = new ArrayList<String>();
            ArrayList<String> classes = new ArrayList<String>();
            ArrayList<String> whitelists = new ArrayList<String>();
            // Elements are classified by shape, not parsed: "maxdepth=100;!a.b.*;!a.B;c.D" yields
            // limit "maxdepth=100", package "a.b", class "a.B" and whitelist "c.D". A DISABLE
            // filter of "" splits into one empty element, which lands in the whitelist list.
            String[] elements = filter.split(";");
            for (int i = 0; i < elements.length; i++) {
                String element = elements[i];
                // Any element containing "=" counts as a limit, checked first so a "!x=y" element
                // is never treated as a class.
                if (element.contains("=")) {
                   limits.add(element);
                }
                else if (element.startsWith("!") && element.endsWith(".*")) {
                    // Strips the leading "!" and trailing ".*", so "!javassist.*" becomes
                    // "javassist".
                    packages.add(element.substring(1, element.length() - 2));
                }
                else if (element.startsWith("!")) {
                    classes.add(element.substring(1));
                }
                else {
                    whitelists.add(element);
                }
            }

            if (type.equals(ElementType.LIMIT)) {
                return limits;
            }
            else if (type.equals(ElementType.PACKAGE)) {
                return packages;
            }
            else if (type.equals(ElementType.CLASS)) {
                return classes;
            }
            else if (type.equals(ElementType.WHITELIST)) {
                return whitelists;
            }
            else {
                return new ArrayList<String>();
            }
        }
    }


    //======================================================================================
    // Private methods - constructing the serial filter
    //======================================================================================

    /**
     * Processes both JRE global and WebLogic serial filter configuration properties and sets internal state
     * such that the WebLogic filter can be constructed and optionally installed as the global JRE filter.
     * Validity of specified configuration is checked including error checking and reporting.  If no filter
     * configuration properties are set, then they are not processed and this function returns false.
     */
    private boolean processWebLogicSerialFilterProperties()
    {
        //------------------------------------------------------------------------------------------------------------
        // Test if any filter configuration property is specified, and if not, then return early
        //------------------------------------------------------------------------------------------------------------
        if (!isSerialFilterConfigured()) {
            // Returning false lets the constructor fall through to the legacy and default paths.
            return false;
        }

        //------------------------------------------------------------------------------------------------------------
        // A serial filter configuration requires the JRE filtering API
        //------------------------------------------------------------------------------------------------------------
        if (!isJreFilteringAvailable) {
            // Explicit serial filter properties are an error without the JRE API, rather than
            // silently falling back to the legacy blacklist.
            throw new FilterConfigurationException("JRE serial filtering configured but not available");
        }

        //------------------------------------------------------------------------------------------------------------
        // Lookup WebLogic initialization filter properties with defaults
        //------------------------------------------------------------------------------------------------------------
        String filter = System.getProperty(SERIAL_FILTER_PROPERTY);
        String globalFilter = System.getProperty(SERIAL_GLOBAL_FILTER_PROPERTY);
        // Defaults apply per property: setting only the scope still gives COMBINE mode, and
        // setting only the mode still gives GLOBAL scope.
        FilterMode mode = getFilterMode(SERIAL_FILTER_MODE_PROPERTY, SERIAL_FILTER_MODE_COMBINE);
        FilterScope scope = getFilterScope(SERIAL_FILTER_SCOPE_PROPERTY, SERIAL_FILTER_SCOPE_GLOBAL);

        //------------------------------------------------------------------------------------------------------------
        // Global scope cannot be used when a JRE process-wide filter is already configured
        //------------------------------------------------------------------------------------------------------------
        if (isJreGlobalFilterConfigured && scope == FilterScope.GLOBAL) {
            // Checked after both properties are resolved, so an invalid mode or scope value is
            // reported before this conflict.
            throw new FilterConfigurationException("JRE process-wide serial filter already configured");
        }

        //------------------------------------------------------------------------------------------------------------
        // Construct the serialFilter from the properties and set it
        //------------------------------------------------------------------------------------------------------------
        constructSerialFilter(filter, globalFilter, mode, scope, null);

        //------------------------------------------------------------------------------------------------------------
        // Return true to indicate that this function attempted processing configuration properties
        //------------------------------------------------------------------------------------------------------------
        return true;
    }

    /**
     * Processes legacy blacklist configuration properties and sets internal state such that the WebLogic filter
     * is enabled.  When JRE filtering is available, a serial filter is constructed with the legacy properties
     * combined with the default settings. Otherwise a legacy blacklist is constructed to mimic previous WebLogic
     * behavior.  Returns true if legacy blacklist configuration properties have been set.
     */
    private boolean processLegacyBlacklistProperties()
    {
        boolean isBlacklistDisabled            = Boolean.getBoolean(DISABLE_BLACKLIST_PROPERTY);
        boolean isDefaultBlacklistDisabled     = Boolean.getBoolean(DISABLE_DEFAULT_BLACKLIST_PROPERTY);
        String blacklist                       = System.getProperty(BLACKLIST_PROPERTY);

        // Test if any of the above properties have been set
        if (blacklist != null || isBlacklistDisabled || isDefaultBlacklistDisabled) {
            // If JRE filtering is enabled, then these properties must be converted into a serial filter
            if (isJreFilteringAvailable) {
                // If blacklist is disabled, go ahead and build configuration
                if (isBlacklistDisabled) {
                    // Disabling the blacklist wins over any blacklist or disabledefaultblacklist
                    // value also set.
                    constructSerialFilter(null, null, FilterMode.DISABLE, FilterScope.WEBLOGIC, null);
                }
                else {
                    // If the default blacklist is disable, use REPLACE mode, else use COMBINE.
                    StringBuilder builder = new StringBuilder();
                    // Collects "-" entries; they only subtract from the defaults in COMBINE mode
                    // and are ignored in REPLACE mode.
                    Set<String> deletions = new HashSet<String>(32);
                    FilterMode mode = (isDefaultBlacklistDisabled ? FilterMode.REPLACE : FilterMode.COMBINE);

                    // Process legacy blacklist and then build configuration - the
                    // global filter scope is only used when the JRE supports a
                    // global filter.
                    convertLegacyBlacklistToSerialFilter(blacklist, builder, deletions);
                    // A blacklist containing only "-" entries yields an empty filter string, which
                    // COMBINE mode skips when appending.
                    constructSerialFilter(builder.toString(), null, mode, getDefaultFilterScope(), deletions);
                }
            }

            // If JRE filtering is not enabled, then just set up a legacy blacklist and return
            else {
                // The raw property values are passed through; parsing happens in
                // constructLegacyBlacklist.
                constructLegacyBlacklist(blacklist, isBlacklistDisabled, isDefaultBlacklistDisabled);
            }

            // True whenever any legacy property is set, even if the resulting blacklist ends up
            // null.
            return true;
        }

        // If no legacy blacklist settings where found, return false
        return false;
    }

    /**
     * Processes default configuration settings and sets internal state such that a serial filter is constructed
     * when JRE filtering is enabled and a legacy blacklist is constructed when it is not.
     */
    private void processDefaultConfiguration()
    {
        // Process with defaults
        if (isJreFilteringAvailable) {
            // With no configuration, the defaults are combined into a filter whose scope depends
            // on whether the JRE supports a global filter.
            constructSerialFilter(null, null, FilterMode.COMBINE, getDefaultFilterScope(), null);
        }
        else {
            constructLegacyBlacklist(null, false, false);
        }
    }

    /**
     * Construct a serial filter with the specified configuration which include a WebLogic initialization filter,
     * an optional global filter, a combination mode, a filter scope, and a set of configured legacy blacklist
     * elements to ignore (or null).
     *
     * The serial filter is constructed from the provided filter elements, plus the default filter settings
     * (if the combination mode is not REPLACE or DISABLE), subtracting a set of deletions from the defaults
     * specified with the "-" symbol in the legacy properties.
     *
     * @param filterSetting The WebLogic initialization filter.
     * @param globalFilterSetting The global filter setting (could be null).
     * @param mode The combination mode of the global and WebLogic filter settings.
     * @param scope The scope controlling whether this serial filter is installed at the WebLogic or Global scope.
     * @param legacyBlacklistDeletions The elements of the legacy blacklist that were prefixed with "-".
     */
    private void constructSerialFilter(String filterSetting, String globalFilterSetting, FilterMode mode, FilterScope scope,
                                       Set<String> legacyBlacklistDeletions) {

        // Set up initialization elements for each WLS initialization property
        String filter =  (filterSetting == null) ? "" : filterSetting;
        // Without an explicit global filter, the WebLogic filter elements are reused for the
        // global filter.
        String globalFilter = (globalFilterSetting == null) ? filter : globalFilterSetting;

        // Combine the serial filter elements and element modes based on the combination mode
        if (mode == FilterMode.DISABLE) {
            // Empty strings rather than null, so getWebLogicSerialFilterElements still splits
            // them.
            serialFilter = "";
            globalSerialFilter = "";
        }

        // If REPLACE mode, then initialization filters are simply used as-is.  If the global
        // filter is not supplied, then the same WebLogic initialization filter is used.
        else if (mode == FilterMode.REPLACE) {
            serialFilter = filter;
            globalSerialFilter = globalFilter;
        }

        // If COMBINE mode, then defaults are compiled and added to the resulting serial filter
        else {
            // The WebLogic builder always gets at least the default limits, so its last character
            // is never read from an empty builder.
            StringBuilder builder = new StringBuilder();
            // The global builder receives no default limits and no WLS-only classes.
            StringBuilder globalBuilder = new StringBuilder(); // Separate global filter builder

            // Add the default limits to the WebLogic serial filter
            for (String limit : DEFAULT_LIMITS) {
                builder.append(limit + ";");
            }

            // Add the filter elements supplied in the properties
            if (filter != null && !filter.isEmpty()) {
                builder.append(filter + ";");
            }

            // Add the global filter elements for the global filter
            if (globalFilter != null && !globalFilter.isEmpty()) {
                globalBuilder.append(globalFilter + ";");
            }

            // Add the WLS-only default classes to the serial filter but not the global filter
            for (String classname : DEFAULT_WLS_ONLY_BLACKLIST_CLASSES) {
                // Deletions match exact names; "-com.foo" removes only a default entry spelled
                // exactly "com.foo".
                if (legacyBlacklistDeletions == null || !legacyBlacklistDeletions.contains(classname)) {
                    builder.append("!" + classname + ";");
                }
            }

            // Add the default classes to the serial filter and global filter
            for (String classname : DEFAULT_BLACKLIST_CLASSES) {
                if (legacyBlacklistDeletions == null || !legacyBlacklistDeletions.contains(classname)) {
                    builder.append("!" + classname + ";");
                    globalBuilder.append("!" + classname + ";");
                }
            }

            // Add the default packages to the serial filter and global filter
            for (String pkgname : DEFAULT_BLACKLIST_PACKAGES) {
                if (legacyBlacklistDeletions == null || !legacyBlacklistDeletions.contains(pkgname)) {
                    // Packages get a ".*" suffix so the filter matches classes in that package but
                    // not in subpackages.
                    builder.append("!" + pkgname + ".*;");
                    globalBuilder.append("!" + pkgname + ".*;");
                }
            }

            // Remove trailing semi-colons if they exists
            if (builder.charAt(builder.length() - 1) == ';') {
                builder.deleteCharAt(builder.length() - 1);
            }
            // The global builder is empty if every default is deleted and no global filter is given.
            if (globalBuilder.length() > 0 && globalBuilder.charAt(globalBuilder.length() - 1) == ';') {
                globalBuilder.deleteCharAt(globalBuilder.length() - 1);
            }

            // Finally set up the initialization elements
            serialFilter = builder.toString();
            globalSerialFilter = globalBuilder.toString();
        }

        // Always set the mode and scope (regardless of whether the filter is set up prior)
        filterMode = mode;
        filterScope = scope;
    }

    /**
     * Sets the legacy blacklist to the specified custom configuration combined with a default legacy blacklist.
     * No blacklist is used if the blacklist is disabled.  If the default blacklist is disabled then only the
     * specified custom configuration is used.  An empty result leaves the blacklist null.
     *
     * @param customBlacklist The custom blacklist configuration
     * @param isBlacklistDisabled The flag that signals whether or not the blacklist is disabled
     * @param isDefaultBlacklistDisabled The flag that signals whether or not to use a default blacklist
     */
    private void constructLegacyBlacklist(String customBlacklist, boolean isBlacklistDisabled, boolean isDefaultBlacklistDisabled) {

        Set<String> blacklist = null;

        // If blacklist isn't disabled, then always create it with the specified size and use it
        if (!isBlacklistDisabled) {
            // The initial capacity only sizes the set; it places no limit on the number of
            // entries.
            blacklist = new HashSet<String>(32);

            // If the default blacklist is disabled, then only the custom entries are used
            if (!isDefaultBlacklistDisabled) {

                // Populate the blacklist with all the default class and package entries
                for (String classname : DEFAULT_WLS_ONLY_BLACKLIST_CLASSES) {
                    blacklist.add(classname);
                }
                for (String classname : DEFAULT_BLACKLIST_CLASSES) {
                    blacklist.add(classname);
                }
                for (String pkgname : DEFAULT_BLACKLIST_PACKAGES) {
                    blacklist.add(pkgname);
                }
            }

            // Process the custom blacklist string, if it was set - parsing it by comma
            // delimiters and processing +,- entries.
            if (customBlacklist != null) {
                // StringTokenizer skips empty tokens, so ",,foo," yields only "foo". Tokens are
                // not trimmed, so " foo" is stored with its space.
                StringTokenizer st = new StringTokenizer(customBlacklist, ",");
                while (st.hasMoreTokens()) {
                    String token = st.nextToken();

                    if (token.startsWith("+")) {
                        blacklist.add(token.substring(1));
                    }
                    else if (token.startsWith("-")) {
                        // Removal applies in order, so "-x,+x" ends with x present and "+x,-x"
                        // ends with it absent.
                        blacklist.remove(token.substring(1));
                    }
                    else {
                        // Entries without a prefix are added the same way as "+" entries.
                        blacklist.add(token);
                    }
                }
            }

            // An empty set is stored as null, which isBlacklistedLegacy treats as no blacklist.
            if (blacklist.isEmpty()) {
                blacklist = null;
            }
        }

        BLACKLIST = blacklist;
    }

    /**
     * Convert a legacy blacklist setting into a serial filter representation. For example, "+foo,-bar,baz" gets
     * translated into outFilter containing "!foo.*;!baz.*" and outDeletions containing "bar".
     *
     * @param inBlacklist The legacy blacklist setting passed as WLS initialzation properties
     * @param outFilter The serial filter representation of the "+" and implied elements of the inBlacklist
     * @param outDeletions The set of strings that get subtracted from the legacy default blacklist portion
     */
    private static void convertLegacyBlacklistToSerialFilter(String inBlacklist,
                                                             StringBuilder outFilter,
                                                             Set<String> outDeletions) {
        // A null blacklist is allowed and leaves both outputs untouched; this check runs before
        // the null-parameter check.
        if (inBlacklist == null) {
            return;
        }
        else if (outFilter == null || outDeletions == null) {
            throw new IllegalArgumentException("Unexpected null parameter");
        }

        // Process the custom blacklist string - parsing it by comma
        // delimiters and processing +,- entries.
        else {
            StringTokenizer st = new StringTokenizer(inBlacklist, ",");
            while (st.hasMoreTokens()) {
                String token = st.nextToken();

                if (token.startsWith("+")) {
                    // Lower-case names become package wildcards and mixed-case names stay as
                    // classes: "+com.foo" gives "!com.foo.*" and "+com.Foo" gives "!com.Foo".
                    outFilter.append("!" + getFilterExpressionForName(token.substring(1)) + ";");
                }
                else if (token.startsWith("-")) {
                    // Deletions are stored without translation, so they must match the default
                    // entries exactly.
                    outDeletions.add(token.substring(1));
                }
                else {
                    outFilter.append("!" + getFilterExpressionForName(token) + ";");
                }
            }

            // The length check avoids charAt(-1) when only "-" entries were given.
            if (outFilter.length() > 0 && outFilter.charAt(outFilter.length() - 1) == ';') {
                outFilter.deleteCharAt(outFilter.length() - 1);
            }
        }
    }


    //======================================================================================
    // Private methods
    //======================================================================================

    /**
     * Returns true if any filter property is configured or false otherwise.
     */
    private static boolean isSerialFilterConfigured() {
        // A property set to an empty string still counts as configured.
        return System.getProperty(SERIAL_FILTER_PROPERTY) != null ||
               System.getProperty(SERIAL_GLOBAL_FILTER_PROPERTY) != null ||
               System.getProperty(SERIAL_FILTER_MODE_PROPERTY) != null ||
               System.getProperty(SERIAL_FILTER_SCOPE_PROPERTY) != null;
    }

    /**
     * Resolves the filter mode property setting to one of the defined/supported set.  May throw an exception
     * if conversion cannot be made.
     *
     * @param propName The name of the mode filter property that holds the FilterMode string.
     * @param defaultMode The default mode if the property value is not specified.
     * @return The resolved FilterMode enum constant.
     */
    private static FilterMode getFilterMode(String propName, String defaultMode) {
        // The match ignores case, so "Replace" is accepted; any other value, including an empty
        // string, throws.
        String propValue = System.getProperty(propName, defaultMode);
        if (propValue.equalsIgnoreCase(SERIAL_FILTER_MODE_COMBINE)) {
            return FilterMode.COMBINE;
        }
        else if (propValue.equalsIgnoreCase(SERIAL_FILTER_MODE_REPLACE)) {
            return FilterMode.REPLACE;
        }
        else if (propValue.equalsIgnoreCase(SERIAL_FILTER_MODE_DISABLE)) {
            return FilterMode.DISABLE;
        }
        throw new FilterConfigurationException("Invalid " + propName + " setting: '" + propValue + "'");
    }

    /**
     * Resolves the filter scope property setting to one of the defined/supported set.  May throw an exception
     * if conversion cannot be made.
     *
     * @param propName The name of the scope filter property that holds the the FilterScope string.
     * @param defaultScope The default scope if the property value is not specified.
     * @return The resolved FilterScope enum constant.
     */
    private static FilterScope getFilterScope(String propName, String defaultScope) {
        // Matching ignores case, and unknown values throw instead of falling back to the default.
        String propValue = System.getProperty(propName, defaultScope);
        if (propValue.equalsIgnoreCase(SERIAL_FILTER_SCOPE_GLOBAL)) {
            return FilterScope.GLOBAL;
        }
        else if (propValue.equalsIgnoreCase(SERIAL_FILTER_SCOPE_WEBLOGIC)) {
            return FilterScope.WEBLOGIC;
        }
        throw new FilterConfigurationException("Invalid " + propName + " setting: '" + propValue + "'");
    }

    /**
     * If the name is all lower case, then a wildcard filter expression string made from the name is returned.
     * Otherwise, the given name is returned as-is.
     *
     * @param clsname The class or package name.
     * @return A wildcard filter expression made from the name or the name as-is.
     */
    private static String getFilterExpressionForName(String clsname) {
        // Names with no letters, such as digits and dots, also count as all lower case and get
        // ".*" appended.
        if (clsname != null && !clsname.isEmpty() && clsname.toLowerCase().equals(clsname)) {
            return clsname + ".*";
        }
        else {
            return clsname;
        }
    }

    /**
     * Returns the default filter scope based on whether the JRE supports a global filter.
     *
     * @return GLOBAL unless the JRE does not support a true global filter.
     */
    private static FilterScope getDefaultFilterScope() {
        // Decides only the default; an explicit scope property is not checked against this.
        if (JreFilterSupport.isGlobalFilterSupported()) {
            return FilterScope.GLOBAL;
        }

        return FilterScope.WEBLOGIC;
    }
}
