package weblogic.utils.io.oif;

import java.io.ObjectInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Provides an interface to access the filter API, regardless of whether the
 * "public" or "hidden" filter support is present (does not assume filter
 * support is present)
 */
final class JreFilterApiProxy {

  // API support level constants
  private enum FilterSupportLevel {
    NONE,
    HIDDEN,
    PUBLIC
  }
  // Filter API support level; package names are for API classes
  private static final String PUBLIC_FILTER_PACKAGE = "java.io";
  private static final String HIDDEN_FILTER_PACKAGE = "sun.misc";
  private FilterSupportLevel filterSupportLevel = FilterSupportLevel.NONE;

  // API class/method names
  private static final String CN_OBJECT_INPUT_FILTER = "ObjectInputFilter";
  private static final String PUBLIC_OIS_GET_FILTER_METHOD = "getObjectInputFilter";
  private static final String HIDDEN_OIS_GET_FILTER_METHOD = "getInternalObjectInputFilter";
  private static final String PUBLIC_OIS_SET_FILTER_METHOD = "setObjectInputFilter";
  private static final String HIDDEN_OIS_SET_FILTER_METHOD = "setInternalObjectInputFilter";

  // Private state
  private String filterPackage = null;
  private boolean initialized = false;
  private Class<?> classFilter = null;
  private Method methodFilterCheckInput = null;
  private Class<?> classFilterConfig = null;
  private Method methodConfigCreateFilter = null;
  private Method methodConfigGetSerialFilter = null;
  private Method methodConfigSetSerialFilter = null;
  private Class<?> classFilterInfo = null;
  private Class<? extends Enum> classFilterStatus = null;
  private Class<?> classObjectInputStream = null;
  private Method methodInputStreamGetFilter = null;
  private Method methodInputStreamSetFilter = null;
  private Enum<? extends Enum> rejectedFilterStatus = null;

  /**
   * Throws ApiProxyException if filter classes are found but a needed class or method is not; with
   * no support it returns normally and isAvailable() stays false.
   */
  JreFilterApiProxy() {
    determineJreFilterSupportLevel();
    if (filterSupportLevel != FilterSupportLevel.NONE) {
      try {

        // Cache things that we will need, all at once
        classFilter = Class.forName(filterPackage + "." + CN_OBJECT_INPUT_FILTER);
        classFilterConfig = Class.forName(filterPackage + "." + CN_OBJECT_INPUT_FILTER + "$Config");
        classFilterInfo = Class.forName(filterPackage + "." + CN_OBJECT_INPUT_FILTER + "$FilterInfo");
        // Status is an enum, so REJECTED can be resolved by name below for either package.
        classFilterStatus = (Class<? extends Enum>) Class.forName(filterPackage + "." + CN_OBJECT_INPUT_FILTER + "$Status");
        methodFilterCheckInput = classFilter.getMethod("checkInput", classFilterInfo);
        methodConfigCreateFilter = classFilterConfig.getMethod("createFilter", String.class);
        methodConfigGetSerialFilter = classFilterConfig.getMethod("getSerialFilter");
        methodConfigSetSerialFilter = classFilterConfig.getMethod("setSerialFilter", classFilter);
        classObjectInputStream = Class.forName("java.io.ObjectInputStream");
        if (filterSupportLevel == FilterSupportLevel.PUBLIC){
          methodInputStreamGetFilter = classObjectInputStream.getMethod(PUBLIC_OIS_GET_FILTER_METHOD);
          methodInputStreamSetFilter = classObjectInputStream.getMethod(PUBLIC_OIS_SET_FILTER_METHOD, classFilter);
        } else {
          // The hidden stream accessors are not public, so they are looked up as declared methods
          // and made accessible.
          methodInputStreamGetFilter = classObjectInputStream.getDeclaredMethod(HIDDEN_OIS_GET_FILTER_METHOD);
          methodInputStreamGetFilter.setAccessible(true);
          methodInputStreamSetFilter = classObjectInputStream.getDeclaredMethod(HIDDEN_OIS_SET_FILTER_METHOD, classFilter);
          methodInputStreamSetFilter.setAccessible(true);
        }
        // Cached once so isClassAllowedByFilter compares against the same constant the filter
        // returns.
        rejectedFilterStatus = Enum.valueOf(classFilterStatus, "REJECTED");

        initialized = true;

      } catch(ClassNotFoundException | NoSuchMethodException | SecurityException e) {
        // Kept false so every later call fails in checkInitialized rather than using half-filled
        // fields.
        initialized = false;
        throw new ApiProxyException("Unable to initialize API proxy", e);
      }

    }
  }

  /**
   * The public package is tried first, so when both exist the public API wins.
   */
  private void determineJreFilterSupportLevel() {
    if (isClassExists("java.io.ObjectInputFilter")) {
      filterSupportLevel = FilterSupportLevel.PUBLIC;
      filterPackage = PUBLIC_FILTER_PACKAGE;
    } else if (isClassExists("sun.misc.ObjectInputFilter")){
      filterSupportLevel = FilterSupportLevel.HIDDEN;
      filterPackage = HIDDEN_FILTER_PACKAGE;
    }
  }

  private boolean isClassExists(String className) {
    Class clz = null;
    try {
      clz = Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      clz = null;
    }
    return (clz != null);
  }

  /**
   * The message tells apart a JRE without filter classes from a proxy whose setup failed.
   */
  private void checkInitialized() {
    if (!initialized) {
      throw new ApiProxyException((filterSupportLevel == FilterSupportLevel.NONE) ? "API not available!" : "API not initialized!");
    }
  }

  boolean isAvailable () {
    return initialized;
  }

  /**
   * Create a Java Object Input Filter.
   * @param filter the pattern for the filter
   * @return the object implementing a filter for the given pattern
   * @throws IllegalArgumentException if the pattern string is not valid
   */
  Object createFilterForString(String filter) {
    checkInitialized();
    try {
      return methodConfigCreateFilter.invoke(null, filter); // static method; no object
    } catch (IllegalAccessException | InvocationTargetException e) {
      // Only IllegalArgumentException from an invalid pattern is rethrown as is; any other failure
      // is wrapped.
      if (e instanceof InvocationTargetException) {
        Throwable cause = e.getCause();
        if (cause instanceof IllegalArgumentException) {
          throw (RuntimeException) cause;
        }
      }
      throw new ApiProxyException("Unexpected exception", e);
    }
  }

  /**
   * Returns the global filter.
   *
   * @return the current global filter; may be null
   */
  Object getGlobalFilter() {
    checkInitialized();
    try {
      // Static method, so the target object is null.
      return methodConfigGetSerialFilter.invoke(null);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new ApiProxyException("Unexpected exception", e);
    }
  }

  /**
   * Sets the global filter from an ObjectInputFilter.
   * @param filter to use as global filter
   * @throws IllegalStateException when the underlying API refuses to set the filter
   * @throws SecurityException when the underlying API denies setting the filter
   */
  void setGlobalFilter(Object filter) {
    checkInitialized();
    try {
      methodConfigSetSerialFilter.invoke(null, filter);
    } catch (IllegalAccessException | InvocationTargetException e) {
      // IllegalStateException and SecurityException keep their own types so callers can handle a
      // refused or denied set; other failures are wrapped.
      if (e instanceof InvocationTargetException) {
        Throwable cause = e.getCause();
        if (cause instanceof IllegalStateException || cause instanceof SecurityException) {
          throw (RuntimeException) cause;
        }
      }
      throw new ApiProxyException("Unexpected exception", e);
    }
  }

  /**
   * Returns the stream-specific filter for the ObjectInputStream.
   *
   * @return the serialization filter for this stream; may be null.
   */
  Object getFilterForStream(ObjectInputStream ois) {
    checkInitialized();
    try {
      return methodInputStreamGetFilter.invoke(ois);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new ApiProxyException("Unexpected exception", e);
    }
  }

  /**
   * Set the stream-specific filter to be used with this ObjectInputStream.
   *
   * @param filter the serialization filter to use for this ObjectInputStream.
   * @throws IllegalStateException when the underlying API refuses to set the filter
   * @throws SecurityException when the underlying API denies setting the filter
   */
  void setFilterForStream(ObjectInputStream ois, Object filter) {
    checkInitialized();
    try {
      methodInputStreamSetFilter.invoke(ois, filter);
    } catch (IllegalAccessException | InvocationTargetException e) {
      if (e instanceof InvocationTargetException) {
        Throwable cause = e.getCause();
        if (cause instanceof IllegalStateException || cause instanceof SecurityException) {
          throw (RuntimeException) cause;
        }
      }
      throw new ApiProxyException("Unexpected exception", e);
    }
  }

  /**
   * Returns true if the Class is 'allowed' by the Object Inputfilter.
   * A Class is 'allowed' by the filter if the status returned by the filter
   * is not null and not the enum Status.REJECTED. A null Filter or null Class is always allowed.
   *
   * @param filter ObjectInputFilter instance to test Class with.
   * @param clz The Class to test with the filter.
   * @return true if the filter allows the Class; otherwise false, and the
   *          Class should not be created.
   */
  boolean isClassAllowedByFilter(Object filter, Class clz) {
    // Throws even when filter or clz is null, so callers must check isAvailable() first.
    checkInitialized();

    if (filter != null && clz != null) {
      Object filterInfoProxy = makeFilterInfoProxy(clz);
      try {
        Object status = methodFilterCheckInput.invoke(filter, filterInfoProxy);
        // A null status counts as not allowed, the same as REJECTED.
        return (status != null && !status.equals(rejectedFilterStatus));
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw new ApiProxyException("Unexpected exception", e);
      }
    }

    // filter not in place or not being passed class, so always allowed
    return true;
  }

  private Object makeFilterInfoProxy(Class clz) {
    // Create Proxy Instance for filterInfo object with specific proxy handler
    FilterInfoProxyHandler handler = new FilterInfoProxyHandler(clz);
    // The proxy is defined in the loader of FilterInfo so it can implement that interface.
    return Proxy.newProxyInstance(classFilterInfo.getClassLoader(),
            new Class[]{classFilterInfo}, handler);
  }

  // Proxy Handler for FilterInfo
  private static class FilterInfoProxyHandler implements InvocationHandler {
    private Class clz = null;

    private FilterInfoProxyHandler() {
      super();
    }

    private FilterInfoProxyHandler(Class clz) {
      super();
      this.clz = clz;
    }

    /**
     * Each call reports a single non-array class at depth 1 with no references or bytes read, so
     * filter limits on those values see fixed numbers.
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Handle calls to the FilterInfo getters; any other call returns null
      if (method.getName().equals("serialClass")) {
        return clz;
      } else if (method.getName().equals("arrayLength")) {
        // -1 is the FilterInfo value for a non-array class.
        return new Long(-1); // unknown length
      } else if (method.getName().equals("depth")) {
        return new Long(1);
      } else if (method.getName().equals("references")) {
        return new Long(0);
      } else if (method.getName().equals("streamBytes")) {
        return new Long(0);
      }
      // Any other method, including equals, hashCode and toString, returns null; a primitive
      // return type would then fail with NullPointerException.
      return null;
    }
  }
}
