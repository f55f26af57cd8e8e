/*
 * Checks that the qualifiers AdminServer, ManagedServer and Secure let the global HK2 locator tell
 * apart four implementations of one contract. The admin and managed ones are selected with
 * AnnotationLiteral instances of their qualifiers. Secure's value is read back as descriptor
 * metadata under PERMISSION_METADATA. A separate locator shows that a Secure with no value records
 * DEFAULT_PERMISSION.
 */
package weblogic.utils.annotation;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.List;

import org.glassfish.hk2.api.ActiveDescriptor;
import org.glassfish.hk2.api.AnnotationLiteral;
import org.glassfish.hk2.api.ServiceLocator;
import org.glassfish.hk2.utilities.ServiceLocatorUtilities;
import org.junit.Test;
import org.jvnet.hk2.annotations.Contract;
import org.jvnet.hk2.annotations.Service;

import weblogic.server.GlobalServiceLocator;

public class QualifiersTest {

  @Contract
  public interface Component {
  }

  @Service @AdminServer
  public static class AdminComponent implements Component {
  }

  @Service @ManagedServer
  public static class ManagedComponent implements Component {
  }

  @Service @Secure("p")
  public static class SecureComponent implements Component {
  }

  @Service @Secure
  public static class DefaultSecureComponent implements Component {
  }

  /**
   * AnnotationLiteral supplies the annotation's equals and hashCode, so these empty subclasses can
   * stand as qualifier instances in getAllServices and getService.
   */
  static class Admin extends AnnotationLiteral<AdminServer> implements AdminServer {
  }

  static class Managed extends AnnotationLiteral<ManagedServer> implements ManagedServer {
  }

  @Test
  public void servicesAreToldApartByTheirQualifiers() {
    ServiceLocator locator = GlobalServiceLocator.getServiceLocator();
    // All four @Service classes are counted, because the global locator is populated from the
    // inhabitants files.
    assertEquals(4, locator.getAllServices(Component.class).size());
    List<Component> admin = locator.getAllServices(Component.class, new Admin());
    assertEquals(1, admin.size());
    assertEquals(AdminComponent.class, admin.get(0).getClass());
    assertEquals(ManagedComponent.class, locator.getService(Component.class, new Managed()).getClass());

    // SecureComponent's descriptor is found by implementation class name, since no qualifier
    // literal is built here to select it.
    ActiveDescriptor<?> secure =
        locator.getBestDescriptor(d -> SecureComponent.class.getName().equals(d.getImplementation()));
    assertEquals(Collections.singletonList("p"), secure.getMetadata().get(Secure.PERMISSION_METADATA));

    ServiceLocator other = ServiceLocatorUtilities.createAndPopulateServiceLocator("qualifiers");
    // addClasses returns the descriptors it added, so index 0 is the one for
    // DefaultSecureComponent.
    ActiveDescriptor<?> d = ServiceLocatorUtilities.addClasses(other, DefaultSecureComponent.class).get(0);
    assertEquals(Collections.singletonList(Secure.DEFAULT_PERMISSION), d.getMetadata().get(Secure.PERMISSION_METADATA));
  }
}
