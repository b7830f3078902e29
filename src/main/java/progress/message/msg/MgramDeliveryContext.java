package progress.message.msg;

/**
 * The state of one delivery of an mgram to a connection, handed down the write methods of the
 * converters: an adapter that may replace the mgram by corrected ones for an older peer, and
 * whether a mgram of the wrong guaranteed format was already wrapped in this delivery.
 */
public class MgramDeliveryContext {
  /** Replaces mgrams a peer cannot take by ones it can. */
  public interface IProtocolAdapter {
    /** Whether m had to be corrected; the corrected mgrams are then taken by getNextCorrected. */
    boolean makeProtocolCorrections(IMgram m, MgramDeliveryContext ctx);

    /**
     * Corrected mgrams are taken one at a time, while hasCorrected stays true.
     */
    boolean hasCorrected();

    IMgram getNextCorrected();
  }

  /**
   * Stays null when the peer needs no corrections.
   */
  public IProtocolAdapter protocolAdapter = null;

  /**
   * Set once a wrongly formatted guaranteed mgram has been wrapped, so that the same delivery does
   * not wrap another.
   */
  public boolean guarFormatCorrected = false;
}
