package progress.message.zclient;

/**
 * Something sent towards a queue that the broker may nack (refuse while the queue is blocked) and
 * that is then held back and sent again: an mgram, or a payload waiting to become one.
 */
public interface INackable {
  /**
   * The tracking number that ties a broker's nack to this message.
   */
  long getGuarenteedTrackingNum();

  byte getPriority();

  ISubject getSubject();

  String getRouting();

  boolean isPubSub();

  boolean isDiscardable();

  /**
   * The size charged to the queue limiter while this message waits.
   */
  int getLimiterSize();
}
