/*
 * Returns the shared tunnel handler for request paths beginning with /SC/ and null for any other
 * path. Before that it fills in the cleanup interval property, falling back to the broker's
 * configured value when the property is missing or not positive.
 */
package progress.message.net.https.server.tunnel;

import java.net.Socket;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

/**
 * Creates the HTTPS tunnel handler for requests on the tunnel path.
 */
public class HttpsTunnelHandlerFactory
  extends HttpXProtocolHandlerFactory
{
  String TUNNEL_PATH = "/SC/";

  public HttpsTunnelHandlerFactory(Properties properties, HttpXProtocolHandlerFactory next)
  {
    super(properties, next);

  }
  /**
   * createHandler
   *
   * @param request HttpRequest
   * @param response HttpResponse
   * @param server SonicHttpServer
   * @param socket Socket
   * @return IHttpRequestHandler
   */
  @Override
  public IHttpRequestHandler createHandler(HttpRequest request,
                                           HttpResponse response,
                                           SonicHttpServer server,
                                           Socket socket)
  {
    String interval = null;
      // A missing or non-positive property (for example "0") is replaced by the broker value; if
      // that is also missing or not positive the key is removed so the handler keeps its 60000 ms
      // default. A non-numeric value throws NumberFormatException.
      if (m_properties == null ||
          (interval =
           (String) m_properties.get("HTTP_CONNECTION_CLEANUP_INTERVAL")) == null
          || Integer.parseInt(interval) <= 0) {
        // use default HTTP connection cleanup interval
        if (m_properties == null)
          m_properties = new Properties();
        interval =
            progress.message.broker.Config.HTTP_CONNECTION_CLEANUP_INTERVAL;
        if (interval != null && Integer.parseInt(interval) > 0) {
          m_properties.put("HTTP_CONNECTION_CLEANUP_INTERVAL", interval);
        } else {
          m_properties.remove("HTTP_CONNECTION_CLEANUP_INTERVAL");
        }
      }

    IHttpRequestHandler handler = null;
    String path = request.getPath();

    if (path.startsWith(TUNNEL_PATH))
    {
      // Because the handler is a singleton, these properties take effect only on the first call
      // that creates it.
      handler = HttpsTunnelHandler.getTunnelHandler(m_properties);
    }

    return handler;

  }
}
