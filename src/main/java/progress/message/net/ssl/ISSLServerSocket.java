package progress.message.net.ssl;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * A listening SSL socket of a provider.
 */
public interface ISSLServerSocket
{
  /**
   * The plain listening socket, for options not covered here.
   */
  public ServerSocket getImpl();

  /**
   * Returns the accepted socket as a provider SSL socket.
   */
  public ISSLSocket accept() throws IOException;

  public void setSoTimeout(int timeout) throws IOException;
}
