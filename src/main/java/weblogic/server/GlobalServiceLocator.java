package weblogic.server;

import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;

/**
 * Holds the process-wide {@link ServiceLocator}, created on first use and populated from the
 * inhabitants files (META-INF/hk2-locator/default) on the class path.
 */
public final class GlobalServiceLocator {

  private static ServiceLocator locator;

  private GlobalServiceLocator() {
  }

  /**
   * Synchronized so two first callers cannot each create and populate a locator. Every caller gets
   * the same instance.
   */
  public static synchronized ServiceLocator getServiceLocator() {
    if (locator == null) {
      locator = ServiceLocatorUtilities.createAndPopulateServiceLocator();
    }
    return locator;
  }
}
