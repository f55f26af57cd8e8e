package weblogic.utils.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

import org.glassfish.hk2.api.Metadata;
import org.jvnet.hk2.annotations.Contract;

/**
 * An {@link javax.inject.Qualifier} that is used to denote that a component
 * is "secure". Components with this {@link javax.inject.Qualifier} carry
 * the metadata {@code weblogic.required.permission} tagged with
 * the permission that must allow invocation.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD})
@Documented
@Inherited
@Qualifier
@Contract
public @interface Secure {
  // Used when a component is annotated @Secure without an explicit value.
  public static final String DEFAULT_PERMISSION = "weblogic.kernelPermission";
  
  // Metadata key under which value() is recorded on the service descriptor.
  public static final String PERMISSION_METADATA = "weblogic.required.permission";
  
  /**
   * Gets the value of the permission needed to use this service
   * @return The permission needed to use this service
   */
  @Metadata(PERMISSION_METADATA)
  public String value() default DEFAULT_PERMISSION;

}
