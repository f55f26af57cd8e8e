package weblogic.utils.cmm;

import org.jvnet.hk2.annotations.Contract;

@Contract
/**
 * Internal use only
 * A Scrubber is a component that knows how to scrub itself of data
 * to free up memory.
 *
 */
public interface Scrubber  {

  /**
   * Called to make the implementation drop data and free memory.
   */
  public void scrubADubDub();
}
