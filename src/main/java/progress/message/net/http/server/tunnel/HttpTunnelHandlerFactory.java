/*
 * Returns the shared tunnel handler for request paths starting with /SC/ and null for any other
 * path. On every call it first makes sure the properties hold a positive cleanup interval, falling
 * back to the broker configuration when the factory's own value is missing or not positive.
 */
package progress.message.net.http.server.tunnel;

import java.net.Socket;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.broker.Config;
import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class HttpTunnelHandlerFactory extends HttpXProtocolHandlerFactory {

  String TUNNEL_PATH = "/SC/";

  public HttpTunnelHandlerFactory(Properties properties,
      HttpXProtocolHandlerFactory next) {
    super(properties, next);
  }

  @Override
  public IHttpRequestHandler createHandler(HttpRequest request,
      HttpResponse response, SonicHttpServer server, Socket socket) {

    String interval = null;
    // A set but non-numeric value makes parseInt throw here. For example, a configured 0 is
    // replaced by the broker's value, or removed if that value is also unset or not positive.
    if (m_properties == null
        || null == (interval = (String) m_properties
            .get("HTTP_CONNECTION_CLEANUP_INTERVAL"))
        || Integer.parseInt(interval) <= 0) {
      // fall back to the broker configuration
      if (m_properties == null) {
        m_properties = new Properties();
      }
      interval = Config.HTTP_CONNECTION_CLEANUP_INTERVAL;
      if (interval != null && Integer.parseInt(interval) > 0) {
        m_properties.put("HTTP_CONNECTION_CLEANUP_INTERVAL",
            interval);
      } else {
        m_properties.remove("HTTP_CONNECTION_CLEANUP_INTERVAL");
      }
    }

    IHttpRequestHandler handler = null;

    // check to make sure we are processing /SC requests
    // the actual /SC requests will be checked for later
    // with each individual message.
    String path = request.getPath();
    if (path.startsWith(TUNNEL_PATH)) {
      // The properties matter only when the handler does not exist yet; after that the same
      // instance comes back unchanged.
      handler = HttpTunnelHandler.getTunnelHandler(m_properties);
    }
    return handler;
  }
}
