package progress.message.zclient;

/**
 * An object stored under a subject (or subject pattern) in a SubjectTable. Objects with a local
 * effect are collected by the search; the others take part through prefixMatch.
 */
public interface ISubjectMatchObject {
  /**
   * Called for each matching subject during a search, for objects without a local effect.
   */
  void prefixMatch(ISubject subject, SearchResults result);

  /** Whether the object is collected into the search's local results. */
  boolean localEffect();

  /**
   * Whether deliveries for this object may be batched.
   */
  boolean isBatchable();

  /**
   * The flag decides atomicity for non-durable objects.
   */
  boolean isBatchAtomic(boolean batchAtomicIfNonDurable);
}
