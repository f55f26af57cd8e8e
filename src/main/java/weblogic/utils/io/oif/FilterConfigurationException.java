package weblogic.utils.io.oif;

/**
 * Unchecked, so an invalid filter setting need not be declared by callers.
 */
public class FilterConfigurationException extends RuntimeException {
  /**
   * WebLogicFilterConfig's tests expect this from its constructor when a setting is invalid.
   */
  public FilterConfigurationException(String message) { super(message); }
}
