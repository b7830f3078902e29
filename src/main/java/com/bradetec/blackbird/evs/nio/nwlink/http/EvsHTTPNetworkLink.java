/*
 * Provides the shared base for HTTP-based network links. Static debug switches and tuning limits
 * are read from system properties once, at class load, next to fixed request paths, header names
 * and tunnelling-parameter tokens. The create factory chooses the server or client subclass from
 * the link type. Subclasses read connection parameters through the int and boolean header-property
 * helpers, which turn missing required values or malformed integers into EEvsIOException.
 * debugHTTPMsg formats a request and its response into a single diagnostic line.
 */
package com.bradetec.blackbird.evs.nio.nwlink.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;
import com.bradetec.blackbird.evs.nio.nwlink.INetworkLinkConfig;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.net.URI;
import java.nio.channels.SelectableChannel;
import java.util.Properties;

import progress.message.resources.prMessageFormat;

/**
 * @~japanese HTTPリクエストを理解するEvsNetworkLinkの基底クラスです。
 * @~english Base class for HTTP request aware EvsNetworkLink.
 */
public abstract class EvsHTTPNetworkLink extends EvsNetworkLink 
{
    /**
     * @~japanese 単一のHTTPクライアント/サーバが開くことのできるスレッドの最大数です。
     * @~english Maximum number of threads for a single HTTP client/server to spawn.
     */
    public static int HTTP_MAX_SERVER_THREADS;
    
    /**
     * Boolean parsing gives true only for the text "true" in any letter case, so values such as
     * "1" or "yes" leave the switch off.
     */
    public static final boolean DEBUG_NEW_HTTP = new Boolean(getProperty("HTTP_DEBUG", "false")).booleanValue();
    /**
     * Turned on either by the general HTTP_DEBUG switch or by its own property; DEBUG_LIFECYCLE
     * below follows the same rule.
     */
    public static final boolean DEBUG_UNEXPECTED = DEBUG_NEW_HTTP ||
        new Boolean(getProperty("HTTP_DEBUG_UNEXPECTED", "false")).booleanValue();
    public static final boolean DEBUG_PERFORMANCE = new Boolean(getProperty("HTTP_DEBUG_PERFORMANCE", "false")).booleanValue();
    public static final boolean DEBUG_LIFECYCLE = DEBUG_NEW_HTTP ||
        new Boolean(getProperty("HTTP_DEBUG_LIFECYCLE", "false")).booleanValue();
    /**
     * This field is not final, so other code may change it later; the static block prints only its
     * value at class load. A non-numeric value here or in the other integer properties throws
     * NumberFormatException and fails class initialization.
     */
    public static int HTTP_MAX_HTTP_READ_REQUESTS = new Integer(getProperty("HTTP_MAX_READ_REQUESTS", "8")).intValue();
    /**
     * Blank final assigned in the static block below; it is independent of
     * getRequestedHeaderReserve, which returns zero.
     */
    public static final int HTTP_HEADER_RESERVE;
    public static final int HTTP_PIPELINE_DETECT_TIMEOUT = new Integer(getProperty("HTTP_PIPELINE_DETECT_TIMEOUT", "5000")).intValue();
    
    /**
     * Static initializers run in textual order, so the debug flags above are already set when this
     * block tests and prints them.
     */
    static 
    {
        HTTP_HEADER_RESERVE = new Integer(getProperty("HTTP_HEADER_RESERVE", "512")).intValue();
        
        // -1 is the default and means the property was not given; any other number, including zero
        // or other negatives, is used exactly as given.
        int httpServerThreads = new Integer(getProperty("HTTP_MAX_SERVER_THREADS", "-1")).intValue();
        if (httpServerThreads == -1)
        {
            // For example, a JVM that reports 4 available processors gets a limit of 4.
            HTTP_MAX_SERVER_THREADS = Runtime.getRuntime().availableProcessors();
        }
        else
        {
            HTTP_MAX_SERVER_THREADS = httpServerThreads;
        }
        
        if (DEBUG_NEW_HTTP)
        {
            System.out.println("DEBUG_NEW_HTTP: " + DEBUG_NEW_HTTP);
            System.out.println("HTTP_MAX_HTTP_READ_REQUESTS: " + HTTP_MAX_HTTP_READ_REQUESTS);
            System.out.println("HTTP_HEADER_RESERVE: " + HTTP_HEADER_RESERVE);
            System.out.println("HTTP_MAX_SERVER_THREADS: " + HTTP_MAX_SERVER_THREADS);
        }
    }

    /**
     * When a security manager denies property access, this prints the denied name and returns the
     * default, so class loading does not fail.
     */
    private static final String getProperty(String propName, String defValue) {
        try {
            return System.getProperty(propName, defValue);
        } catch (java.lang.SecurityException se) {
            System.out.println("Unable to read property, permissions denied for: " + propName);
            return defValue;
        }
    }

    /**
     * Fixed request paths, each a relative URI under the /SC prefix.
     */
    public static final URI CONNECT_PATH = URI.create("/SC/New");
    public static final URI WRITE_DATA_PATH = URI.create("/SC/Exist");
    public static final URI CLOSE_PATH = URI.create("/SC/Close");
    public static final URI GET_DATA_PATH = URI.create("/SC/ReqData");
    public static final URI KEEP_ALIVE_PATH = URI.create("/SC/KeepAlive");

    public static final String CONTENT_TYPE = "application/octet-stream";

    /**
     * Header names; debugHTTPMsg reads the connection id, sequence number and ack sequence number
     * headers from both requests and responses.
     */
    public static final String SONIC_HEADER_CONNECTION_ID = "ConnectionId";
    public static final String SONIC_HEADER_CONNECTION = "SonicConnection";
    public static final String SONIC_HEADER_PING_ID = "SONIC_CLIENT_PING";
    public static final String SONIC_HEADER_SEQUENCE_NUMBER = "SequenceNumber";
    public static final String SONIC_HEADER_PING_INTERVAL = "SonicPingInterval";
    public static final String SONIC_HEADER_ACK_SEQUENCE_NUMBER = "SonicAckSeqNo";
    public static final String SONIC_HEADER_PIPELINE_TEST = "SonicPipelineTest";
    protected static final String SONIC_HEADER_TUNNELING_PROTOCOL = "SonicTunnelingProtocol";
    protected static final String SONIC_HEADER_TUNNELING_PARAMS = "SonicTunnelingParams";
    
    // SonicTunnelingProtocol header values
    public static final int TUNNELING_PROTOCOL_7_0 = 0;
    public static final int TUNNELING_VERSION_7_5 = 1;
    
    // SonicTunnelingProtocol parameter tokens
    protected static final String TOKEN_CLIENT_ID = "client-id";
    protected static final String TOKEN_CLIENT_VERSION = "client-version";
    protected static final String TOKEN_SERVER_ID = "server-id";
    protected static final String TOKEN_SERVER_VERSION = "server-version";
    protected static final String TOKEN_IDLE_TIMEOUT = "idle-timeout";
    protected static final String TOKEN_MAX_MSG_SIZE = "max-msg-size";
    protected static final String TOKEN_PIPELINE_ENABLED = "pipeline-enabled";
    protected static final String TOKEN_CONNECTION_CLOSED = "closed";

    // Client Id header values
    protected static final String PARAM_ID_JAVA = "java";
        
    /**
     * Passes the configuration straight to EvsNetworkLink, because this class declares no instance
     * fields of its own.
     */
    public EvsHTTPNetworkLink(INetworkLinkConfig pNWConfig)
    {
        super(pNWConfig);
    }
    
    /**
     * Prints to stdout with the link's toString appended to identify it. When an exception is
     * given, its message is printed as well, followed by the full stack trace.
     */
    protected final void debug(String str, Throwable thrown)
    {
        if (thrown != null)
        {
            System.out.println(str + ", Related Exception: "+thrown.getMessage() + " ( " + this + " ) ");
            thrown.printStackTrace();
        }
        else
        {
            System.out.println(str + " ( " + this + " )");
        }
    }
    
    protected final void debug(String str)
    {
        debug(str, null);
    }
    
    /**
     * Looks up the request's own response so both halves appear in one line; a null request gives
     * null rather than an empty string.
     */
    public static final String debugHTTPMsg(IHTTPRequest msg)
    {
        if (msg == null)
        {
            return null;
        }
       
        return debugHTTPMsg(msg, msg.getResponse());
    }
    
    /**
     * Mirrors the request overload: it starts from the response and looks up the request that
     * produced it.
     */
    public static final String debugHTTPMsg(IHTTPResponse msg)
    {
        if (msg == null)
        {
            return null;
        }
       
        return debugHTTPMsg(msg.getHTTPRequest(), msg);
    }
    
    
    /**
     * Either side may be null, and with both null the result is the empty string. Each bracket
     * list opens with ", " because every optional header is appended with a leading separator; for
     * example, a request with only a connection id of 7 and 42 content bytes yields "[, con=7,
     * length=42]".
     */
    private static final String debugHTTPMsg(IHTTPRequest req, IHTTPResponse resp)
    {
        String ret = "";
        
        if (req != null)
        {
            ret += "Req: ";
            ret += req.getMethod();
            ret += " " + req.getRequestURI();
            ret += " " + req.getHTTPVersion();
            ret += " [";
            String con = req.getHeaderValue(SONIC_HEADER_CONNECTION_ID);
            if (con != null)
            {
                ret += ", con=" + con;
            }
            String seq = req.getHeaderValue(SONIC_HEADER_SEQUENCE_NUMBER);
            if (seq != null)
            {
                ret += ", seq=" + seq;
            }
            String ack = req.getHeaderValue(SONIC_HEADER_ACK_SEQUENCE_NUMBER);
            if (ack != null)
            {
                ret += ", ack=" + ack;
            }
            int length = req.getContentLength();
            ret += ", length=" + length;
            ret += "]";
            // The separator is added only when a response follows, so a request on its own ends at
            // "]".
            if (resp != null)
            {
                ret += " -- Resp: ";
            }
        }
        else
        {
            if (resp != null)
            {
                ret += "Resp: ";
            }
        }
        
        if (resp != null)
        {
            ret += resp.getHTTPVersion();
            ret += " " + resp.getStatusCode();
            ret += " " + resp.getReasonPhrase();
            ret += " [";
            String con = resp.getHeaderValue(SONIC_HEADER_CONNECTION_ID);
            if (con != null)
            {
                ret += ", con=" + con;
            }
            String seq = resp.getHeaderValue(SONIC_HEADER_SEQUENCE_NUMBER);
            if (seq != null)
            {
                ret += ", seq=" + seq;
            }
            String ack = resp.getHeaderValue(SONIC_HEADER_ACK_SEQUENCE_NUMBER);
            if (ack != null)
            {
                ret += ", ack=" + ack;
            }
            // The length is appended unconditionally, unlike the optional headers.
            int length = resp.getContentLength();
            ret += ", length=" + length;
            ret += "]";
        }
        
        return ret;
    }
    
    // Link type 0 is the server side; any other type gets a client link
    public static IEvsNetworkLink create(int pLinkType,
                                         SelectableChannel pNIOChannel,
                                         INetworkLinkConfig pNWConfig)
    throws EEvsIOException
    {
        if (pLinkType == 0)
        {
            return new EvsHTTPServerNetworkLink(pLinkType, pNIOChannel, pNWConfig);
        }
        else
        {
            return new EvsHTTPClientNetworkLink(pLinkType, pNIOChannel, pNWConfig);
        }
    }
    
    /**
     * A missing value throws when required and returns defValue otherwise; a present value is
     * parsed with Integer.parseInt, so "30" gives 30, while "30 " or "abc" throws EEvsIOException
     * wrapping the NumberFormatException. The required-missing exception is raised inside the try
     * block but passes through, because the catch handles only NumberFormatException.
     */
    protected final int getIntConnectionHeaderProperty(String propName, Properties props, int defValue, boolean required)
        throws EEvsIOException
    {
        String strValue = null;
        
        try
        {
            strValue = props.getProperty(propName);
            
            if (strValue == null)
            {
                if (required)
                {
                    throw new EEvsIOException(
                                              prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                                                     new Object[]{propName, strValue}));
                }
                
                return defValue;
            }
            
            return Integer.parseInt(strValue);
        }
        catch (NumberFormatException ex)
        {
            throw new EEvsIOException(
                                      prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                                             new Object[]{propName, strValue}),
                                      ex);
        }
    }
    
    /**
     * Follows the same missing and required rule as the integer helper, but a present value never
     * fails: only "true" in any letter case gives true, so "yes" or "1" give false.
     */
    protected final boolean getBooleanConnectionHeaderProperty(String propName, Properties props, boolean defValue, boolean required)
        throws EEvsIOException
    {
        String strValue = props.getProperty(propName);
        
        if (strValue == null)
        {
            if (required)
            {
                throw new EEvsIOException(
                                          prMessageFormat.format(prAccessor.getString("Invalid connection parameter {0} - {1}"),
                                                                 new Object[]{propName, strValue}));
            }
            
            return defValue;
        }
        
        return Boolean.valueOf(strValue).booleanValue();
    }
    
    /**
     * Both reserves are zero here regardless of HTTP_HEADER_RESERVE; because neither method is
     * final, subclasses can override them to request a non-zero reserve.
     */
    public int getRequestedHeaderReserve()
    {
        return (0);
    }
    
    public int getRequestedTrailerReserve()
    {
        return (0);
    }
    
}
