/*
 * Base for a singly linked chain of responsibility that maps an HTTP request to a request handler.
 * Subclasses implement createHandler to return a handler for requests they recognize, or null.
 * getHandler tries this factory first and otherwise recurses into m_next, returning null when the
 * tail also declines. Chains are built through the constructor's next argument, setNext and
 * insertFactory.
 */
package progress.message.net.http.server;

import java.io.IOException;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

public abstract class HttpXProtocolHandlerFactory extends DebugObject
{
    protected HttpXProtocolHandlerFactory m_next = null;
    public Properties m_properties = null;

    private static SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat();
    static {
      SIMPLE_DATE_FORMAT.applyPattern("yy/MM/dd kk:mm:ss");
    }


    public HttpXProtocolHandlerFactory(Properties props, HttpXProtocolHandlerFactory next)
    {
        // A debug name is registered only when global debugging is on.
        super(DebugState.GLOBAL_DEBUG_ON ? "HttpProtocolHandlerFactory" : null);
        m_next = next;
        m_properties = props;
    }

    public IHttpRequestHandler getHandler(
                    HttpRequest req,
                    HttpResponse resp,
                    SonicHttpServer server,
                    Socket socket) throws IOException {
        IHttpRequestHandler handler = null;

        if((handler = createHandler(req, resp, server, socket)) == null)
        {
            if(m_next != null)
            {
                handler = m_next.getHandler(req, resp, server, socket);
            }
        }
        return handler;
    }

    public abstract IHttpRequestHandler createHandler(
                HttpRequest req,
                HttpResponse resp,
                SonicHttpServer server,
                Socket socket);

    /**
     * Counts positions from m_next: 0 places the new factory directly behind this one, and each
     * higher value moves one link further. Reaching the tail first appends the factory there, with
     * its own next link left as it was.
     */
    public void insertFactory(HttpXProtocolHandlerFactory handlerFactory, int orderNumber)
    {
        if(orderNumber == 0)
        {
            handlerFactory.setNext(m_next);
            m_next = handlerFactory;
        }
        else if(m_next == null)
        {
            m_next = handlerFactory;
        }
        else
        {
            m_next.insertFactory(handlerFactory, orderNumber-1);
        }
    }

    public void setNext(HttpXProtocolHandlerFactory next)
    {
        m_next = next;
    }

    public HttpXProtocolHandlerFactory getNext()
    {
        return m_next;
    }

}
