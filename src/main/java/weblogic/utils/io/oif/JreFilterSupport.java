package weblogic.utils.io.oif;

import java.util.HashMap;
import java.util.Map;

/** Utility wrapper for querying the state of JDK Serialization Filter Support. */
public enum JreFilterSupport {
  /** Filtering will not be supported. */
  NONE {
    @Override
    boolean hasFilterSupport() { return false; }
  },

  /** Filtering is supported through the internal filter class. */
  HIDDEN {
    @Override
    String getFilterClassPackage() { return HIDDEN_FILTER_PACKAGE; }
  },

  /**
   * Filtering is supported, the class is available for general
   * usage.
   */
  PUBLIC {
    @Override
    String getFilterClassPackage() { return PUBLIC_FILTER_PACKAGE; }
  };

  /**
   * Same package names as in JreFilterApiProxy; both must change together.
   */
  private static final String PUBLIC_FILTER_PACKAGE = "java.io";
  private static final String HIDDEN_FILTER_PACKAGE = "sun.misc";
  private static final String RELATIVE_FILTER_CLASS_NAME = ".ObjectInputFilter";

  /**
   * Keys are version prefixes, for example "1.8." matches "1.8.0_121", whose build 121 meets the
   * minimum.
   */
  private static final Map<String, Integer> minimumBuildNums = new HashMap<String, Integer>();

  static {
    // java 6
    minimumBuildNums.put("1.6.", 141);
    // java 7
    minimumBuildNums.put("1.7.", 131);
    // java 8
    minimumBuildNums.put("1.8.", 121);
  }

  private static final Map<String, Integer> minimumBuildNumsForGlobalFilter = new HashMap<String, Integer>();

  static {
    // java 7
    minimumBuildNumsForGlobalFilter.put("1.7.", 191);
    // java 8
    minimumBuildNumsForGlobalFilter.put("1.8.", 181);
  }

  /** Returns true if this JRE release supports Serialization Filtering. */
  public static boolean isEnabled() {
    return forJre().hasFilterSupport();
  }

  /**
   * The minimum supported version of this JRE if this one does not support serialization.
   * If serialization is present already, this returns the current version.
   */
  public static String getLowestSupportedVersion() {
    String version = getCurrentVersion();
    if (isEnabled()) {
      return version;
    }
    // For example "1.8.0_45" gives "1.8.0" + "_" + 121 = "1.8.0_121".
    return getJdkLevel(version) + "_" + getMinimumBuildNum(version);
  }

  /**
   * The minimum supported version of this JRE if this one does not support the GlobalFilter.
   * If the GlobalFilter is supported already, this returns the current version.
   */
  public static String getLowestSupportedVersionForGlobalFilter() {
    String version = getCurrentVersion();
    if (isGlobalFilterSupported()) {
      return version;
    }
    // No 1.6 release supports the global filter; report the 1.7 minimum instead.
    if (version.startsWith("1.6.0_")) {
      // Replacing the whole version makes the result "1.7.0_191" for any 1.6 build.
      version = "1.7.0_191";
    }
    return getJdkLevel(version) + "_" + getMinimumBuildNumForGlobalFilter(version);
  }

  /**
   * Returns whether we are at each JDK6/7/8 level whether the filter has been
   * backported to the minimum version, to support the global filter.
   * @return true if the release supports global serialization filtering;
   *      false if the release does not support global serialization filtering
   */
  public static boolean isGlobalFilterSupported() {
    String version = getCurrentVersion();
    if (usesJigsawJRENumbering(version)) return true;
    // A version without "_" (non-9+ and with no build number) makes getBuildNum parse the whole
    // string, which can throw NumberFormatException.
    if (getBuildNum(version) >= getMinimumBuildNumForGlobalFilter(version)) return true;
    return false;
  }

  /** Returns true if this JRE is known to be a valid version to look for Serialization Filtering */
  public static boolean hasKnownSupportedVersion() {
    // Only the 1.X numbering uses "_"; a 9+ version string has none, so this returns false there.
    return getCurrentVersion().contains("_");
  }

  /** Returns the current version of the executing JRE */
  public static String getCurrentVersion() {
    return System.getProperty("java.version");
  }

  /** Returns the class name of the class that is the root of Serialization Filtering in this JRE */
  public static String getFilterClass() {
    return JreFilterSupport.forJre().getFilterClassPackage() + RELATIVE_FILTER_CLASS_NAME;
  }

  /**
   * Returns the package name of the ObjectInputFilter class.
   * This is only acceptable if the JRE "hasFilterSupport()"
   * @throws AssertionError If this is the NONE enum.
   */
  String getFilterClassPackage() {
    throw new AssertionError("No filter class package defined for this JDK");
  }

  /** Returns true for all levels but NONE */
  boolean hasFilterSupport() { return true; }


  /**
   * This decides by version string only, while JreFilterApiProxy checks which classes exist; 9+ is
   * always reported as PUBLIC.
   */
  private static JreFilterSupport forJre() {
    String version = getCurrentVersion();
    // Java 9 is not a 1.X version any longer.
    if (usesJigsawJRENumbering(version)) {
      return JreFilterSupport.PUBLIC;
    } else if (getBuildNum(version) >= getMinimumBuildNum(version)) {
      return JreFilterSupport.HIDDEN;
    }
    return JreFilterSupport.NONE;
  }

  /** Returns the minimum build number of the given release at which serial filtering is available */
  private static int getMinimumBuildNum(String version) {
    for (Map.Entry<String, Integer> entry : minimumBuildNums.entrySet()) {
      if (version.startsWith(entry.getKey())) {
        return entry.getValue();
      }
    }
    // Current version has not been updated with the minimum build num -- just say it can never match.
    // If a new minimum is identified, this should be treated like a new release and the availability of serialization filtering checked.
    return Integer.MAX_VALUE;
  }

  /** Returns the minimum build number of the given release at which the global filter is available */
  private static int getMinimumBuildNumForGlobalFilter(String version) {
    for (Map.Entry<String, Integer> entry : minimumBuildNumsForGlobalFilter.entrySet()) {
      if (version.startsWith(entry.getKey())) {
        return entry.getValue();
      }
    }
    // Current version has not been updated with the minimum build num -- just say it can never match.
    // If a new minimum is identified, this should be treated like a new release and the availability of serialization filtering checked.
    return Integer.MAX_VALUE;
  }

  /**
   * Returns true if the current JRE should be using the "Jigsaw" JRE numbering schema (in JDK 9 and up) instead of the
   * prior 1.X.Y_BUILD numbering system.
   */
  private static boolean usesJigsawJRENumbering(String version) {
    // Any version not starting with "1." counts as 9 or later.
    return !version.startsWith("1."); // started since 9.X
  }

  private static String getJdkLevel(String version) {
    // Throws StringIndexOutOfBoundsException when the version has no "_".
    return version.substring(0, version.indexOf("_"));
  }

  private static int getBuildNum(String version) {
    // With no "_" indexOf gives -1, so the whole version string is parsed.
    String substring = version.substring(version.indexOf("_") + 1);
    try {
      return Integer.parseInt(substring);
    } catch (NumberFormatException e) {
      // has a non-numeric suffix, such as -ea
      for (int i=0; i<substring.length(); i++) {
        if (!Character.isDigit(substring.charAt(i))) {
          // For example "_141-ea" parses "141"; a suffix starting right after "_" gives an empty
          // string and throws.
          return Integer.parseInt(substring.substring(0, i));
        }
      }
      // not sure what it is -- just rethrow
      throw e;
    }
  }
}
