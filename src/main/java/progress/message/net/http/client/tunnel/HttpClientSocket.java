/*
 * Emulates a stream socket over HTTP POST requests. The constructor registers with the server by
 * posting to the new-connection path and reads back a connection id and a ping interval. It then
 * starts a daemon requester thread that keeps posting to the data-request path and queues each
 * response body for the socket's input stream, and a daemon pinger that sends keep-alive posts
 * after a quiet period. Bytes written to the output stream are buffered and posted to the
 * existing-connection path in pieces of at most HTTP_REQUEST_SIZE. The threads share
 * socketClosing, m_url (cleared on close) and the last-response time; close() flushes, stops the
 * pinger, posts a close request, interrupts the requester and leaves an end marker so blocked
 * readers get end of stream.
 */
package progress.message.net.http.client.tunnel;

import com.bradetec.net.http.HttpHelper;

import java.applet.Applet;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.net.ProgressInetAddress;
import progress.message.util.URLUtil;
import progress.message.zclient.SessionConfig;

import java.util.Base64;

public class HttpClientSocket extends Socket implements Runnable {

  /**
   * Posted once by connect() to register; the response must carry the connection id and
   * ping-interval headers. The pinger also posts its keep-alives to this URL, since it uses m_url.
   */
  public final static String NEW_CONNECTION_URI = "/SC/New";

  /**
   * Push path: each POST from flush() carries written bytes here, with the connection id and a
   * push sequence number.
   */
  public final static String EXISTIN_CONNECTION_URI = "/SC/Exist";

  /**
   * Posted by doClose() with Connection: close headers to end the server-side connection.
   */
  public final static String CLOSE_CONNECTION_URI = "/SC/Close";

  /**
   * Polled by the requester thread; the body of each 200 reply becomes input for the socket's
   * InputStream.
   */
  public final static String REQUEST_DATA_URI = "/SC/ReqData";

  public static final String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

  public static final String HTTP_HEADER_CONNECTION = "Connection";

  /**
   * Set by the server in the registration reply and echoed on later pull, push and close requests
   * so the server can match them to this socket.
   */
  public static final String SONIC_HEADER_CONNECTION_ID = "ConnectionId";

  /**
   * Sent on pull and push requests as the client's counter, and read back from pull replies as the
   * message id used to drop repeats.
   */
  public static final String SONIC_HEADER_SEQUENCE_NUMBER = "SequenceNumber";

  /**
   * Read from the registration reply into idleTimeout; required, since a missing or non-numeric
   * value fails the try in connect().
   */
  public static final String SONIC_HEADER_PING_INTERVAL = "SonicPingInterval";

  /**
   * Retry limit shared by connect(), doHTTPConnection(), the requester, the pinger and flush();
   * set by the HTTP_RETRY_ATTEMPTS property.
   */
  private int HTTP_RETRY_ATTEMPTS = 3;

  /**
   * Pause in milliseconds between requester and push retries; unlike the other settings it is not
   * read from the properties.
   */
  private int HTTP_RETRY_SLEEP_TIME = 1000;

  /**
   * Largest body of one push POST and the buffer size past which write() flushes; parsed with
   * Integer.parseInt, so a non-numeric property makes the constructor throw.
   */
  private int HTTP_REQUEST_SIZE = 64 * 1024;

  private boolean HTTP_ALLOW_INTERACTION = true;

  /**
   * When true the constructor resolves the host once and builds every URL from the address instead
   * of the name.
   */
  private boolean HTTP_MAP_HOST_TO_IP = true;

  private boolean HTTP_DEBUG_READ = false;

  private boolean HTTP_DEBUG_SEND = false;

  private boolean HTTP_DEBUG_CONNECT = false;

  private boolean HTTP_DEBUG_THREAD = false;

  private boolean HTTP_DEBUG_CLOSE = false;

  private boolean HTTP_DEBUG_FAILURE = false;

  //Properties for this connection
  private Object m_props = null;

  /**
   * Registration URL, possibly rewritten for a proxy, and the ping target. close() sets it to
   * null, which the threads and the output stream treat as the closed state.
   */
  private URL m_url = null;

  /**
   * Built in connect() only after registration succeeds, like the push and close URLs, so all
   * three are null before then and doHTTPConnection() rejects them.
   */
  private URL m_pullURL = null;

  private URL m_pushURL = null;

  private URL m_closeURL = null;

  /**
   * Fed by the requester; created in connect(), so closeInternal() and doClose() rely on a
   * successful connect.
   */
  private HttpClientSocketInputStream in = null;

  private OutputStream out = null;

  /**
   * Taken from the registration reply; stays -1 if connect() never succeeds.
   */
  private int connectionId = -1;

  /**
   * Ping interval from the registration reply, in milliseconds; the pinger pings at least twice
   * per interval.
   */
  private int idleTimeout = -1;

  private Thread requester = null;

  /**
   * Volatile because doClose() sets it on one thread while the requester and the pinger poll it on
   * theirs; once true, they treat interrupts and I/O failures as part of the close and exit
   * without retrying.
   */
  private volatile boolean socketClosing = false;

  /**
   * Request header whose value is the connection id; it marks the pinger's POSTs to the
   * registration URL as keep-alives.
   */
  public static final String PING_REQUEST_HDR = "SONIC_CLIENT_PING";

  private Thread pinger = null;

  /**
   * Static, so opening and configuring connections is serialized across every instance in the JVM,
   * not only within one socket.
   */
  private static Object connectSync = new Object();

  // timestamp of the last response received
  private long lastReqDataResponse = 0;

  /**
   * Guards lastReqDataResponse, a long, whose reads and writes are not atomic across threads
   * without the lock.
   */
  private Object responseTimeSync = new Object();

  // called when response received or push message sent
  private void setLastResponseTime(long t) {
    synchronized (responseTimeSync) {
      lastReqDataResponse = t;
    }
  }

  /**
   * Read by the pinger to decide whether a keep-alive is due; written after each 200 or 204 pull
   * and after each accepted push chunk.
   */
  private long getLastResponseTime() {
    synchronized (responseTimeSync) {
      return lastReqDataResponse;
    }
  }

  /**
   * Base request headers, captured in the constructor before connect() adds Content-Length; the
   * ping, push and pull tables start as copies of it, so per-request values such as sequence
   * numbers never leak into it or into each other.
   */
  private Hashtable m_DefaultHeaders = null;

  /**
   * Each of these tables is built lazily on first use and then used by one path only: pings by the
   * pinger thread, pushes inside the synchronized flush(), pulls by the requester.
   */
  private Hashtable m_PingHeaders = null;

  private Hashtable m_PushHeaders = null;

  private Hashtable m_PullHeaders = null;

  // external proxy configuration
  protected IHttpProxyConfig m_httpProxyConfig;

  /**
   * Host and port before any proxy rewrite; connect() passes them to processForProxy() so the
   * derived paths still name the real server.
   */
  private String m_httpHost;

  private int m_httpPort;

  /**
   * Empty hook run by the no-argument constructor, and so also at the start of the full
   * constructor through this(); protected for subclasses.
   */
  protected void init() {
  }

  public HttpClientSocket() {
    init();
  }

  /**
   * Shows the id, whether close has begun, and the name of the first thread that closed the
   * socket, or null if none has.
   */
  public String toString() {
    return "HTTP connection Id = " + connectionId + ", socket closed ? "
            + (socketClosing) + " by " + this.m_closedBy;
  }

  /**
   * Reads tuning settings from props, builds the default headers and the registration URL, then
   * registers through connect(), which also starts the requester and pinger. A failure left after
   * connect()'s retries propagates, and in that case neither thread has been started.
   */
  public HttpClientSocket(String host, int port, Object props, IHttpProxyConfig pConfig)
          throws UnknownHostException, IOException {
    this();
    m_props = props;

    // Each setting changes only when its property is present; Boolean.valueOf turns anything other
    // than a case-insensitive "true" into false.
    String req_size = getProperty("HTTP_REQUEST_SIZE");
    if (req_size != null)
      HTTP_REQUEST_SIZE = Integer.parseInt(req_size);

    String send_attempts = getProperty("HTTP_RETRY_ATTEMPTS");
    if (send_attempts != null)
      HTTP_RETRY_ATTEMPTS = Integer.parseInt(send_attempts);

    String debug_read = getProperty("HTTP_DEBUG_READ");
    if (debug_read != null)
      HTTP_DEBUG_READ = Boolean.valueOf(debug_read).booleanValue();

    String debug_connect = getProperty("HTTP_DEBUG_CONNECT");
    if (debug_connect != null)
      HTTP_DEBUG_CONNECT = Boolean.valueOf(debug_connect).booleanValue();

    String debug_send = getProperty("HTTP_DEBUG_SEND");
    if (debug_send != null)
      HTTP_DEBUG_SEND = Boolean.valueOf(debug_send).booleanValue();

    String debug_thread = getProperty("HTTP_DEBUG_THREAD");
    if (debug_thread != null)
      HTTP_DEBUG_THREAD = Boolean.valueOf(debug_thread).booleanValue();

    String debug_failure = getProperty("HTTP_DEBUG_FAILURE");
    if (debug_failure != null)
      HTTP_DEBUG_FAILURE = Boolean.valueOf(debug_failure).booleanValue();

    String allowUserInteraction = getProperty("HTTP_ALLOW_INTERACTION");
    if (allowUserInteraction != null)
      HTTP_ALLOW_INTERACTION = Boolean.valueOf(allowUserInteraction)
              .booleanValue();

    String mapHostNameToIP = getProperty("HTTP_MAP_HOST_TO_IP");
    if (mapHostNameToIP != null)
      HTTP_MAP_HOST_TO_IP = Boolean.valueOf(mapHostNameToIP).booleanValue();

    // Connection defaults to keep-alive and Content-type to application/octet-stream unless
    // properties override them.
    Hashtable headers = new Hashtable();
    headers.put(HTTP_HEADER_CONNECTION, getProperty(
            "HTTP_CONNECTION_HEADER", "keep-alive"));
    headers.put("Content-type", getProperty("HTTP_CONTENT_TYPE_HEADER",
            "application/octet-stream"));
    // Custom headers are numbered from 1: with HTTP_CUSTOM_HEADER_COUNT set to 2, the pairs
    // HTTP_CUSTOM_HEADER_1 with HTTP_CUSTOM_HEADER_VALUE_1, and the pair ending in 2, are read. A
    // pair missing either part is skipped, and a pair can replace the Connection or Content-type
    // entry.
    int custom_hdrs = Integer.parseInt(getProperty(
            "HTTP_CUSTOM_HEADER_COUNT", "0"));
    for (int i = 0; i < custom_hdrs; ++i) {
      String hdr_name = getProperty("HTTP_CUSTOM_HEADER_" + (i + 1));
      String hdr_value = getProperty("HTTP_CUSTOM_HEADER_VALUE_" + (i + 1));
      if (hdr_name != null && hdr_value != null) {
        headers.put(hdr_name, hdr_value);
      }
    }
    if (HTTP_DEBUG_READ || HTTP_DEBUG_SEND || HTTP_DEBUG_CONNECT) {
      System.out
              .println("HTTP_DEBUG: Creating HttpClientSocket " + " Protocol is "
                      + getProtocol());
    }

    m_httpProxyConfig = pConfig;
    // Resolving here fixes the address for the socket's life, since every later URL is derived
    // from m_url or m_httpHost.
    if (HTTP_MAP_HOST_TO_IP) {
      String addr = ProgressInetAddress.getByName(host).getHostAddress(false);
      if (HTTP_DEBUG_CONNECT) {
        System.out.println("HTTP_DEBUG: " + "Creating URL" + " with host "
                + host + " mapped to " + addr);
      }
      m_url = newURL(getProtocol(), addr, port, NEW_CONNECTION_URI);
      // With a proxy host configured, a non-HTTPS URL and the in-broker flag set, this swaps in a
      // URL aimed at the proxy; otherwise it returns the same URL.
      m_url = processForProxy(m_url, getProtocol(), addr, port,
              NEW_CONNECTION_URI);
      m_httpHost = addr;
      m_httpPort = port;
    } else {
      if (HTTP_DEBUG_CONNECT) {
        System.out.println("HTTP_DEBUG: " + "Creating URL" + " with host "
                + host);
      }
      m_url = newURL(getProtocol(), host, port, NEW_CONNECTION_URI);
      m_url = processForProxy(m_url, getProtocol(), host, port,
              NEW_CONNECTION_URI);
      m_httpHost = host;
      m_httpPort = port;
    }
    // The copy is taken first because connect() adds Content-Length to the table it is given, and
    // that value must stay out of the shared defaults.
    m_DefaultHeaders = (Hashtable) headers.clone();
    connect(m_url, headers);
  }

  /**
   * Resolves the host of m_url, which is the proxy host when the URL was rewritten; an
   * unresolvable name gives null instead of an exception.
   */
  public InetAddress getInetAddress() {
    try {
      return ProgressInetAddress.getByName(m_url.getHost()).getDelegateInetAddress();
    } catch (UnknownHostException uhe) {
      return null;
    }
  }

  /**
   * Returns -1 once close() has cleared m_url; otherwise the port of m_url, which is the proxy's
   * when the URL was rewritten.
   */
  public int getPort() {
    if (m_url == null)
      return -1;
    return m_url.getPort();
  }

  /**
   * Registers with the server: posts a one-byte body to m_url, needs a 200 reply carrying the
   * connection id and ping-interval headers, then derives the pull, push and close URLs, creates
   * the streams and starts the requester and pinger. Up to HTTP_RETRY_ATTEMPTS tries are made,
   * each failed one disconnecting its connection, and the last failure is rethrown. The url
   * argument appears only in the failure log; requests go to m_url.
   */
  private void connect(URL url, Hashtable headers) throws IOException {
    if (m_url == null)
      throw new IllegalStateException(prAccessor.getString("STR004"));

    URLConnection connection = null;
    int retryCount = 0;
    // Matches the single byte written below; set once before the loop, so every try sends the same
    // headers.
    headers.put(HTTP_HEADER_CONTENT_LENGTH, "1");
    do {
      retryCount++;
      try {
        connection = doHTTPConnection(m_url, headers);
        if (HTTP_DEBUG_CONNECT) {
          System.out.println("HTTP_DEBUG_CONNECT: " + "In connect(),"
                  + " connection is of type: " + connection.getClass());
        }
        // Closing the output stream before getInputStream() completes the request;
        // getInputStream() then waits for the reply.
        OutputStream os = connection.getOutputStream();
        os.write(1);
        os.flush();
        doneOutput(os);

        InputStream in = connection.getInputStream();

        int responseCode = -1;
        // Any status other than 200 counts as a failed try and goes to the retry path below.
        if ((responseCode = getResponseCode(connection)) != HttpURLConnection.HTTP_OK) {
          throw new IOException(prAccessor.getString("STR001"));
        }

        if (HTTP_DEBUG_CONNECT) {
          int j = 0;
          for (;;) {
            String header = connection.getHeaderField(j);
            String key = connection.getHeaderFieldKey(j);
            if ((header == null) && (key == null))
              break;
            System.out.println("HTTP_DEBUG_CONNECT: "
                    + "response headers were: " + key + ":" + header);
            j++;
          }
        }

        // Both header parsers throw IOException when their header is missing or not an int, so a
        // reply lacking either is retried like a network failure.
        connectionId = getConnectionId(connection);
        idleTimeout = getConnectionIdleTimeout(connection);
        // The reply body is never read; the stream is closed once the headers have been taken.
        doneInput(in);
        markConnectionAvailable(connection);

        if (HTTP_DEBUG_CONNECT) {
          System.out.println("HTTP_DEBUG_CONNECT: " + "In connect()"
                  + ", connection id = " + connectionId);
        }
        if (HTTP_DEBUG_THREAD) {
          String agent = connection.getHeaderField("AgentId");
          System.out.println("HTTP_DEBUG_THREAD: "
                  + Thread.currentThread().getName()
                  + " received CONNECT response from agent " + agent
                  + ", connection id = " + connectionId);
        }
      } catch (IOException ioe) {
        // With the default of 3, tries 1 and 2 loop again with no pause and try 3 rethrows.
        disconnect(connection);
        if (retryCount == HTTP_RETRY_ATTEMPTS) {
          if (HTTP_DEBUG_FAILURE) {
            System.out.println("HTTP_DEBUG: " + Thread.currentThread()
                    + " exiting after " + retryCount + " attempts to connect to "
                    + url + ".  Reason...");
            ioe.printStackTrace();
          }
          if (HTTP_DEBUG_THREAD || HTTP_DEBUG_CONNECT) {
            System.out.println("HTTP_DEBUG: " + Thread.currentThread()
                    + " exiting ... failed to connect to the broker: "
                    + ioe);
            ioe.printStackTrace();
          }
          throw ioe;
        } else {
          if (retryCount < HTTP_RETRY_ATTEMPTS)
            continue;
        }
      }

      // newURL resolves the absolute path against m_url; when a proxy applies, processForProxy
      // then rebuilds it from the unproxied host and port, so the request still names the real
      // server.
      m_pullURL = newURL(m_url, REQUEST_DATA_URI);
      m_pullURL = processForProxy(m_pullURL, getProtocol(), m_httpHost,
              m_httpPort, REQUEST_DATA_URI);
      m_pushURL = newURL(m_url, EXISTIN_CONNECTION_URI);
      m_pushURL = processForProxy(m_pushURL, getProtocol(), m_httpHost,
              m_httpPort, EXISTIN_CONNECTION_URI);
      m_closeURL = newURL(m_url, CLOSE_CONNECTION_URI);
      m_closeURL = processForProxy(m_closeURL, getProtocol(), m_httpHost,
              m_httpPort, CLOSE_CONNECTION_URI);

      // Both streams exist before the requester starts, because its run() feeds this.in.
      out = new HttpSocketOutputStream(connectionId);
      this.in = new HttpClientSocketInputStream();

      // Daemon, so an open socket does not keep the JVM alive; the pinger is named only after
      // startPingThread() has already started it.
      requester = new Thread(this);
      requester.setName("HttpClientSocket$Requester" + connectionId);
      requester.setDaemon(true);
      requester.start();
      pinger = startPingThread();
      pinger.setName("HttpClientSocket$Pinger" + connectionId);
      break;
    } while (true);
  }

  /**
   * Used by the input stream to choose between a blocking and a non-blocking dequeue; needs
   * connect() to have created the requester.
   */
  boolean isAlive() {
    return requester.isAlive();
  }

  /**
   * Requester loop: posts to the pull URL with a rising sequence number and hands each 200 body to
   * the input stream unless its message id marks it as a repeat. It runs until close begins or
   * m_url is cleared. A 204, a 205 or an unreadable status loops again; an IOException is retried
   * up to HTTP_RETRY_ATTEMPTS times in a row with a pause; an InterruptedException outside a close
   * only logs and loops; other statuses and exceptions end the loop. Every exit either happens
   * during a close or calls closeInternal(), so readers stop waiting.
   */
  public void run() {
    // sequenceNumber counts pull requests, starting at 1; messageId is the highest server message
    // id accepted so far.
    int sequenceNumber = 0;
    int messageId = 0;
    URLConnection connection = null;
    if (HTTP_DEBUG_READ) {
      System.out
              .println("HTTP_DEBUG_READ: " + "HttpClientSocket"
                      + " requester thread starting");
    }

    // Built once per requester; Content-Length 1 matches the single-byte body each poll sends.
    if (this.m_PullHeaders == null) {
      this.m_PullHeaders = (Hashtable) m_DefaultHeaders.clone();
      this.m_PullHeaders.put(SONIC_HEADER_CONNECTION_ID,
              String.valueOf(connectionId));
      this.m_PullHeaders.put(HTTP_HEADER_CONTENT_LENGTH, "1");
    }

    int retryCount = 0;
    while (m_url != null && !socketClosing) {
      // Incremented before every request, including polls repeated after a 204, a 205 or an
      // IOException, so each POST carries a new number.
      this.m_PullHeaders.put(SONIC_HEADER_SEQUENCE_NUMBER, String
              .valueOf(++sequenceNumber));
      if (HTTP_DEBUG_THREAD) {
        System.out.println("HTTP_DEBUG_THREAD: "
                + Thread.currentThread().getName() + " requesting data at "
                + System.currentTimeMillis() + ", sequence number "
                + sequenceNumber);
      }
      try {
        connection = doHTTPConnection(m_pullURL, this.m_PullHeaders);
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ: "
                  + "In run(), connection class is of type: "
                  + connection.getClass());
        }
        OutputStream os = connection.getOutputStream();
        os.write(1); // HTTP 1.1 requires a messsage body on post
        os.flush();
        doneOutput(os);
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId
                  + " " + "posting" + " " + REQUEST_DATA_URI + " request");
        }

        // With an HttpURLConnection, a 404 or 410 status makes getInputStream() throw
        // FileNotFoundException, handled below by ending the socket.
        InputStream connIS = connection.getInputStream();

        int resp = getResponseCode(connection);
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId + " "
                  + "response code to request POST was: " + resp);
          int j = 1;
          for (;;) {
            String header = connection.getHeaderField(j);
            String key = connection.getHeaderFieldKey(j);
            if ((header == null) || (key == null))
              break;
            System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId + " "
                    + "response headers were: " + key + ":" + header);
            j++;
          }
        }

        // -1 means the reply had no valid HTTP status; neither this case nor 205 resets retryCount
        // or the last-response time, and the loop polls again at once.
        if (resp == -1 || resp == HttpURLConnection.HTTP_RESET) {
          if (HTTP_DEBUG_THREAD) {
            System.out
                    .println("HTTP_DEBUG_THREAD:" + "response code of " + resp
                            + " received, retrying...");
          }
          clearUnneededDataFromStream(connIS, getContentLength(connection));
          markConnectionAvailable(connection);
          continue;
        } else if (resp == HttpURLConnection.HTTP_NO_CONTENT) {
          // 204 means no data yet, but it still counts as a response, so the pinger stays quiet
          // while polls keep succeeding.
          clearUnneededDataFromStream(connIS, getContentLength(connection));
          markConnectionAvailable(connection);
          setLastResponseTime(System.currentTimeMillis());
          continue;
        } else if (resp == HttpURLConnection.HTTP_OK) {
          if (HTTP_DEBUG_THREAD) {
            String agent = connection.getHeaderField("AgentId");
            System.out.println("HTTP_DEBUG_THREAD: "
                    + Thread.currentThread().getName() + " received data at "
                    + System.currentTimeMillis() + ", sequence number "
                    + sequenceNumber + " from agent " + agent);
          }
        } else {
          if ((HTTP_DEBUG_CLOSE || HTTP_DEBUG_FAILURE) && !socketClosing) {
            System.out.println("HTTP_DEBUG: ConnId = " + connectionId + " "
                    + "closing, " + Thread.currentThread() + " exiting, "
                    + "response status = " + resp + ", sequence number = "
                    + sequenceNumber);
          }
          // Goes to the generic Exception handler below, which ends the socket unless a close is
          // already under way.
          throw new Exception("HttpClientSocket received response code of "
                  + resp);
        }

        // reset last response time
        setLastResponseTime(System.currentTimeMillis());
        // retryCount counts consecutive IOExceptions only; any 200 reply starts the count afresh.
        retryCount = 0;

        int contentLength = getContentLength(connection);

        // A missing or non-numeric header gives -1. Worked case with messageId 4: id 5 is the next
        // expected and is taken; ids 3, 4 or -1 are repeats whose body is closed unread; id 7 is
        // logged as lost and taken, moving messageId to 7.
        int id = getSequenceNumber(connection);
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ : ConnId = " + connectionId
                  + ", response contentLength = " + contentLength
                  + ", message id = " + id);
        }
        // verify contiguous message id
        if (id != messageId + 1) {
          // duplicate message
          if (id <= messageId) {
            // Only the log depends on the length; a repeat with an empty body is skipped without a
            // message.
            if (contentLength != 0 && HTTP_DEBUG_CLOSE)
              System.out.println("HTTP_DEBUG_CLOSE : ConnId = " + connectionId
                      + " Duplicate message detected, expected msg id "
                      + " = " + messageId + ", received msg id = " + id
                      + ", content length = " + contentLength
                      + " - skip the message !");
            // discard duplicate message
            clearUnneededDataFromStream(connIS, contentLength);
            markConnectionAvailable(connection);
            // Skipping leaves messageId unchanged, so a later reply with the expected id is still
            // accepted.
            continue;
          } else {
            // lost message
            if (HTTP_DEBUG_CLOSE)
              System.out.println("HTTP_DEBUG_CLOSE : ConnId = " + connectionId
                      + " Lost message detected, expected msg id "
                      + " = " + messageId + ", received msg id = " + id
                      + ", content length = " + contentLength
                      + " - close connection !");
            messageId = id;
          }
        } else {
          ++messageId;
        }

        // A gap (id above messageId + 1) is only logged, as the NIO tunnel server numbers each reply
        // one above its request: the body is still delivered below and messageId moves up to the
        // id, so a repeated reply is skipped.
        if (contentLength > 0) {
          // Reads until the buffer is full or the stream ends; with a content length of 100 and a
          // stream that ends after 60 bytes, 60 bytes are delivered and the rest is not waited
          // for.
          byte[] respBytes = new byte[contentLength];
          int len = 0, off = 0, totalread = 0, totalremaining = contentLength;
          while ((len = connIS.read(respBytes, off, respBytes.length - off)) >= 0) {
            off += len;
            totalread += len;
            totalremaining -= len;

            if (HTTP_DEBUG_READ) {
              System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId
                      + " " + "read " + totalread + " of " + contentLength
                      + " from response input stream");
            }
            if (totalremaining <= 0)
              break;
          }
          // Trimming to off keeps unfilled zero bytes out of the queue, and skipping an empty body
          // matters because the input stream reads an empty array as end of stream.
          if (off > 0) {
            byte[] tmp = new byte[off];
            System.arraycopy(respBytes, 0, tmp, 0, off);
            respBytes = tmp;
            in.handleNewData(respBytes);
          }
        } else if (contentLength < 0) {
          // Unknown length: read to the end of the stream, in a buffer of at least 1024 bytes.
          // The reads block until the body ends, even when no bytes are buffered yet.
          byte[] buf = new byte[Math.max(connIS.available(), 1024)];
          int bytesRead = -1;
          int total = 0;
          while ((bytesRead = connIS.read(buf)) != -1) {
            total += bytesRead;
            if (HTTP_DEBUG_READ) {
              System.out.println("HTTP_DEBUG_READ: conn id = " + connectionId
                      + " seq id = " + sequenceNumber + " bytes read = "
                      + bytesRead);
            }

            // Zero-byte reads are not queued, because an empty array would end the stream for the
            // socket's readers.
            if (bytesRead > 0) {
              byte[] respBytes = new byte[bytesRead];
              System.arraycopy(buf, 0, respBytes, 0, bytesRead);
              in.handleNewData(respBytes);
            }
          }
          if (HTTP_DEBUG_READ) {
            System.out.println("HTTP_DEBUG_READ: conn id = " + connectionId
                    + " seq id = " + sequenceNumber + " total bytes read = "
                    + total);
          }
        }

        // This class ignores the length and only closes the reply stream; the argument is there
        // for subclasses.
        clearUnneededDataFromStream(connIS, 0);
        markConnectionAvailable(connection);

      } catch (InterruptedException ex) {
        // An interrupt during a close is a clean exit; any other interrupt is printed and the loop
        // polls again.
        if (socketClosing) {
          disconnect(connection);
          return;
        }
        ex.printStackTrace();
      } catch (FileNotFoundException fnfe) {
        // A not-found or gone status ends the socket at once, without retries.
        if (HTTP_DEBUG_READ || HTTP_DEBUG_FAILURE) {
          System.out.println("HTTP_DEBUG: ConnId = " + connectionId + " "
                  + "Requester thread received " + "Exception: "
                  + fnfe.getMessage());
          fnfe.printStackTrace(System.out);
        }
        // closeInternal() lets blocked readers reach end of stream once queued data is consumed;
        // it does not set socketClosing.
        closeInternal();
        disconnect(connection);
        return;
      } catch (EOFException eof) {
        // An early end of a reply is fatal unless close has begun.
        if (socketClosing) {
          disconnect(connection);
          return;
        }
        if (HTTP_DEBUG_READ || HTTP_DEBUG_FAILURE) {
          System.out.println("HTTP_DEBUG: ConnId = " + connectionId + " "
                  + "Requester thread received " + eof);
        }
        closeInternal();
        disconnect(connection);
        return;
      } catch (IOException ioe) {
        if (socketClosing) {
          disconnect(connection);
          return;
        }
        // With the default of 3, the fourth IOException in a row ends the socket; each earlier one
        // sleeps HTTP_RETRY_SLEEP_TIME before the next poll.
        retryCount++;
        if (retryCount <= HTTP_RETRY_ATTEMPTS) {
          try {
            Thread.sleep(HTTP_RETRY_SLEEP_TIME);
          } catch (Exception e) {
          }

          if (HTTP_DEBUG_READ) {
            System.out
                    .println("HTTP_DEBUG_READ: ConnId = "
                            + connectionId
                            + " "
                            + "recieved IOException trying to retrieve data from the broker "
                            + ", retryCount: " + retryCount + " (of "
                            + HTTP_RETRY_ATTEMPTS + ")");
            ioe.printStackTrace();
          }

          continue;
        } else {
          if (HTTP_DEBUG_CONNECT || HTTP_DEBUG_THREAD || HTTP_DEBUG_FAILURE) {
            System.out.println("HTTP_DEBUG: " + Thread.currentThread().getName()
                    + " exiting ... failed to retrieve data from the broker: "
                    + ioe + " , retryCount: " + retryCount);
            ioe.printStackTrace();
          }
          closeInternal();
          return;
        }
      } catch (Exception e) {
        if (socketClosing) {
          disconnect(connection);
          return;
        }
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId + " "
                  + "Requester thread received " + "Exception: "
                  + e.getMessage());
          e.printStackTrace(System.out);
        }
        closeInternal();
        disconnect(connection);
        return;
      } catch (Error err) {
        if (HTTP_DEBUG_READ) {
          System.out.println("HTTP_DEBUG_READ: ConnId = " + connectionId + " "
                  + "Requester thread received " + "Error: "
                  + err.getClass());
          err.printStackTrace();
        }
        // Errors still release the readers before being rethrown to the thread's
        // uncaught-exception handling.
        closeInternal();
        disconnect(connection);
        throw err;
      }
    }
    if (!socketClosing && m_url != null && HTTP_DEBUG_FAILURE)
      System.out
              .println("HTTP_DEBUG_FAILURE: " + "ConnId = " + connectionId
                      + " closing, " + Thread.currentThread()
                      + " exiting for unknown reason.");
    // The loop ends only after close has begun or m_url was cleared; readers are then released as
    // on the error paths.
    closeInternal();
    disconnect(connection);
  }

  /**
   * Both streams are created by connect() and stay the same objects for the socket's life.
   */
  public OutputStream getOutputStream() {
    return out;
  }

  public InputStream getInputStream() {
    return in;
  }

  /**
   * Idempotent: a second call, or one made after a concurrent close, returns at once because m_url
   * is already null. m_url is cleared even when doClose() throws, so the socket still counts as
   * closed and further writes to its output stream fail.
   */
  public synchronized void close() throws IOException {
    if (m_url == null)
      return;
    try {
      doClose();
    } catch (IOException ioe) {
      throw ioe;
    } finally {
      m_url = null;
    }
  }

  /**
   * Signals end of input to readers without any network traffic; used by the requester when it
   * gives up and by doClose(). Records the first closing thread for toString().
   */
  void closeInternal() {

    if (m_closedBy == null) {
      m_closedBy = Thread.currentThread().getName();
    }

    // this causes the InputStream to return EOF when empty
    this.in.closeInternal();
  }

  // name of closing thread - for debugging
  private String m_closedBy = null;

  /**
   * Defaults plus the connection id, Connection: close and a one-byte body length; built afresh on
   * each call.
   */
  protected Hashtable getCloseHeader() {
    Hashtable headers = (Hashtable) m_DefaultHeaders.clone();
    headers.put(SONIC_HEADER_CONNECTION_ID, String.valueOf(connectionId));
    headers.put(HTTP_HEADER_CONNECTION, "close");
    headers.put(HTTP_HEADER_CONTENT_LENGTH, "1");
    return headers;
  }

  /**
   * Order matters. Buffered data is posted first (a failure is thrown once the socket is closed);
   * then socketClosing is set, so the pinger and requester treat the interrupts and errors that
   * follow as a close and exit quietly. The pinger is stopped before the CLOSE
   * request, so it does not ping a connection being closed. Failures of the CLOSE request are
   * ignored.
   */
  private void doClose() throws IOException {

    if (m_closedBy == null) {
      m_closedBy = Thread.currentThread().getName();
    }

    if (HTTP_DEBUG_CONNECT || HTTP_DEBUG_THREAD) {
      System.out.println("HTTP_DEBUG: " + Thread.currentThread()
              + " closing socket, connection id = " + connectionId);
    }
    // A flush failure is held so the close can still run to the end; it is rethrown last.
    IOException flushFailure = null;
    try {
      this.out.flush();
    } catch (IOException fe) {
      flushFailure = fe;
    }
    socketClosing = true;
    // stop the pinger before trying to close anything !
    try {
      this.pinger.interrupt();
    } catch (SecurityException se) {
    }

    // Any failure of the close request, including a null m_closeURL, is swallowed, and the
    // connection is disconnected in every case.
    URLConnection connection = null;
    try {
      connection = doHTTPConnection(m_closeURL, getCloseHeader());
      OutputStream os = connection.getOutputStream();
      os.write(1); // HTTP 1.1 requires a messsage body on post
      os.flush();
      doneOutput(os);

      InputStream connIS = connection.getInputStream();
      getResponseCode(connection);
      doneInput(connIS);
      if (HTTP_DEBUG_THREAD) {
        String agent = connection.getHeaderField("AgentId");
        System.out.println("HTTP_DEBUG_THREAD: "
                + Thread.currentThread().getName()
                + " received CLOSE response from agent " + agent
                + ", connection id = " + connectionId);
      }
    } catch (Exception ioe) {
    } finally {
      disconnect(connection);
    }
    try {
      // Interrupting after socketClosing is set lets the requester's handlers treat the resulting
      // InterruptedException or I/O failure as a close and return.
      this.requester.interrupt();
    } catch (SecurityException se) {
    }
    closeInternal();
    // in.close() discards undelivered data and leaves an end marker; out.close() still flushes,
    // since m_url is cleared only after doClose() returns, but the buffer was already emptied
    // above.
    this.in.close();
    this.out.close();
    if (flushFailure != null)
      throw flushFailure;
  }

  /**
   * Opens and configures a connection ready for a POST body, without sending anything; the request
   * goes out when the caller uses its streams, outside the lock. Each header in the table becomes
   * a request property, and with a null table only the connection id is sent. An IOException from
   * openConnection() or setup is retried up to HTTP_RETRY_ATTEMPTS times with no pause, then
   * rethrown.
   */
  protected URLConnection doHTTPConnection(URL url, Hashtable headers)
          throws IOException {
    // A null URL here means connect() never derived it; the check turns that into an IOException
    // the callers already handle.
    if (url == null)
      throw new IOException(prAccessor.getString("STR003"));

    URLConnection connection = null;
    if (HTTP_DEBUG_READ || HTTP_DEBUG_SEND || HTTP_DEBUG_CONNECT) {
      System.out.println("HTTP_DEBUG: " + "Opening " + url
              + " connection to host = " + url.getHost());
    }
    int retryCount = 0;
    synchronized (connectSync) {
      do {
        retryCount++;
        try {
          connection = url.openConnection();

          // add the HTTP Basic proxy authorization header only when a proxy is configured
          if (m_httpProxyConfig != null && m_httpProxyConfig.getHost() != null && m_httpProxyConfig.getHost().trim().length() > 0) {
            String uid = m_httpProxyConfig.getUserName();
            String psw = m_httpProxyConfig.getUserPassword();
            if (uid != null && uid.trim().length() > 0) {
              // Basic credentials are user:password, Base64-encoded from the platform's default
              // charset; nothing is added unless the user name is non-blank.
              String password = uid + ":" + psw;
              String encodedPassword = Base64.getEncoder().encodeToString(password.getBytes());
              connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedPassword);
            }
          }

          if (HTTP_DEBUG_READ || HTTP_DEBUG_SEND || HTTP_DEBUG_CONNECT) {
            System.out.println("HTTP_DEBUG: Creating a URL" + " connection "
                    + connection.getURL() + " of " + connection.getClass()
                    + " , retry # " + retryCount);
          }
          if (headers != null) {
            Enumeration hdr_enum = headers.keys();
            while (hdr_enum.hasMoreElements()) {
              String hdr = (String) hdr_enum.nextElement();
              if (HTTP_DEBUG_READ || HTTP_DEBUG_SEND || HTTP_DEBUG_CONNECT) {
                System.out.println("HTTP_DEBUG: Setting custom header:: " + hdr
                        + ": " + (String) headers.get(hdr));
              }
              connection.setRequestProperty(hdr, (String) headers.get(hdr));
            }
          } else {
            connection.setRequestProperty(SONIC_HEADER_CONNECTION_ID,
                    String.valueOf(connectionId));
          }
          connection.setDoInput(true);
          connection.setDoOutput(true);
          // Caches are off so every poll, ping and push reaches the server.
          connection.setAllowUserInteraction(HTTP_ALLOW_INTERACTION);
          connection.setUseCaches(false);
        } catch (IOException ex) {
          // Only failures in opening or configuring land here; network errors surface later, in
          // the caller.
          if (retryCount == HTTP_RETRY_ATTEMPTS) {
            throw ex;
          } else {
            if (retryCount < HTTP_RETRY_ATTEMPTS)
              continue;
          }
        }
        break;
      } while (true);
    }
    return connection;
  }

  /**
   * Subclasses may return another scheme; the registration URL is built with it, and the derived
   * URLs inherit it through newURL.
   */
  protected String getProtocol() {
    return "http";
  }

  protected URL newURL(String protocol, String host, int port, String file)
          throws MalformedURLException {
    return new URL(protocol, host, port, file);
  }

  protected URL newURL(URL url, String spec) throws MalformedURLException {
    return new URL(url, spec);
  }

  /**
   * Assumes an HttpURLConnection; a subclass that opens another connection type must override this
   * or get a ClassCastException.
   */
  protected int getResponseCode(URLConnection connection) throws IOException {
    return ((HttpURLConnection) connection).getResponseCode();
  }

  /**
   * URLConnection returns -1 when the length is unknown, which run() treats as read-to-end.
   */
  protected int getContentLength(URLConnection connection) throws IOException {
    int len = connection.getContentLength();
    if (HTTP_DEBUG_READ) {
      System.out.println("HTTP_DEBUG_READ: " + connection.getURL()
              + " response length = " + len);
    }
    return len;
  }

  /**
   * Required header: a missing or non-numeric value throws IOException, which connect() counts as
   * a failed try.
   */
  protected int getConnectionId(URLConnection connection) throws IOException {
    String cid = connection.getHeaderField(SONIC_HEADER_CONNECTION_ID);
    try {
      if (cid != null) {
        int id = Integer.parseInt(cid);
        if (HTTP_DEBUG_CONNECT) {
          System.out.println("HTTP_DEBUG_CONNECT: conn id = " + id);
        }
        return id;
      }
    } catch (NumberFormatException nfe) {
      if (HTTP_DEBUG_CONNECT) {
        nfe.printStackTrace();
      }
    }
    throw new IOException(prAccessor.getString("STR001"));
  }

  // returns connection idle timeout in milliseconds
  protected int getConnectionIdleTimeout(URLConnection connection)
          throws IOException {
    String idle = connection.getHeaderField(SONIC_HEADER_PING_INTERVAL);
    try {
      if (idle != null) {
        int idleTimeout = Integer.parseInt(idle);
        if (HTTP_DEBUG_CONNECT) {
          System.out.println("HTTP_DEBUG_CONNECT: "
                  + "connection idle timeout = " + idleTimeout);
        }
        return idleTimeout;
      }
    } catch (NumberFormatException nfe) {
      if (HTTP_DEBUG_CONNECT) {
        nfe.printStackTrace();
      }
    }
    throw new IOException(prAccessor.getString("STR001"));
  }

  /**
   * Unlike the two parsers above, a bad value does not fail: -1 is returned, and run() then treats
   * the reply as a repeat.
   */
  private int getSequenceNumber(URLConnection connection) throws IOException {
    String sn = connection.getHeaderField(SONIC_HEADER_SEQUENCE_NUMBER);
    int id = -1;
    try {
      if (sn != null) {
        id = Integer.parseInt(sn);
      }
    } catch (NumberFormatException nfe) {
      nfe.printStackTrace();
    }
    return id;
  }

  /**
   * Protected hooks for finishing a stream; here they only close it, and a null stream is ignored.
   */
  protected void doneInput(InputStream in) throws IOException {
    if (in != null)
      in.close();
  }

  protected void doneOutput(OutputStream out) throws IOException {
    if (out != null)
      out.close();
  }

  /**
   * Ignores len and only closes the stream, so unread body bytes are dropped.
   */
  protected void clearUnneededDataFromStream(InputStream connIS, int len)
          throws IOException {
    doneInput(connIS);
  }

  /**
   * Does nothing here; it is called after each finished exchange so a subclass can track
   * connections that are free again.
   */
  protected void markConnectionAvailable(URLConnection connection) {
    ;
  }

  /**
   * HttpURLConnection instances are disconnected; any other type just has its input stream closed,
   * with errors ignored. Null is accepted because callers pass connections that may never have
   * been opened.
   */
  protected void disconnect(URLConnection connection) {
    if (connection == null)
      return;

    if (connection instanceof HttpURLConnection) {
      ((HttpURLConnection) connection).disconnect();
    } else {
      try {
        InputStream connIS = connection.getInputStream();
        if (connIS != null)
          connIS.close();
      } catch (IOException ioe) {
      }
    }
  }

  /**
   * Falls back to val only when the key is absent; an empty value is returned as is.
   */
  protected String getProperty(String key, String val) {
    String value = getProperty(key);
    return (value == null) ? val : value;
  }

  /**
   * Properties come from a Hashtable or from applet parameters; any other object, or none, yields
   * null, so every setting keeps its default. Hashtable values must be Strings or the cast fails.
   */
  protected String getProperty(String key) {
    if (m_props == null)
      return null;
    if (m_props instanceof Hashtable)
      return (String) ((Hashtable) m_props).get(key);
    else if (m_props instanceof Applet)
      return ((Applet) m_props).getParameter(key);
    return null;
  }

  // starts the thread that pings the broker while the connection is idle
  private Thread startPingThread() {
    Thread Pinger = null;
    Runnable runner = new Runnable() {

      public void run() {
        // HTTP_PING_TIMEOUT is multiplied by 1000 to give milliseconds. Example: 60000 ms and an
        // idleTimeout of 30000 give a ping interval of 15000 ms.
        long full_pinginterval = SessionConfig.HTTP_PING_TIMEOUT * 1000;

        if (idleTimeout > 0) {
          // making sure server hears from us before its keep alive runs out
          full_pinginterval = Math.min(full_pinginterval, idleTimeout / 2);
        }

        if (HTTP_DEBUG_CONNECT) {
          System.out.println("HTTP_DEBUG_CONNECT: "
                  + "ping interval is " + full_pinginterval + "ms.");
        }

        String connID = String.valueOf(connectionId);

        // Built once; the connection id travels in the ping header rather than in the ConnectionId
        // header.
        if (m_PingHeaders == null) {
          m_PingHeaders = (Hashtable) m_DefaultHeaders.clone();
          m_PingHeaders.put(HTTP_HEADER_CONTENT_LENGTH, "1");
          m_PingHeaders.put(PING_REQUEST_HDR, connID);
        }

        // pinginterval is the next sleep; full_pinginterval is the quiet period after which a ping
        // is sent.
        long pinginterval = full_pinginterval;

        int retryCount = 0;
        URLConnection connection = null;

        while (!socketClosing) {
          try {
            // An interrupt from doClose() cuts the sleep short; the check below then ends the
            // thread.
            Thread.sleep(pinginterval);
          } catch (InterruptedException e) {
          }

          if (m_url == null || socketClosing) {
            disconnect(connection);
            break;
          }

          // Pings only after a full interval with no pull or push response. Example with 15000 ms:
          // a response 10000 ms ago gives a 5000 ms sleep and no ping; 15000 ms or more sends a
          // ping and restores the full sleep.
          long currTime = System.currentTimeMillis();
          long elapsedTime = currTime - getLastResponseTime();
          if (elapsedTime < full_pinginterval) {
            pinginterval = full_pinginterval - elapsedTime;
            continue;
          }
          pinginterval = full_pinginterval;

          try {
            connection = doHTTPConnection(m_url, m_PingHeaders);
            OutputStream os = connection.getOutputStream();
            os.write(1); // HTTP 1.1 requires a messsage body on post
            os.flush();
            doneOutput(os);
            InputStream connIS = connection.getInputStream();
            int response = getResponseCode(connection);
            if (HTTP_DEBUG_THREAD) {
              String agent = connection.getHeaderField("AgentId");
              System.out.println("HTTP_DEBUG_THREAD: "
                      + Thread.currentThread().getName() + " ping response from"
                      + " agent " + agent + ", response status = " + response
                      + ((response == HttpURLConnection.HTTP_OK) ? ""
                      : " , exiting ..."));
            }
            // any reponse except OK should be considered to be fatal
            if (response != HttpURLConnection.HTTP_OK) {
              // Thrown into the IOException handler below, so a non-200 ping is retried like a
              // network failure.
              throw new IOException(Thread.currentThread().toString()
                      + " exiting" + ", status = " + response);
            }
            clearUnneededDataFromStream(connIS, getContentLength(connection));
            markConnectionAvailable(connection);

            // Failures are counted only while consecutive; a successful ping clears the count.
            retryCount = 0;

          } catch (IOException ce) {
            disconnect(connection);
            retryCount++;
            if (retryCount <= HTTP_RETRY_ATTEMPTS) {
              // Retries come after a 1000 ms sleep instead of the full interval; with the default
              // limit of 3, the fourth failure in a row closes the whole socket.
              pinginterval = 1000;
              continue;
            } else {
              if (HTTP_DEBUG_CONNECT || HTTP_DEBUG_THREAD) {
                System.out.println("HTTP_DEBUG_THREAD: 1 "
                        + Thread.currentThread().getName()
                        + " exiting ... failed to ping the broker: " + ce);
              }
              try {
                // A full close: posts the close request, wakes the requester and signals end of
                // input. close() is synchronized, so this waits for any concurrent close and then
                // returns at once.
                close();
              } catch (IOException anyIOEx) {
                // should not appear
              }
              return;
            }

          } catch (Exception e) {
            // Any other exception closes the socket straight away, without retries.
            if (HTTP_DEBUG_CONNECT || HTTP_DEBUG_THREAD) {
              System.out.println("HTTP_DEBUG_THREAD: 2 "
                      + Thread.currentThread().getName()
                      + " exiting ... failed to ping the broker: " + e);
            }
            try {
              disconnect(connection);
              close();
            } catch (IOException anyIOEx) {
              // should not appear
            }
            return;
          }
        }
      }
    }

    ;
    // Daemon like the requester; started here and named by connect() afterwards.
    Pinger = new Thread(runner);
    Pinger.setDaemon(true);
    Pinger.start();
    return Pinger;
  }

  /**
   * Buffers bytes written to the socket and posts them to the push URL in bodies of at most
   * HTTP_REQUEST_SIZE bytes, each tagged with the connection id and its own sequence number.
   * write() and flush() synchronize on the stream, so chunks from different threads are not
   * interleaved within one buffer.
   */
  class HttpSocketOutputStream extends OutputStream {

    /**
     * Created on the first write with capacity HTTP_REQUEST_SIZE; flush() empties it with reset().
     */
    private ByteArrayOutputStream out = null;

    /**
     * Push counter, separate from the requester's pull counter; it is sent before being
     * incremented, so the first push carries 0.
     */
    private int sequenceNumber = 0;

    private int connectionID;

    private byte[] temp; // reused single-byte buffer
    /**
     * Connection of the latest push; close() disconnects it.
     */
    private URLConnection m_connection = null;
    private OutputStream m_connOS = null;

    HttpSocketOutputStream(int _connectionID) {
      connectionID = _connectionID;
    }

    public void write(int b) throws IOException {
      if (temp == null)
        temp = new byte[1];
      temp[0] = (byte) b;
      this.write(temp, 0, 1);
    }

    public void write(byte[] b) throws IOException {
      write(b, 0, b.length);
    }

    /**
     * Copies in pieces of up to HTTP_REQUEST_SIZE and flushes once the buffer goes past that size,
     * not when it reaches it. Example with 65536: writing 150000 bytes buffers 65536, then 131072
     * triggers a flush of two 65536-byte POSTs, leaving 18928 bytes for a later flush.
     */
    public synchronized void write(byte[] b, int off, int len)
            throws IOException {
      // Writes after close() fail at once instead of being buffered.
      if (m_url == null)
        throw new IOException(prAccessor.getString("STR003"));

      if (this.out == null) {
        out = new ByteArrayOutputStream(HTTP_REQUEST_SIZE);
      }

      // the actual length might be > HTTP_REQUEST_SIZE
      if (len > 0) {
        int t_off = 0;
        while (t_off < len) {
          int t_len = Math.min(HTTP_REQUEST_SIZE, (len - t_off));
          out.write(b, off + t_off, t_len);
          t_off += t_len;
          if (out.size() > HTTP_REQUEST_SIZE) {
            flush();
          }
        }
      }
    }

    // We have to synchronize because we don't know what thread is
    // calling us.
    public synchronized void flush() throws IOException {
      // An empty buffer returns before m_url is checked, so flushing a closed socket with nothing
      // buffered does not fail.
      if (out == null || out.size() <= 0)
        return;

      if (m_url == null)
        throw new IOException(prAccessor.getString("STR003"));

      // The buffer is emptied before sending, so bytes that fail to go out are not resent by a
      // later flush.
      byte[] data = out.toByteArray();
      out.reset();
      int offset = 0;
      // send_attempt counts failures across the whole flush, not per chunk, and a success does not
      // reset it.
      int send_attempt = 0;
      InputStream connIS = null;
      while (offset < data.length) {
        try {
          ////////////////// SEND ///////////////
          // Send HTTP header stuff
          int size = Math.min(HTTP_REQUEST_SIZE, (data.length - offset));

          if (m_PushHeaders == null) {
            m_PushHeaders = (Hashtable) m_DefaultHeaders.clone();
            m_PushHeaders.put(SONIC_HEADER_CONNECTION_ID, String
                    .valueOf(connectionId));
          }
          // After a 204 or a failure the same sequence number and chunk are sent again, since both
          // advance only after a 200.
          m_PushHeaders.put(SONIC_HEADER_SEQUENCE_NUMBER, String
                  .valueOf(sequenceNumber));
          // Content-Length must equal the bytes written below; size is the smaller of
          // HTTP_REQUEST_SIZE and what remains.
          m_PushHeaders.put(HTTP_HEADER_CONTENT_LENGTH, String.valueOf(size));

          m_connection = doHTTPConnection(m_pushURL, m_PushHeaders);
          if (HTTP_DEBUG_SEND) {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + connectionId + " "
                    + "posting" + " " + EXISTIN_CONNECTION_URI + " request");
            System.out.println("HTTP_DEBUG_SEND: " + SONIC_HEADER_CONNECTION_ID
                    + " = " + String.valueOf(connectionId));
            System.out.println("HTTP_DEBUG_SEND: "
                    + SONIC_HEADER_SEQUENCE_NUMBER + " = "
                    + String.valueOf(sequenceNumber));
            System.out.println("HTTP_DEBUG_SEND: "
                    + HTTP_HEADER_CONTENT_LENGTH + " = " + String.valueOf(size));
          }
          m_connOS = m_connection.getOutputStream();
          m_connOS.write(data, offset, size);
          m_connOS.flush();
          doneOutput(m_connOS);

          ////////////////// RECEIVE ///////////////
          // Read the response
          connIS = m_connection.getInputStream();
          if (HTTP_DEBUG_SEND) {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + connectionId + " "
                    + "" + EXISTIN_CONNECTION_URI + " getting response code "
                    + " ");
          }
          int resp = getResponseCode(m_connection);
          if (HTTP_DEBUG_SEND) {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + connectionId + " "
                    + "" + EXISTIN_CONNECTION_URI + " response code was " + resp);
          }

          if (HTTP_DEBUG_THREAD) {
            String agent = m_connection.getHeaderField("AgentId");
            System.out.println("HTTP_DEBUG_THREAD: "
                    + Thread.currentThread().getName()
                    + " received put response from agent " + agent
                    + ", response status = " + resp);
          }

          // The server wasn't ready, retry
          if (resp == HttpURLConnection.HTTP_NO_CONTENT) {
            // A 204 resends the same chunk at once, with no pause and without counting an attempt.
            clearUnneededDataFromStream(connIS, getContentLength(m_connection));
            markConnectionAvailable(m_connection);
            continue;
          }
          // Response code is undefined, retry if possible
          else if (resp != HttpURLConnection.HTTP_OK) {
            // Any other status goes to the handler below as a failed attempt.
            throw new Exception("flush() received response code of " + resp);
          }

          // A successful push also counts as traffic, which delays the next ping.
          setLastResponseTime(System.currentTimeMillis());
          offset += size;

          if (HTTP_DEBUG_SEND) {
            int j = 1;
            for (;;) {
              String header = m_connection.getHeaderField(j);
              String key = m_connection.getHeaderFieldKey(j);
              if ((header == null) || (key == null))
                break;
              System.out.println("HTTP_DEBUG_SEND: ConnId = " + connectionId
                      + " response headers were: " + key + ":" + header);
              j++;
            }
          }
          ++sequenceNumber;

          clearUnneededDataFromStream(connIS, getContentLength(m_connection));
          markConnectionAvailable(m_connection);
        } catch (Exception ex) {
          if (HTTP_DEBUG_SEND) {
            System.out.println("HTTP_DEBUG_SEND: ConnId = " + connectionId + " "
                    + Thread.currentThread().getName() + " SEND ATTEMPT "
                    + (send_attempt + 1) + " of " + HTTP_RETRY_ATTEMPTS
                    + "  FAILED: " + ex.getMessage());
            ex.printStackTrace();
          }
          disconnect(m_connection);

          // the close method nulled off m_url due to some race condition, abort immediately
          if (m_url == null)
            return;

          // With the default of 3, the third failure rethrows its message as an IOException;
          // earlier ones sleep HTTP_RETRY_SLEEP_TIME and resend the same chunk.
          if (++send_attempt == HTTP_RETRY_ATTEMPTS) {
            if (HTTP_DEBUG_THREAD) {
              System.out.println("HTTP_DEBUG_THREAD: ConnId = "
                      + connectionId + " " + Thread.currentThread().getName()
                      + " failed to send data : " + ex);
            }
            throw new IOException(ex.getMessage());
          }
          try {
            Thread.sleep(HTTP_RETRY_SLEEP_TIME);
          } catch (Exception anyEx) {
            // should not appear
          }
        } catch (Error err) {
          disconnect(m_connection);
          throw err;
        }
      }
    }

    /**
     * Does nothing once the socket's close() has cleared m_url; otherwise pushes what is buffered
     * and disconnects the last push connection.
     */
    public void close() throws IOException {
      if (m_url != null) {
        flush();
        disconnect(m_connection);
      }
    }

    /**
     * Runs close() when the stream is garbage collected, so buffered bytes may still be pushed
     * then if the socket is open.
     */
    protected void finalize() throws Throwable {
      close();
      super.finalize();
    }
  }

  /**
   * Serves reads from a queue of byte arrays filled by the requester thread, reading each array
   * through a ByteArrayInputStream until it is drained. A null or empty array in the queue means
   * end of stream, and it is put back each time it is taken.
   */
  class HttpClientSocketInputStream extends InputStream {

    /**
     * Arrays in arrival order; null entries are end-of-stream markers.
     */
    private SafeQueue incomingData = new SafeQueue();

    /**
     * Array being read; null between arrays, so the next read goes to the queue.
     */
    private InputStream currentInputStream = null;

    /**
     * Called by the requester with each body and by the close paths with null.
     */
    protected void handleNewData(byte[] in) throws IOException {
      if (HTTP_DEBUG_THREAD) {
        if (in == null) {
          System.out.println("HTTP_DEBUG_THREAD: "
                  + Thread.currentThread().toString()
                  + " adding null to incoming queue.");
        } else {
          if (in.length == 0) {
            System.out.println("HTTP_DEBUG_THREAD: "
                    + Thread.currentThread().toString()
                    + " adding 0 bytes to incoming queue.");
          }
        }
      }
      incomingData.add(in);
    }

    /**
     * Masks to 0..255 so a byte value of -1 is not mistaken for end of stream.
     */
    public int read() throws IOException {
      byte[] temp = new byte[1];
      switch (read(temp, 0, 1)) {
        case 1:
          return temp[0] & 0xff;
        default:
          return -1;
      }
    }

    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    /**
     * Reads at most what is left of the current array, so one call never spans two replies.
     * Example: arrays of 10 and 5 bytes and a request for 12 return 10, then 5.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      if (getCurrentInputStream(true) == null)
        return -1;
      int result = currentInputStream.read(b, off, len);
      // the next check is needed because users of
      // this class will interpret result as EOF if result <= 0.
      if (result <= 0) {
        currentInputStream.close();
        currentInputStream = null;
        return read(b, off, len);
      }
      // Dropping a drained array here means the next read goes to the queue.
      if (currentInputStream.available() <= 0) {
        currentInputStream.close();
        currentInputStream = null;
      }
      return result;
    }

    /**
     * With bWait false nothing is dequeued, so only an array already in progress is returned.
     */
    private InputStream getCurrentInputStream(boolean bWait)
            throws IOException {
      if (currentInputStream != null)
        return currentInputStream;
      byte[] currentData = null;
      if (bWait) {
        // remove() blocks until data is available; once the requester
        // thread has exited no more data will arrive, so don't block then.
        if (!isAlive()) {
          currentData = (byte[]) incomingData.removeNonBlocking();
        } else {
          try {
            currentData = (byte[]) incomingData.remove();
          } catch (InterruptedException ie) {
            // if interrupted, set currentData to null.  This will
            // get handled below.
            currentData = null;
          }
        }

        // Putting the marker back lets other readers and later calls also get end of stream
        // instead of blocking.
        if (currentData == null || currentData.length <= 0) {
          // just a signal, EOF or socket close
          handleNewData(null);
          return null;
        }
        currentInputStream = new ByteArrayInputStream(currentData);
        return currentInputStream;
      }
      return null;
    }

    /**
     * Returns -1, not 0, when no array is in progress, even if more arrays are queued.
     */
    public int available() throws IOException {
      InputStream in = getCurrentInputStream(false);
      if (in == null)
        return -1;
      return in.available();
    }

    /**
     * Discards every queued array, so unread data is lost, then leaves a single end marker.
     */
    public void close() throws IOException {
      // Remove anything and put a value in; this
      // will cause any other user of this Class
      // to start receiving EOF.
      while (incomingData.removeNonBlocking() != null)
        ;
      handleNewData(null);
    }

    /**
     * Unlike close(), queued data stays ahead of the marker and can still be read before end of
     * stream.
     */
    void closeInternal() {
      // put a value in, so that the queue isn't
      // blocking anyone else
      incomingData.add(null);
    }
  }

  /**
   * Routes the url through the configured HTTP proxy when running in the broker.
   *
   * @param originalUrl
   * @param originalProtocol
   * @param originalHost
   * @param originalPort
   * @param originalFile
   * @return the proxied url, or the original url when no proxy applies
   * @throws MalformedURLException
   */
  private URL processForProxy(URL originalUrl, String originalProtocol, String originalHost, int originalPort, String originalFile) throws MalformedURLException {

    //if off the broker we return the original url
    if (!SessionConfig.IN_BROKER) {
      return originalUrl;
    }

    //if proxy configuration is not set up we do not use it
    if (m_httpProxyConfig == null) {
      return originalUrl;
    }

    //if is https we do not use the proxy
    if (HttpHelper.isHttps(originalUrl)) {
      return originalUrl;
    }

    //if there is proxy config
    if (m_httpProxyConfig.getHost() != null && m_httpProxyConfig.getHost().trim().length() > 0) {
      String proxyProtocol = m_httpProxyConfig.getProtocol();
      String proxyHost = m_httpProxyConfig.getHost();
      int proxyPort = m_httpProxyConfig.getPort();
      String urlProtocol = originalUrl.getProtocol();

      String urlFile = urlProtocol + "://" + URLUtil.wrapIPv6Address(originalHost) + ":" + originalPort + originalFile;
      originalUrl = new URL(proxyProtocol, proxyHost, proxyPort, urlFile);
    }

    return originalUrl;
  }
}
