package progress.message.msg;

/**
 * Per-delivery state handed down the write methods of an mgram with its connection's security
 * objects. The callers so far pass none (null), so it carries nothing yet.
 */
public class MgramDeliveryContext {
}
