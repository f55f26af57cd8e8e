package weblogic.utils.cmm;

import org.jvnet.hk2.annotations.Contract;

/**
 * Arguments are plain ints whose meaning is left to the implementation.
 */
@Contract
/**
 * Internal use only.
 * 
 * A service that sends memory notifications.
 * 
 */
public interface MemoryNotificationService {
  
  public void sendMemoryNotification(int neededMemory, int importance);
  
}
