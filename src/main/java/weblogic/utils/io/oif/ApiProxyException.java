/*
 * Unchecked exception thrown when reflective access to the serialization filter API cannot be set
 * up or fails unexpectedly.
 */
package weblogic.utils.io.oif;

public class ApiProxyException extends RuntimeException {
  public ApiProxyException() { super(); }
  public ApiProxyException(String message) { super(message); }
  public ApiProxyException(Throwable cause) { super(cause); }
  public ApiProxyException(String message, Throwable cause) { super(message, cause); }
}
