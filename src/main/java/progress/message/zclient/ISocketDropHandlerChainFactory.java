package progress.message.zclient;

/**
 * Makes the chain of handlers a connection's lost socket is reported to.
 */
public interface ISocketDropHandlerChainFactory {
  /**
   * Called per connection; the returned handler heads its chain.
   */
  SocketDropHandler create(Connection con);
}
