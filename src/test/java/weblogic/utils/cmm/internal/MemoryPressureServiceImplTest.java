/*
 * Pins the listener rules of MemoryPressureServiceImpl. A new listener is told the current level
 * straight away. getCurrentListeners records the level and returns the registered listeners when
 * the level changes, but null when it does not or when none are registered. The first test uses
 * the located service, and the others use fresh instances so no earlier level carries over.
 */
package weblogic.utils.cmm.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import weblogic.utils.LocatorUtilities;
import weblogic.utils.cmm.MemoryPressureListener;
import weblogic.utils.cmm.MemoryPressureService;

public class MemoryPressureServiceImplTest {

  static class Recorder implements MemoryPressureListener {
    final List<Integer> levels = new ArrayList<Integer>();

    public void handleCMMLevel(int level) {
      levels.add(level);
    }
  }

  @Test
  public void listenersAreToldAndReturnedOnALevelChange() {
    MemoryPressureService service = LocatorUtilities.getService(MemoryPressureService.class);
    Recorder a = new Recorder();
    service.registerListener("test", a);
    // The located service is at level 0 here, and registration passes that level straight to the
    // listener.
    assertEquals(Arrays.asList(0), a.levels);
    assertEquals(Arrays.asList(a), service.getCurrentListeners(2));
    service.unregisterListener(a);
    assertNull(service.getCurrentListeners(3));
  }

  @Test
  public void levelIsRecordedEvenWhenNothingIsReturned() {
    MemoryPressureServiceImpl service = new MemoryPressureServiceImpl();
    // No one is registered, yet level 4 is still stored, as the next registration's notification
    // shows.
    assertNull(service.getCurrentListeners(4));
    Recorder a = new Recorder();
    service.registerListener("test", a);
    assertEquals(Arrays.asList(4), a.levels);
    // The same level again is no change, so null comes back although a listener is registered.
    assertNull(service.getCurrentListeners(4));
  }

  @Test
  public void throwingListenerIsNotAddedAndOrderIsKeptWithoutDuplicates() {
    MemoryPressureServiceImpl service = new MemoryPressureServiceImpl();
    Recorder a = new Recorder();
    Recorder b = new Recorder();
    service.registerListener("test", b);
    service.registerListener("test", new MemoryPressureListener() {
      public void handleCMMLevel(int level) {
        throw new IllegalStateException();
      }
    });
    service.registerListener("test", a);
    service.registerListener("test", b);
    // The throwing listener fails while being told the level and is left out. Registering b twice
    // keeps one entry in its first place, so the order is b, then a.
    assertEquals(Arrays.asList(b, a), service.getCurrentListeners(1));
  }
}
