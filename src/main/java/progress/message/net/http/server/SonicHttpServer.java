/*
 * Thread-pooled socket server that listens on the acceptor port and also acts as an HTTP listener.
 * A pool thread handles each accepted socket through a SonicHttpConnection, which passes every
 * request to the HttpConnectionHandler built in the constructor. That handler is also registered
 * with the HTTPAcceptor configured for the port. addHttpConnection puts HttpConnectionSocket
 * objects on m_connectionQueue, and acceptHttpConnection takes them off for
 * ProgressHttpServerSocket.accept. The constructor flag selects plain HTTP (true) or HTTPS answers
 * for the scheme, integral and confidential queries, and the static tuning fields are shared, so
 * any construction can change them for all instances.
 */
package progress.message.net.http.server;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Properties;

import org.mortbay.http.HttpConnection;
import org.mortbay.http.HttpHandler;
import org.mortbay.http.HttpListener;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpServer;
import org.mortbay.util.ThreadedServer;

import progress.message.broker.AcceptorHolder;
import progress.message.broker.Config;
import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundHolder;
import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.SafeQueue;
import progress.message.net.http.server.tunnel.HttpConnectionSocket;

public class SonicHttpServer extends ThreadedServer implements HttpListener
{
    /**
     * Static, so HTTP_DEBUG = TRUE on any instance turns debugging on for every instance; nothing
     * here turns it back off.
     */
    protected static boolean DEBUG = Config.HTTP_DEBUG_DEFAULT;
    protected static int HTTP_MAX_THREADS = 512;
    protected static int HTTP_MIN_THREADS = 2;
    protected static int HTTP_THREAD_IDLE_TIMEOUT = 60000;
    /**
     * Milliseconds; becomes each connection's socket read timeout and is replaced by any positive
     * HTTP_BROKER_READ_TIMEOUT property.
     */
    protected static int HTTP_BROKER_READ_TIMEOUT = 20000;
    /**
     * Static; each construction with properties rewrites it, setting it back to true when
     * TCP_NODELAY is absent.
     */
    protected static boolean TCP_NODELAY = true;

    protected transient HttpServer m_server;
    /**
     * Thread threshold for isLowOnResources; when it is not positive, the minimum thread count is
     * used instead.
     */
    protected int m_lowResources;
    protected transient boolean m_isLow;
    protected transient boolean m_isOut;
    /**
     * Time of the last low or out warning in milliseconds; the low state clears no sooner than
     * 1000 ms after it.
     */
    protected transient long m_warned;

    protected SafeQueue m_connectionQueue = new SafeQueue();
    protected Hashtable m_props = null;
    protected HttpConnectionHandler m_httpConnectionHandler;
    private static final long serialVersionUID = 3258135764704571445L;
    /**
     * True for plain HTTP, false for the HTTPS variant; fixed at construction.
     */
    private boolean m_isSonicHttpServer;

    public SonicHttpServer(ProgressInetAddress bindAddr,
                           int acceptorPort,
                           Properties props) throws IOException
    {
        // Builds the plain HTTP variant.
        this(bindAddr, acceptorPort, props, true);
    }

    public SonicHttpServer(ProgressInetAddress bindAddr,
                           int acceptorPort,
                           Properties props,
                           boolean isSonicHttpsServer) throws IOException
    {
        super( bindAddr == null ? null : bindAddr.getDelegateInetAddress(), acceptorPort);
        m_isSonicHttpServer = isSonicHttpsServer;
        if( Config.DS_DEBUG ) {
            if(m_isSonicHttpServer) {
                System.out.println("SonicHttpServer.ctor: properties = " + props);
            }
            else {
                System.out.println("SonicHttpsServer.ctor: properties = " + props);
            }
        }
        Object  o;
        int     i;

        // Set thread characteristics, etc.
        int maxThreads = HTTP_MAX_THREADS;
        int minThreads = HTTP_MIN_THREADS;
        int idleTimeout = HTTP_THREAD_IDLE_TIMEOUT;
        String m_httpXProtocols[] = null;
        String m_httpXFactories[] = null;
        String m_httpXPropfiles[] = null;
        HTTPDirectInboundHolder httpDirectInboundHolder = null;

        // Without properties, every setting keeps its default and no HTTP direct inbound protocols
        // are loaded.
        if (props != null) {
            m_props = props;
            o = m_props.get("HTTP_DEBUG");
            if (o != null) {
                String value = (String)o;
                if ( value.equalsIgnoreCase("TRUE")) {
                    DEBUG = true;
                    HttpConnectionHandler.DEBUG = true;
                }
            }
            // A setting applies only when present and in range. The thread counts must be Integer,
            // the idle timeout any Number and the later timeouts Long, or the cast throws
            // ClassCastException.
            o = m_props.get("HTTP_MIN_THREADS");
            if(o != null) {
                if((i = ((Integer)o).intValue()) > 0) {
                    minThreads = i;
                }
            }

            o = m_props.get("HTTP_MAX_THREADS");
            if(o != null) {
                if((i = ((Integer)o).intValue()) > 0) {
                    // The maximum is read after the minimum and kept above it: with
                    // HTTP_MIN_THREADS 10 and HTTP_MAX_THREADS 4 the maximum becomes 11, while a
                    // maximum equal to the minimum is kept.
                    maxThreads = i < minThreads ? minThreads+1 : i;
                }
            }
            o = m_props.get("HTTP_THREAD_IDLE_TIMEOUT");
            if(o != null) {
                // Zero is accepted here, unlike the other numeric settings.
                if((i = ((Number)o).intValue()) >= 0) {
                    idleTimeout = i;
                }
            }

            o = m_props.get("HTTP_CLIENT_IDLE_TIMEOUT");
            if(o != null) {
               // The Long value is truncated to int by intValue.
               if((i = ((Long)o).intValue()) > 0) {
                  if (DEBUG) {
                     System.out.println("HTTP_CLIENT_IDLE_TIMEOUT = " + i);
                  }
                  // Set on the HttpConnectionSocket class, not on this server.
                  HttpConnectionSocket.setClientIdleTimeout(i);
               }
            }

            o = m_props.get("HTTP_CLIENT_READ_TIMEOUT");
            if(o != null)
            {
               if((i = ((Long)o).intValue()) > 0)
               {
                  if (DEBUG) {
                     System.out.println("HTTP_CLIENT_READ_TIMEOUT = " + i);
                  }
                  HttpConnectionSocket.setClientReadTimeout(i);
               }
            }

            o = m_props.get("HTTP_BROKER_READ_TIMEOUT");
            if(o != null)
            {
               if((i = ((Long)o).intValue()) > 0)
               {
                  if (DEBUG) {
                     System.out.println("HTTP_BROKER_READ_TIMEOUT = " + i);
                  }
                  // Stored in the static field, so connections created afterwards by any server
                  // use it.
                  HTTP_BROKER_READ_TIMEOUT = i;
               }
            }

            Boolean b =  (Boolean)m_props.get("TCP_NODELAY");
            TCP_NODELAY = (b==null ? true : b.booleanValue());

            httpDirectInboundHolder = (HTTPDirectInboundHolder)m_props.get("HTTP_DIRECT_INBOUND_HOLDER");
            if(Config.DS_DEBUG) {
                if(m_isSonicHttpServer) {
                    System.out.println("SonicHttpServer.ctor: HTTP Direct Inbound holder = " + httpDirectInboundHolder);
                }
                else {
                    System.out.println("SonicHttpsServer.ctor: HTTP Direct Inbound holder = " + httpDirectInboundHolder);
                }
            }
            if (httpDirectInboundHolder == null) {
                m_httpXProtocols = (String[])m_props.get("HTTP_X_PROTOCOLS");
                m_httpXFactories = (String[])m_props.get("HTTP_X_FACTORIES");
                m_httpXPropfiles = (String[])m_props.get("HTTP_X_PROPFILES");
            }
        }
        // Built even with a null holder; its chain then holds only the tunnel and
        // unsupported-protocol factories.
        m_httpConnectionHandler=
                new HttpConnectionHandler(httpDirectInboundHolder);

        AcceptorHolder ah = AcceptorHolder.getAcceptorHolder();
        HTTPAcceptor    httpAcceptor = ah.findHttpAcceptor(acceptorPort);

        // Ports without a configured HTTP acceptor skip registration; the handler still serves
        // this server's own connections.
        if (httpAcceptor != null)
        {
           httpAcceptor.registerConnectionHandler(m_httpConnectionHandler);
        }

        // Pool limits are applied after all properties are read, so the clamped values are the
        // ones used.
        setMaxThreads(maxThreads);
        setMinThreads(minThreads);
        setMaxIdleTimeMs(idleTimeout);

        setTcpNoDelay(TCP_NODELAY);
        setDaemon(true);

        if (DEBUG)
        {
           System.out.println("HTTP_MAX_THREADS = " + maxThreads);
           System.out.println("HTTP_MIN_THREADS = " + minThreads);
           System.out.println("HTTP_THREAD_IDLE_TIMEOUT = " + idleTimeout);
           System.out.println("TCP_NODELAY = " + TCP_NODELAY);
           System.out.println("setDaemon() = " + true);
        }
        // Only the plain variant creates its own HttpServer and registers as its listener; the
        // HTTPS variant's m_server stays null until setHttpServer is called.
        if(m_isSonicHttpServer) {
            m_server = new HttpServer();
            if(bindAddr!=null) {
                setHost(bindAddr.getHostAddress(false) );
            }
            m_server.addListener(this);
        }
    }

   public static boolean getDebug() {
      return DEBUG;
   }

    /**
     * Customize Request.
     * Override this method to provide customization of the request.
     */
    public void customizeRequest(HttpConnection connection, HttpRequest request)
    {}

    /** Set the HttpServer instance.
     * Setting the HttpServer instance to a listener means you cannot
     * share it between multiple servers.
     * @param httpServer The httpServer to set.
     */
    public void setHttpServer(HttpServer httpServer)
    {
        // A listener belongs to one HttpServer: switching to a different server while one is set
        // throws, while null or the same server is allowed.
        if (httpServer!=null && m_server!=null && m_server!=httpServer)
            throw new IllegalStateException("Cannot share listeners");

        m_server = httpServer;
    }

    /** Get the HttpServer.
     * Listeners can only be associated with a single server.
     * @return Returns the httpServer.
     */
    public HttpServer getHttpServer()
    {
        return m_server;
    }

    /**
     * @return Returns the defaultScheme: "http", or "https" for the HTTPS server.
     */
    public String getDefaultScheme()
    {
      String scheme;
      if(!m_isSonicHttpServer) {
         scheme = "https";
      }
      else {
         scheme = "http";
      }
      return scheme;
    }

    public void addHttpConnection(HttpConnectionSocket s)
    {
       if (m_connectionQueue != null) {
          m_connectionQueue.add(s);
       }
    }

    public HttpConnectionSocket acceptHttpConnection()
    {
       HttpConnectionSocket s = null;

       try
       {
          // An interrupt during remove makes this return null.
          s = (HttpConnectionSocket)m_connectionQueue.remove();
       }
       catch(InterruptedException ie)
       {
       }
       return s;
    }

    /**
     * Runs on a pool thread for each accepted socket; handle() serves requests on it, and any
     * exception is caught here and not rethrown.
     */
    protected void handleConnection(Socket connection)
        throws IOException
    {
       try {
          HttpConnection httpConnection =
                  new SonicHttpConnection(this, connection,
                                        m_httpConnectionHandler, TCP_NODELAY);
          httpConnection.handle();
       } catch (Exception e) {
       }
    }

    /**
     * @return Recomended buffer size (8192)
     */
    public int getBufferSize()
    {
        return 8192;
    }

    /**
     * @return Recomended header size (512)
     */
    public int getBufferReserve()
    {
        return 512;
    }

    public void persistConnection(HttpConnection connection)
    {}

    public boolean isLowOnResources()
    {
        // Free capacity is unstarted threads plus idle ones: with max 512, 511 threads, 0 idle and
        // threshold 2, 1 + 0 < 2 reports low.
        int spare=getMaxThreads()-getThreads();
        int lr=m_lowResources>0?m_lowResources:getMinThreads();

        boolean low = spare+getIdleThreads() < lr;
        // Logs only on entering the low state. Low and out flags clear only after resources
        // recover and at least 1000 ms have passed since the last warning.
        if (low && !m_isLow)
        {
            try{BrokerComponent.getComponentContext().logMessage("LOW ON THREADS (("+getMaxThreads()+"-"+getThreads()+"+"+getIdleThreads()+")<"+getMinThreads()+") on " + this, 2);}catch(Throwable t){}
            m_warned=System.currentTimeMillis();
            m_isLow=true;
        }
        else if (!low && m_isLow && System.currentTimeMillis()-m_warned>1000)
        {
            m_isOut=false;
            m_isLow=false;
        }
        return low;
    }

    public boolean isOutOfResources()
    {
        // Out means the pool is at its maximum with no idle thread; it also sets the low flag, so
        // isLowOnResources detects recovery.
        boolean out = getThreads()==getMaxThreads() && getIdleThreads()==0;
        if (out && !m_isOut)
        {
            try{BrokerComponent.getComponentContext().logMessage("OUT OF THREADS: " + this, 2);}catch(Throwable t){}
            m_warned=System.currentTimeMillis();
            m_isLow=true;
            m_isOut=true;
        }
        return out;
    }


    /**
     * Only the HTTPS variant reports integral and confidential connections, on its own listening
     * port; the plain variant reports port 0.
     */
    public boolean isIntegral(HttpConnection connection)
    {
       boolean integral;
       if(!m_isSonicHttpServer) {
           integral = true;
       }
       else {
           integral = false;
       }
       return integral;
    }

    public String getIntegralScheme()
    {
        return "https";
    }

    public int getIntegralPort()
    {
        int port;
        if(!m_isSonicHttpServer) {
            port = getPort();
        }
        else {
            port = 0;
        }
        return port;
    }


    public boolean isConfidential(HttpConnection connection)
    {
       boolean conf;
       if(!m_isSonicHttpServer) {
           conf = true;
       }
       else {
           conf = false;
       }
       return conf;
    }

    public String getConfidentialScheme()
    {
        return "https";
    }

    public int getConfidentialPort()
    {
        int port;
        if(!m_isSonicHttpServer) {
            port = getPort();
        }
        else {
            port = 0;
        }
        return port;
    }

    public HttpHandler getHttpHandler()
    { 
        // No HttpHandler is supplied; requests are handled through handleConnection.
        return null; 
    }
}
