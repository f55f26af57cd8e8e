package weblogic.utils.cmm;

import java.util.List;

import org.jvnet.hk2.annotations.Contract;

@Contract
/**
 * Internal use only
 * Keeps the listeners that are told of memory-pressure levels.
 */
public interface MemoryPressureService {

  /**
   * Registering a listener that is already present keeps its first place. The listener is told the
   * current level at once.
   */
  public void registerListener(String subSystem, MemoryPressureListener listener);

  public void unregisterListener(MemoryPressureListener listener);

  /**
   * Records the level; returns the listeners to notify, or null when there is nothing to notify.
   */
  public List<MemoryPressureListener> getCurrentListeners(int level);
}
