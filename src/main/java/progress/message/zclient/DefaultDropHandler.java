package progress.message.zclient;

/**
 * The last handler of a lost socket: the socket is closed and the connection and its channels
 * are told they are disconnected.
 */
class DefaultDropHandler extends SocketDropHandler {
  private final Connection m_con;

  DefaultDropHandler(Connection con) {
    super("DefaultDropHandler");
    m_con = con;
  }

  public void socketDropped(int errcode, int errinfo, ConnectionContext context) {
    // Closed first, so the channels are told only after the socket is gone.
    context.close();
    Connection[] channels = context.getChannels();
    for (int i = 0; i < channels.length; i++) {
      // m_con is skipped here so it is told only once, and last.
      if (channels[i] != m_con) {
        channels[i].connectionDropped(errcode, errinfo);
      }
    }
    m_con.connectionDropped(errcode, errinfo);
  }
}
