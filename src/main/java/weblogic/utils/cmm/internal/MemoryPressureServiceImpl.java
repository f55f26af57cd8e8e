/*
 * Tracks the current memory pressure level and a set of listeners, with every method synchronized
 * on the instance. A listener is told the current level when it registers and is kept only if that
 * call does not throw. getCurrentListeners records each new level and returns a copy of the
 * listeners only when the level changed.
 */
package weblogic.utils.cmm.internal;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.jvnet.hk2.annotations.Service;

import weblogic.utils.Debug;
import weblogic.utils.cmm.MemoryPressureListener;
import weblogic.utils.cmm.MemoryPressureService;

@Service
/**
 * Internal use only
 *
 */
public class MemoryPressureServiceImpl implements MemoryPressureService {
  
  private static final boolean   isDebug     = Boolean.getBoolean("weblogic.cmm.memoryPressure.debug");
  
  /**
   * Starts at 0, so listeners registered before any level is recorded are told 0.
   */
  private int currentLevel = 0;
  /**
   * Keeps registration order and holds each listener once; registering the same listener again
   * still calls handleCMMLevel.
   */
  private final LinkedHashSet<MemoryPressureListener> listeners =
          new LinkedHashSet<MemoryPressureListener>();
  
  public MemoryPressureServiceImpl() {
  }
 
  public synchronized void registerListener(String subSystem, MemoryPressureListener listener) {
    if (listener == null) {
      return;
    }
    
    // If the listener throws here, the throwable is swallowed and the listener is never added.
    try {
      listener.handleCMMLevel(currentLevel);
    } catch (Throwable th) {
      return;
    }

    if (isDebug) {
      Debug.say("Adding listener " + listener + " to set of CMM listeners");
    }
    
    listeners.add(listener);
  }
  
  public synchronized void unregisterListener(MemoryPressureListener listener) {
    if (listener == null) {
      return;
    }
    
    boolean result = listeners.remove(listener);
    
    if (isDebug && result) {
      Debug.say("Removed listener " + listener + " to set of CMM listeners");
    }
  }

  /**
   * Records the given level and returns a snapshot of the listeners if the
   * level changed and there are listeners, otherwise null.
   */
  public synchronized List<MemoryPressureListener> getCurrentListeners(int level) {
    // Example: with listeners present and level 0, a call with 2 returns a copy and stores 2; a
    // second call with 2 returns null. With no listeners the level is still stored, so later
    // registrants are told 2.
    if (currentLevel != level && !listeners.isEmpty()) {
      currentLevel = level;
      return new ArrayList<MemoryPressureListener>(listeners);
    } else {
      currentLevel = level;
      return null;
    }
  }
}
