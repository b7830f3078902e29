/*
 * Chooses which IHttpRequestHandler serves each incoming HTTP request by walking a chain of
 * protocol handler factories. The constructor puts an UnsupportedProtocolHandlerFactory at the
 * tail and an HttpTunnelHandlerFactory in front of it. When HTTP direct is enabled, it also places
 * one reflectively loaded factory per configured inbound protocol ahead of those two. Each request
 * goes to the chain head and passes down until a factory returns a handler; if none does, a fresh
 * unsupported-protocol handler is used. insertProtocolFactory can splice more factories in by
 * position after construction.
 */
package progress.message.net.http.server;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.broker.Config;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.broker.HTTPDirectInboundProtocolHolder;
import progress.message.net.http.server.direct.UnsupportedProtocolHandlerFactory;
import progress.message.net.http.server.tunnel.HttpTunnelHandlerFactory;
import progress.message.resources.prMessageFormat;

public class HttpConnectionHandler
{
    private HttpXProtocolHandlerFactory m_protocolHandlerFactory = null;
    String m_httpXProtocols[] = null;
    String m_httpXFactories[] = null;
    String m_httpXPropfiles[] = null;
    /**
     * Formats the timestamp in the class-not-found log message, using a 1 to 24 hour clock (kk).
     */
    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
      SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }
    public static boolean DEBUG = false;

    public HttpConnectionHandler(HTTPDirectInboundHolder httpDirectInboundHolder)
    {
      if (Config.DS_DEBUG) {
          System.out.println("SonicHttpServer.ctor: HTTP Direct Inbound holder = " +
                             httpDirectInboundHolder);
      }
      // Tail of the chain: its next link is null, so the recursive lookup stops here.
      HttpXProtocolHandlerFactory currentHandler = new UnsupportedProtocolHandlerFactory(
                                                        (Properties)null, null);
      // Each loaded factory goes in front of the current head, so factories are tried in reverse
      // enumeration order: with protocols P1 then P2 the chain becomes P2 -> P1 -> tunnel ->
      // unsupported.
      HttpXProtocolHandlerFactory nextHandler =
              new HttpTunnelHandlerFactory((Properties)null, currentHandler);

      if (Config.ENABLE_HTTP_DIRECT) {
          if (httpDirectInboundHolder != null) {
            Enumeration e =
                    httpDirectInboundHolder.getHTTPDirectInboundProtocolHolders();
            while (e.hasMoreElements()) {
                HTTPDirectInboundProtocolHolder protocolHolder =
                        (HTTPDirectInboundProtocolHolder)e.nextElement();
                HttpXProtocolHandlerFactory loadedHandler = loadHttpFactory( protocolHolder, nextHandler );
                // A failed load returns null and leaves the chain as it was, so one bad protocol
                // entry does not drop the others.
                if (loadedHandler != null) {
                    nextHandler = loadedHandler;
                }
            }
          }

      }

      m_protocolHandlerFactory = nextHandler;
    }

    /**
     * Position 0 makes the factory the new head; position n puts it after n existing factories.
     * For A -> B -> C and n = 1, A.insertFactory(f, 0) gives A -> f -> B -> C. A position past the
     * end appends f after the last factory.
     */
    public void insertProtocolFactory(HttpXProtocolHandlerFactory handlerFactory,
                                      int orderNumber) throws IndexOutOfBoundsException {
        if( orderNumber < 0 )
        {
            throw new IndexOutOfBoundsException("index must be greater than or equal to zero.");
        }

        if( orderNumber == 0 )
        {
            handlerFactory.setNext(m_protocolHandlerFactory);
            m_protocolHandlerFactory = handlerFactory;
        }
        else
        {
            m_protocolHandlerFactory.insertFactory(
                                                handlerFactory, orderNumber-1);
        }
    }

    public IHttpRequestHandler loadMatchingHandler( SonicHttpServer server,
                                                    HttpRequest req,
                                                    HttpResponse resp,
                                                    Socket socket) throws IOException {
        IHttpRequestHandler handler = m_protocolHandlerFactory.getHandler(req, resp, server, socket);

        if (handler == null) {
            // No factory in the chain accepted the request, so a new unsupported-protocol factory
            // is built for this call and asked for a handler with all arguments null.
            HttpXProtocolHandlerFactory unsupportedHandlerFactory = new UnsupportedProtocolHandlerFactory((Properties)null, null);

            handler = unsupportedHandlerFactory.createHandler(null, null, null, null);
        }
        return handler;
    }

    public void handle(SonicHttpServer server,
                       HttpRequest req,
                       HttpResponse resp,
                       Socket socket) throws IOException {

        IHttpRequestHandler handler = m_protocolHandlerFactory.getHandler(req, resp, server, socket);
        if (handler == null) {
            HttpXProtocolHandlerFactory unsupportedHandlerFactory = new UnsupportedProtocolHandlerFactory((Properties)null, null);

            handler = unsupportedHandlerFactory.createHandler(null, null, null, null);
        }
        handler.handle(req, resp, server, socket);
    }

    /**
     * Loads the class named by the holder and calls its first public constructor, as listed by
     * getConstructors, with (Properties, next factory); that constructor must accept those two
     * arguments. Returns null for a null holder or when loading or construction fails. A missing
     * class is logged at level 2; other reflective failures print a stack trace.
     */
    public HttpXProtocolHandlerFactory loadHttpFactory(HTTPDirectInboundProtocolHolder protocolHolder, HttpXProtocolHandlerFactory nextFactory) {
        if (protocolHolder == null)
            return null;
        String inboundProtocol = protocolHolder.getInboundProtocol();
        String inboundFactoryName = protocolHolder.getInboundFactory();

        if (Config.DS_DEBUG) {
            System.out.println("HttpConnectionHandler.ctor: Http Direct inbound protocol = " + inboundProtocol + ", inbound factory name = " + inboundFactoryName);
        }
        Properties props = new Properties();

        // The new factory can find its protocol settings under the key HTTP_INBOUND_HOLDER.
        props.put("HTTP_INBOUND_HOLDER", protocolHolder);

        HttpXProtocolHandlerFactory factory = null;

        try {
        Class factoryClass = Class.forName(inboundFactoryName);
        Constructor protoFactoryCtor = factoryClass.getConstructors()[0];
        Object[] factoryCtorArgs = {props, nextFactory};

        factory = (HttpXProtocolHandlerFactory)protoFactoryCtor.newInstance(factoryCtorArgs);

        } catch (ClassNotFoundException cnfe) {
           Object[] obj = new Object[] {inboundFactoryName, SIMPLE_DATE_FORMAT.format(new Date(System.currentTimeMillis()))};
           String message = prAccessor.getString("HTTP_X_FACTORY_CLASS_NOT_FOUND");

           BrokerComponent.getComponentContext().logMessage(prMessageFormat.format(message, obj), 2);
        } catch (InstantiationException ie) {
            ie.printStackTrace();
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch(InvocationTargetException ite) {
            ite.printStackTrace();
        }

        return factory;
    }

}
