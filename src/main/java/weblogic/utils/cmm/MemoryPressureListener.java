package weblogic.utils.cmm;

/**
 * Internal use only
 * Told the memory-pressure level by a {@link MemoryPressureService}.
 */
public interface MemoryPressureListener {

  /**
   * A listener that throws here while being registered is not kept.
   */
  public void handleCMMLevel(int level);
}
