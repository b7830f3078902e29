package progress.message.zclient;

import java.util.Collection;

/**
 * Restricts the parts (tracked single subjects) of a multi-subject message that one receiver gets.
 */
public interface ISubjectFilter {
  /** The part of s this filter lets through, or null when none. */
  ISubject filter(ISubject s);

  /** The tracking numbers of the parts of s this filter lets through. */
  Collection filterTrackingNums(ISubject s);

  /**
   * Stops letting through the part of s with that tracking number.
   */
  void removeTrackingNum(ISubject s, short tracking);

  /**
   * The number of parts the filter lets through.
   */
  short filterSize();

  ISubjectFilter protectedClone();
}
