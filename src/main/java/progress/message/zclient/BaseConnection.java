package progress.message.zclient;

import java.io.IOException;

import progress.message.net.ISocket;

/**
 * What the two ends of a link have in common: the client's Connection and the broker's
 * connections. It holds the socket and gives the thread that writes mgrams to it and the thread
 * that reads them.
 */
public abstract class BaseConnection extends DebugObject {
  protected ISocket m_socket;

  protected BaseConnection() {
    super(null);
  }

  public ISocket getSocket() {
    return m_socket;
  }

  public abstract Sender getSender();

  public abstract Listener getListener();

  /** Closes the socket. */
  public void close() {
    // Reads the field once, so the null check and the close act on the same socket.
    ISocket s = m_socket;
    if (s != null) {
      try {
        s.close();
      } catch (IOException e) {
        // A failed close is only logged in debug mode, and close never throws.
        if (DEBUG) {
          debug("close: " + e);
        }
      }
    }
  }
}
