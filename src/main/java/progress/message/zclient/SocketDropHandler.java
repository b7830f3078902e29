package progress.message.zclient;

/**
 * A link of the chain that handles the loss of a connection's socket; a handler that does not
 * settle the loss forwards it to its successor.
 */
public abstract class SocketDropHandler extends DebugObject {
  /**
   * The next link of the chain; null at the end of the chain.
   */
  private SocketDropHandler m_successor;

  protected SocketDropHandler(String name) {
    super(name);
  }

  /**
   * Replaces any earlier successor rather than adding to the chain.
   */
  public void setSuccessor(SocketDropHandler successor) {
    m_successor = successor;
  }

  /**
   * An implementation that does not settle the loss calls forward with the same arguments.
   */
  public abstract void socketDropped(int errcode, int errinfo, ConnectionContext context);

  protected void forward(int errcode, int errinfo, ConnectionContext context) {
    // At the end of the chain an unsettled loss goes no further and is dropped.
    if (m_successor != null) {
      m_successor.socketDropped(errcode, errinfo, context);
    }
  }
}
