package weblogic.utils.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.inject.Qualifier;

import org.jvnet.hk2.annotations.Contract;

/**
 *
 * An {@link javax.inject.Qualifier} that is used to denote a component
 * for a managed server.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD})
@Documented
@Inherited
@Qualifier
@Contract
public @interface ManagedServer {

}
