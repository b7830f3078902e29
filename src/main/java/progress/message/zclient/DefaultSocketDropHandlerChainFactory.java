package progress.message.zclient;

/**
 * A Factory for creating the default Socket Drop Handler chain for a client connection.
 */
public class DefaultSocketDropHandlerChainFactory implements ISocketDropHandlerChainFactory {

  public DefaultSocketDropHandlerChainFactory() {
  }

  /**
   * @see progress.message.zclient.ISocketDropHandlerChainFactory#create(progress.message.zclient.Connection)
   */
  public SocketDropHandler create(Connection con) {
    
    // Build the chain of socket drop handlers
    SocketDropHandler front = null;
    // The default handler always ends the chain. When fault tolerance is enabled, the
    // fault-tolerant handler sits in front of it.
    SocketDropHandler deflt = new DefaultDropHandler(con);
    deflt.setSuccessor(null);
    if (con.isFaultToleranceEnabled()) {
      front = new FaultTolerantDropHandler(con);
      front.setSuccessor(deflt);
    } else {
      front = deflt;
    }
    return front;
  }

}
