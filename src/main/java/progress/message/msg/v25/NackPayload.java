package progress.message.msg.v25;

/**
 * The payload of a version 25 nack: the same fixed form as version 26's (msg.v26.NackPayload).
 */
public class NackPayload extends Payload {
  /** A nack payload for the mgram m; null for a payload template not tied to any mgram. */
  public NackPayload(Mgram m) {
    // Wraps a v26 nack payload tied to m's v26 mgram, so the bytes have v26's form.
    super(new progress.message.msg.v26.NackPayload(m == null ? null : m.getV26Mgram()));
  }

  /** The payload's bytes as they go on the wire. */
  public byte[] toByteArray() {
    // The cast holds because the constructor always wraps a v26 NackPayload.
    return ((progress.message.msg.v26.NackPayload) getV26Payload()).toByteArray();
  }

  /** Sets the tracking number in the bytes of a nack payload. */
  public static void setTrackingNumber(long number, byte[] buffer) {
    progress.message.msg.v26.NackPayload.setTrackingNumber(number, buffer);
  }
}
