package progress.message.msg.v25;

/**
 * The payload of a version 25 queue flow control mgram (block or resume of a destination): the
 * same form as version 26's (msg.v26.QueueFlowControlPayload).
 */
public final class QueueFlowControlPayload {
  /**
   * Static helpers only; never instantiated.
   */
  private QueueFlowControlPayload() {
  }

  /** The payload's bytes: whether the destination is a routing one, and its UTF name. */
  public static byte[] createPayload(boolean routing, byte[] utfDestination, int utfLength) {
    // Delegates, so both versions build identical bytes.
    return progress.message.msg.v26.QueueFlowControlPayload.createPayload(routing, utfDestination, utfLength);
  }
}
