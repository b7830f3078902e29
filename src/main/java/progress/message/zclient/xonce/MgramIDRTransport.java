package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.zclient.Envelope;
import progress.message.zclient.IDirectSender;

/**
 * In-doubt resolution over type 23 mgrams sent straight on the connection's socket.
 */
public class MgramIDRTransport extends BaseIDRTransport {
  private final int m_channel;
  private IDirectSender m_sender;
  /**
   * Once set, no method clears it; after close or abort, sends are dropped.
   */
  private boolean m_closed = false;

  public MgramIDRTransport(boolean isBroker, int channel, String appid, IDirectSender sender,
      IIDROutboundSupport outbound, IIDRInboundSupport inbound) {
    super(isBroker, appid, outbound, inbound);
    m_channel = channel;
    m_sender = sender;
  }

  /**
   * Replacing the sender does not reopen a closed transport.
   */
  public void setSender(IDirectSender sender) {
    m_sender = sender;
  }

  public void close() {
    m_closed = true;
  }

  public void abort() {
    // Does the same as close.
    m_closed = true;
  }

  /** IDR mgrams come as mgrams (handleIDR(IMgram)), not as envelopes. */
  public void handleIDR(Envelope env) {
  }

  private void send(IMgram mgram) throws EGeneralException {
    // Sends after closing, or without a sender, are dropped with no error.
    if (m_closed || m_sender == null) {
      return;
    }
    // Each mgram is stamped with this transport's channel before it goes out.
    mgram.setChannel(m_channel);
    m_sender.sendDirect(mgram);
  }

  protected void sendRequestNoResponseRequired(IMgram mgram) throws EGeneralException {
    send(mgram);
  }

  protected void sendRequestResponseRequired(IMgram mgram) throws EGeneralException {
    send(mgram);
  }

  /**
   * The request is not used; every kind of send goes the same way.
   */
  protected void sendResponse(IMgram mgram, Envelope request) throws EGeneralException {
    send(mgram);
  }

  protected void sendResponse(IMgram mgram) throws EGeneralException {
    send(mgram);
  }
}
