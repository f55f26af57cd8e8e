package weblogic.utils.io.oif;

import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * WebLogicObjectInputFilter is designed to provide a callback mechanism for WebLogic to
 * deny the invocation of a restricted set of classes.  If available for Weblogic, this filter utilizes the Java
 * runtime's serial filtering mechanism.
 *
 * When JRE serial filtering is not available, the legacy blacklist-style filtering continues to be used.
 */
public final class WebLogicObjectInputFilter {

    /**
     * Mirrors WebLogicFilterConfig.FilterScope for public callers, so the package-private enum
     * stays hidden.
     */
    public static enum Scope {GLOBAL, WEBLOGIC}

    //======================================================================================
    // Private static variables
    //======================================================================================
    private static final Set<String> primitiveTypes = new HashSet<String>(Arrays.asList("boolean", "byte", "char",
                                                                                        "double", "float", "int",
                                                                                        "long", "short", "void"));

    //======================================================================================
    // Static/non-persisted variables
    //======================================================================================
    private static JreFilterApiProxy filterApiProxy      = null;
    private static WebLogicFilterConfig filterConfig      = null;
    private static boolean isJreFilteringAvailable       = false;
    private static boolean isGlobalJreFilterConfigured   = false;
    private static boolean isWebLogicJreFilterConfigured = false;
    private static Object jreFilterGlobal                = null;
    private static Object jreFilterWebLogic              = null;
    private static Set<String> LEGACY_BLACKLIST           = null;
    /**
     * All mutable state is static; writes happen under the class lock in initializeInternal, and
     * the unsynchronized readers below see them once they read initialized as true.
     */
    private static volatile boolean initialized          = false;
    private static boolean globalScopeAllowed            = false;
    private static Exception initializationException     = null;


    //======================================================================================
    // Constructors
    //======================================================================================
    protected WebLogicObjectInputFilter() {
    }


    //======================================================================================
    // Intialization method implementation
    //======================================================================================

    /**
     * Initializes the WebLogicObjectInputFilter Class.  The class inspects the JRE API to detect if
     * the filter API is available, and then initializes the WebLogic filter settings under several scenarios.
     * Once initialization has succeeded, further calls have no effect unless a proxy is supplied.
     *
     * @param isStaticInit <tt>true</tt> if initialization was invoked by static initializer.
     * @param proxy This is for internal unit testing; please pass null when not testing.
     *
     * @throws FilterInitializationException thrown when this or a previous initialization attempt failed.
     */
    private static synchronized void initializeInternal(boolean isStaticInit, JreFilterApiProxy proxy)
    {
        // Set globalScopeAllowed if not set and proxy supplied.  It's important to make sure it's set
        // before any potential calls to checkInitialized().
        if (!globalScopeAllowed && (proxy != null)) {
            // Once a proxy has been supplied, globalScopeAllowed stays true for the life of the
            // class.
            globalScopeAllowed = true;
        }

        // Test if the module has already been initialized or an exception has been thrown
        // during a previous initialization.  Also, the module will be re-initialized if
        // a JreFilterApiProxy override is supplied for unit testing.
        if (!initialized || proxy != null) {

            // If an initialization attempt has failed and a proxy was not supplied, then
            // throw an exception wrapping the one recorded in the failed attempt.
            if (initializationException != null && proxy == null) {

                // If trying to initialize again from static class initializer, throw runtime exception
                if (isStaticInit) {
                    // Static-initializer calls get a plain IllegalStateException rather than the
                    // checked-style failure used for other callers.
                    throw new IllegalStateException("Static initializer called twice!");
                }

                else {
                    // A recorded failure is rethrown on every later call; only a proxy can force
                    // another attempt.
                    throw new FilterInitializationException("Exception during initalization", initializationException);
                }
            }

            // Finally attempt to initialize the module.  Any exception is recorded for later calls.
            else {
                try {
                    // Clear out any previous initialization settings and reset to uninitialized state so that
                    // subsequent calls to this method will be able to re-run initialization routines.
                    initialized = false;
                    // Reset before trying, so a failure partway through never leaves state from an
                    // earlier attempt.
                    initializationException = null;
                    isGlobalJreFilterConfigured = false;
                    jreFilterGlobal = null;
                    isWebLogicJreFilterConfigured = false;
                    jreFilterWebLogic = null;
                    LEGACY_BLACKLIST = null;

                    // Set up the appropriate Java filter API proxy instance - either the live one or
                    // a test proxy object
                    filterApiProxy = ((proxy != null) ? proxy : new JreFilterApiProxy());

                    // Test that the object input filter API is available in this JRE, setting the isJreFilteringAvailable flag
                    isJreFilteringAvailable = filterApiProxy.isAvailable();

                    // If the object input filter API is available, then look for possible global JRE filter configuration.
                    if (isJreFilteringAvailable) {
                        jreFilterGlobal = filterApiProxy.getGlobalFilter();
                        // A global filter that exists before WebLogic initializes makes GLOBAL
                        // scope a configuration error in WebLogicFilterConfig.
                        isGlobalJreFilterConfigured = (jreFilterGlobal != null);
                    }

                    // Process filter configuration - the WebLogicFilterConfig object tracks whether JRE filtering
                    // is available and whether the global filter is configured.
                    filterConfig = new WebLogicFilterConfig(isJreFilteringAvailable, isGlobalJreFilterConfigured);

                    if (isJreFilteringAvailable) {
                        // If filtering has been disabled, then no WebLogic filter is configured.
                        if (filterConfig.getWebLogicSerialFilterMode() == WebLogicFilterConfig.FilterMode.DISABLE) {
                            // With DISABLE, streams get no WebLogic filter and isClassAllowed
                            // falls back to jreFilterGlobal.
                            jreFilterWebLogic = null;
                            isWebLogicJreFilterConfigured = false;
                        }

                        // If the filter init process hasn't disabled filtering, then create the filter instances from
                        // the translated configuration and configure the serial filter
                        else {
                            // Create the WebLogic serial filter instance using the serialized configuration.
                            String serialFilter = filterConfig.getWebLogicSerialFilter();
                            Object filter = filterApiProxy.createFilterForString(serialFilter);

                            // If the scope is WebLogic or a global filter may not be installed, then only
                            // the WebLogic filter instance is used.
                            if (filterConfig.getWebLogicSerialFilterScope() == WebLogicFilterConfig.FilterScope.WEBLOGIC || !globalScopeAllowed) {
                                jreFilterWebLogic = filter;
                                isWebLogicJreFilterConfigured = true;
                            }

                            // Else the scope is Global, so the global filter is created and installed
                            // as the JRE process-wide filter as well.
                            else {
                                String globalSerialFilter = filterConfig.getGlobalSerialFilter();
                                Object globalFilter = filterApiProxy.createFilterForString(globalSerialFilter);

                                // The process-wide filter is installed only when creation returns
                                // non-null; jreFilterGlobal is still overwritten even when it is
                                // null.
                                if (globalFilter != null) {
                                    filterApiProxy.setGlobalFilter(globalFilter);
                                    isGlobalJreFilterConfigured = true;
                                }

                                jreFilterGlobal = globalFilter;
                                jreFilterWebLogic = filter;
                                isWebLogicJreFilterConfigured = true;
                            }
                        }
                    }
                    else {
                        // Only on the non-JRE path; the legacy blacklist is ignored whenever the
                        // JRE API exists.
                        LEGACY_BLACKLIST = filterConfig.getLegacyBlacklist();
                    }

                    // Persist initialization state and mark initialization as successful
                    initialized = true;
                }

                // If an exception occurs during these initialization steps, then cleanup, throw it
                // and record it for rethrowing on future calls, with one exception if a proxy was
                // supplied as input so that we can throw a more intelligible exception during unit
                // tests.
                catch (Exception e) {
                    // With a proxy, the exception is not recorded, so the next call without a
                    // proxy retries initialization instead of rethrowing.
                    initialized = false;
                    if (proxy == null) {
                        initializationException = e;
                    }
                    throw new FilterInitializationException("Exception during initalization", e);
                }
            }
        }
    }

    //======================================================================================
    // Initialization check method implementation
    //======================================================================================
    private static void checkInitialized() {
        // Check if the class has been initialized, and initialize it to log failures early when possible
        if (!initialized) {
            // Implicit initialization runs with globalScopeAllowed still false unless initialize()
            // or a proxy set it.
            initializeInternal(false, null);
        }
    }

    //======================================================================================
    // Public initialization method implementation
    //======================================================================================
    public static void initialize() throws FilterInitializationException {
        // Explicit initialization allows installing a global filter
        globalScopeAllowed = true;
        initializeInternal(false, null);
    }

    //======================================================================================
    // Public API to set or clear the WebLogic serial filter on a java.io.ObjectInputStream.
    //======================================================================================
    public static void setWebLogicFilterForStream(final ObjectInputStream ois) {
        checkInitialized();
        // If filtering is available and configured, then register the weblogic filter with the desired stream
        if (isJreFilteringAvailable && isWebLogicJreFilterConfigured) {
            // Runs privileged because setting a stream filter may need permissions the calling
            // code lacks.
            AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {
                    filterApiProxy.setFilterForStream(ois, jreFilterWebLogic);
                    return null;
                }
            });
        }
    }

    public static void clearObjectFilterForStream(final ObjectInputStream ois) {
        checkInitialized();
        // Clears any filter, WebLogic or global default, whenever the JRE API exists, whatever the
        // configuration, by setting a filter that lets every class through.
        if (isJreFilteringAvailable) {
            AccessController.doPrivileged((PrivilegedAction<?>) () -> {
                filterApiProxy.setFilterForStream(ois, filterApiProxy.createFilterForString("*"));
                return null;
            });
        }
    }

    //======================================================================================
    // Public API - invoked by WLS internals to filter deserializable classes
    //======================================================================================

    /**
     * Checks the class name against the legacy blacklist when JRE filtering is not available.
     */
    public static void checkLegacyBlacklistIfNeeded(String className) throws InvalidClassException {
        checkInitialized();

        // If the JRE filter is in use, do nothing.
        if (isJreFilteringAvailable) {
            // With the JRE API present, filtering happens on the stream, so this check is a no-op
            // even in DISABLE mode.
            return;
        }

        if (isBlacklistedLegacy(className)) {
            throw new InvalidClassException(className, "Unauthorized deserialization attempt");
        }
    }

    /**
     * Applies the filter on-demand to the given class.
     *
     * @param clz The Class to check.
     * @return true if and only if the class is allowed by the filter.
     */
    public static boolean isClassAllowed(Class<?> clz) {
        checkInitialized();

        if (isJreFilteringAvailable) {
            // The WebLogic filter is preferred, and the global filter is used otherwise; either
            // may be null depending on mode.
            Object filter = (isWebLogicJreFilterConfigured ? jreFilterWebLogic : jreFilterGlobal);
            return filterApiProxy.isClassAllowedByFilter(filter, clz);
        }
        else {
            // JRE filtering is not available, so the legacy blacklist is used.
            return !isBlacklistedLegacy(clz.getName());
        }
    }

    //======================================================================================
    // Public API to query filter configuration and status
    //======================================================================================

    public static boolean isFilterAvailable() {
        checkInitialized();
        return isJreFilteringAvailable;
    }

    public static boolean isFilterLoggingEnabled() {
        checkInitialized();
        return filterConfig.isWebLogicSerialFilterLogEnabled();
    }

    public static String getFilterMode() {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterMode().toString();
    }

    public static ArrayList<String> getFilterBlacklistClasses(Scope scope) {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterElements(WebLogicFilterConfig.ElementType.CLASS,
                                                            scope == Scope.WEBLOGIC ? WebLogicFilterConfig.FilterScope.WEBLOGIC : WebLogicFilterConfig.FilterScope.GLOBAL);
    }

    public static ArrayList<String> getFilterBlacklistPackages(Scope scope) {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterElements(WebLogicFilterConfig.ElementType.PACKAGE,
                                                            scope == Scope.WEBLOGIC ? WebLogicFilterConfig.FilterScope.WEBLOGIC : WebLogicFilterConfig.FilterScope.GLOBAL);
    }

    public static ArrayList<String> getFilterLimits(Scope scope) {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterElements(WebLogicFilterConfig.ElementType.LIMIT,
                                                            scope == Scope.WEBLOGIC ? WebLogicFilterConfig.FilterScope.WEBLOGIC : WebLogicFilterConfig.FilterScope.GLOBAL);
    }

    public static ArrayList<String> getFilterWhitelists(Scope scope) {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterElements(WebLogicFilterConfig.ElementType.WHITELIST,
                                                            scope == Scope.WEBLOGIC ? WebLogicFilterConfig.FilterScope.WEBLOGIC : WebLogicFilterConfig.FilterScope.GLOBAL);
    }

    public static String getFilterScope() {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterScope().toString();
    }

    public static boolean isGlobalFilterScope() {
        checkInitialized();
        return filterConfig.getWebLogicSerialFilterScope() == WebLogicFilterConfig.FilterScope.GLOBAL;
    }

    //======================================================================================
    // Private methods performing filtering
    //======================================================================================
    private static boolean isBlacklistedLegacy(String className) {
        // Array descriptors ("[..."), primitive names and blank names normalize to null and are
        // never blacklisted.
        String newClassName = normalizeClassName(className);
        if (LEGACY_BLACKLIST == null || newClassName == null) {
            return false;
        }

        else if (LEGACY_BLACKLIST.contains(newClassName)) {
            return true;
        }

        else {
            // A class name without a package fails here and is not blacklisted by package.
            String pkgName = null;
            try {
                // lastIndexOf returns -1 for names without a dot, so substring throws and the name
                // is treated as not blacklisted by package.
                pkgName = newClassName.substring(0, newClassName.lastIndexOf('.'));
            }
            catch (Exception ignored) {
                return false;
            }
            // Only the immediate package is checked; blacklisting "a.b" does not cover "a.b.c.D".
            return ((pkgName != null) && (!pkgName.isEmpty())) && LEGACY_BLACKLIST.contains(pkgName);
        }
    }


    //======================================================================================
    // Private helper methods.
    //======================================================================================

    private static String normalizeClassName(String className) {
        String newName = ((className == null) ? null : className.trim());
        if ((newName == null) || newName.isEmpty() || newName.startsWith("[") || primitiveTypes.contains(newName)) {
            return null;
        }
        else {
            return newName;
        }
    }
}
