package weblogic.utils;

import java.util.List;
import java.util.Set;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.api.ServiceLocatorFactory;
import org.glassfish.hk2.api.ServiceLocatorListener;
import org.glassfish.hk2.utilities.BuilderHelper;

import weblogic.server.GlobalServiceLocator;

/**
 *
 * A helper for obtaining services using {@link weblogic.server.GlobalServiceLocator}
 *
 */
public class LocatorUtilities {

  static {
    //switch to the locator named "weblogic" once it is added
    ServiceLocatorFactory.getInstance().addListener(new ServiceLocatorListenerImpl());
  }

  /**
   * Listener registered in the static block; it only reacts to additions and ignores
   * initialization and destruction.
   */
  private static final class ServiceLocatorListenerImpl
      implements
        ServiceLocatorListener {

    @Override
    public void initialize(Set<ServiceLocator> initialLocators) {
    }

    @Override
    public void locatorAdded(ServiceLocator added) {
      // Only a locator named "weblogic" replaces the current one; any later locator with that name
      // replaces it again.
      if ("weblogic".equals(added.getName())) {
        // Assigning here also triggers Locator's class initialization first if it has not run yet,
        // so the global locator is fetched once before being overwritten.
        Locator.LOCATOR = added;
      }
    }

    @Override
    public void locatorDestroyed(ServiceLocator destroyed) {
    }

  }

  /**
   * Holder class: LOCATOR is read from GlobalServiceLocator lazily, on first use rather than when
   * LocatorUtilities loads.
   */
  private static final class Locator {
    /**
     * Volatile, so a replacement made by locatorAdded on another thread is seen by the look-ups.
     */
    private static volatile ServiceLocator LOCATOR = GlobalServiceLocator
        .getServiceLocator();
  }

  /**
   * Gets a service that implements the designated contract class. If no
   * services are found a null will be returned.
   *
   * @param serviceClass
   *          The service to find.
   * @return The service that is found.
   */
  public static <T> T getService(Class<T> serviceClass) {
    // Unchecked cast; returns null when no service matches.
    return (T) Locator.LOCATOR.getService(serviceClass);
  }

  /**
   * Gets all services that match the designated contract. If no services
   * are found then an empty list will be returned.
   *
   * @param serviceClass
   *          Contract the services are desired upon
   * @return A list of services each of which implements the serviceClass.
   *         The services will be returned in an order dictated by the
   *         {@link org.glassfish.hk2.api.Rank} annotation.
   */
  public static <T> List<T> getAllServices(Class<T> serviceClass) {
    return Locator.LOCATOR.getAllServices(serviceClass);
  }

  /**
   * Returns the implementation class of the best descriptor for the given
   * contract class, reifying the descriptor first if needed.
   *
   * @param contractClass
   *          The contract to look up
   * @return The implementation class, or null if the contract class is null
   *         or no descriptor is found
   */
  public static Class<?> getServiceImplementationClass(
      Class<?> contractClass) {
    if (contractClass == null)
      return null;
    // Filters by contract class name, so the best descriptor is the highest-ranked one advertising
    // that contract.
    ActiveDescriptor<?> bestDesc = Locator.LOCATOR
        .getBestDescriptor(BuilderHelper
            .createContractFilter(contractClass.getName()));
    if (bestDesc == null)
      return null;
    if (bestDesc.isReified())
      return bestDesc.getImplementationClass();
    // Reification loads the implementation class; an unreified descriptor may not have it
    // available yet.
    bestDesc = Locator.LOCATOR.reifyDescriptor(bestDesc);
    return bestDesc.getImplementationClass();
  }

}
