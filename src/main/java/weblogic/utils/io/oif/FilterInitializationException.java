/*
 * Unchecked exception for filter initialization failures; it takes an optional message and cause,
 * and callers need not declare or catch it.
 */
package weblogic.utils.io.oif;

public class FilterInitializationException extends RuntimeException {
  public FilterInitializationException() { super(); }
  public FilterInitializationException(String message) { super(message); }
  public FilterInitializationException(Throwable cause) { super(cause); }
  public FilterInitializationException(String message, Throwable cause) { super(message, cause); }
}
