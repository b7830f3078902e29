/*
 * Per-socket HTTP connection that sends every parsed request to the shared HttpConnectionHandler
 * instead of to HTTP contexts.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpContext;
import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

class SonicHttpConnection extends HttpConnection
{
  SonicHttpServer m_server;
  Socket m_socket;
  private HttpConnectionHandler m_httpConnectionHandler;

  public SonicHttpConnection(SonicHttpServer listener,
                             Socket socket,
                             HttpConnectionHandler httpConnectionHandler,
                             boolean tcpNoDelay) throws IOException
  {
      super(listener,
            socket.getInetAddress(),
            socket.getInputStream(),
            socket.getOutputStream(),
            socket);

      m_server = listener;
      m_socket = socket;
      m_socket.setTcpNoDelay(tcpNoDelay);
      m_httpConnectionHandler = httpConnectionHandler;
      // Reads the static broker read timeout when the connection is made, so it uses the value set
      // by the most recently configured server. A blocked read fails after that many milliseconds,
      // 20000 by default.
      m_socket.setSoTimeout( SonicHttpServer.HTTP_BROKER_READ_TIMEOUT);
  }

  protected HttpContext service( HttpRequest req, HttpResponse resp)
                           throws HttpException, IOException
  {
    m_httpConnectionHandler.handle(m_server, req, resp, m_socket);
    // No HttpContext serves the request; the handler chain deals with it entirely.
    return null;
  }

}
