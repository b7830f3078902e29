/*
 * Forms one link in a chain of HttpXProtocolHandlerFactory objects, each holding the next. This
 * link always yields an UnsupportedProtocolHandler. Any request routed here therefore gets the
 * error response.
 */
package progress.message.net.http.server.direct;

import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.http.server.HttpXProtocolHandlerFactory;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class UnsupportedProtocolHandlerFactory extends HttpXProtocolHandlerFactory
{
    //----------------------------------------------------------------------
    // Private variables
    //----------------------------------------------------------------------
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
      SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }

    public UnsupportedProtocolHandlerFactory(Properties properties,
                                             HttpXProtocolHandlerFactory next)
    {
        super(properties, next);
    }

    @Override
    public IHttpRequestHandler createHandler(HttpRequest req,HttpResponse resp,SonicHttpServer server, Socket socket)
    {
          // The request, response, server and socket are not consulted. The handler is built from
          // m_properties, so it uses the configured HTTP_ERROR_CODE.
          return new UnsupportedProtocolHandler(m_properties);
    }
}
