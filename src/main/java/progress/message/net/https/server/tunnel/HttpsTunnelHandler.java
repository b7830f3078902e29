/*
 * Serves an HTTPS tunnel in which a client opens a logical connection with a POST to /SC/New,
 * pushes bytes with /SC/Exist, pulls bytes with /SC/ReqData and ends it with /SC/Close, naming the
 * connection in a ConnectionId header. All connections live in one table keyed by id, shared by
 * request threads and a daemon cleaner thread that periodically removes and cleans up sockets that
 * report themselves inactive. Pushing, pulling and closing require that isClient accept the
 * caller's peer certificate, which was recorded when the connection was created. One instance is
 * built lazily under a lock, and shutdown stops its cleaner.
 */
package progress.message.net.https.server.tunnel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;
import progress.message.net.https.server.SonicHttpsConnection;
import progress.message.net.https.server.SonicHttpsServer;

/**
 * The <B>HttpsTunnelHandler</B> class handles HTTPS communication with the
 * tunneling client.
 * 
 */
public class HttpsTunnelHandler implements IHttpRequestHandler {
  /**
   * Lazily created single instance, read and written only while holding _sync.
   */
  private static HttpsTunnelHandler s_httpsTunnelHandler = null;

  /**
   * Maps Integer connection id to HttpsConnectionSocket; Hashtable locks each get, put and remove,
   * and that is the only locking the request threads and the cleaner share.
   */
  private Hashtable m_connections = new Hashtable();

  // next available connection id
  private int m_nextConnectionId = 0;

  // handle to the connection cleaner Runnable class
  private Thread m_connectionCleaner = null;

  /**
   * Milliseconds the cleaner sleeps between sweeps; it is static, so a value read by the
   * constructor applies process-wide.
   */
  static int CONNECTION_CLEANUP_INTERVAL = 60000; // 1 minute

  /**
   * Enable internal trace
   */
  static boolean DEBUG = false;

  /**
   * Lock that serializes creating the singleton and stopping its cleaner.
   */
  static Object _sync = new Object();

  /**
   * Constructor
   */
  private HttpsTunnelHandler(Properties props) {
    if (props != null) {
      String cleanupInterval = props.getProperty("HTTP_CONNECTION_CLEANUP_INTERVAL");
      if (cleanupInterval != null) {
        // A non-numeric value makes parseInt throw NumberFormatException out of getTunnelHandler,
        // leaving the singleton null.
        HttpsTunnelHandler.CONNECTION_CLEANUP_INTERVAL = Integer.parseInt(cleanupInterval);
      }
    }
    HttpsTunnelHandler.DEBUG = SonicHttpsServer.getDebug();
    // The cleaner starts as soon as the instance exists, before any connection is registered.
    startConnectionCleaner();
  }

  /**
   * Returns the shared tunnel handler, creating it on first use.
   */
  public static HttpsTunnelHandler getTunnelHandler(Properties props) {
    synchronized (_sync) {
      if (s_httpsTunnelHandler == null) {
        // Properties are read only on this first call; props passed to later calls are ignored.
        s_httpsTunnelHandler = new HttpsTunnelHandler(props);
      }
      return s_httpsTunnelHandler;
    }
  }

  /**
   * Shutdown this HttpsTunnelHandler
   */
  public static void shutdown() {
    synchronized (_sync) {
      if (s_httpsTunnelHandler != null) {
        // Only the cleaner thread is stopped; the instance and its table remain, so a later
        // getTunnelHandler returns the same instance with no running cleaner.
        s_httpsTunnelHandler.stopConnectionCleaner();
      }
    }
  }

  /**
   * Handles incoming http requests here and dispatches them by path.
   */
  public void handle(HttpRequest request, HttpResponse response, SonicHttpServer server, Socket socket)
    throws HttpException, IOException {

    // Only POST is accepted; trim lets a method padded with whitespace still match.
    if (!"POST".equals(request.getMethod().trim())) {
      if (DEBUG)
        System.out.println("Return 400 - Method " + request.getMethod()
          + " is not supported.");
      HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
      return;
    }
    String path = request.getPath();
    // The no-cache headers are set before dispatch so that every branch's reply carries them.
    response.setField("Pragma", "no-cache");
    response.setField("Cache-Control", "no-cache");
    if (DEBUG) System.out.println(Thread.currentThread() + " handling " + path);

    // Any other path is treated as a close request, which replies FAIL_STATUS when the
    // ConnectionId is unknown or belongs to another certificate.
    if (path.equals("/SC/Exist"))
      handleExistingConnection(request, response);
    else if (path.equals("/SC/ReqData"))
      retrieveData(request, response);
    else if (path.equals("/SC/New"))
      handleNewConnection(request, response);
    else if (path.equals("/SC/Close"))
      closeConnection(request, response);
    else
      closeConnection(request, response);

    // Set even when a branch failed, because every branch has already written its own reply code.
    request.setHandled(true);
  } // handle()

  /**
   * Handles existing connection
   */
  private void handleExistingConnection(HttpRequest request, HttpResponse response) throws IOException {
    try {
      // -1, the value this class treats as an absent header, is never issued by
      // getNextConnectionId, so a missing id falls through to the lookup failure below.
      int id = request.getIntField("ConnectionId");

      HttpsConnectionSocket tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));
      // A missing or closed socket gets CLOSING_STATUS, unlike the ownership and sequence failures
      // below, which get FAIL_STATUS.
      if (tSocket == null || tSocket.m_closedByBroker || tSocket.m_closedByClient) {
        if (DEBUG)
          System.out.println("Return 400 - HTTP Connection " + id
            + ": handleExistingConnection() non-existent or inactive socket.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.CLOSING_STATUS);
        return;
      }

      SonicHttpsConnection conn = (SonicHttpsConnection) request.getHttpConnection();
      if (!tSocket.isClient(conn.getPeerCertificate())) {
        if (DEBUG)
          System.out.println("Return 400 - Connection " + id
            + ": handleExistingConnection() not owner.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
        return;
      }

      int sequenceNo = request.getIntField("SequenceNumber");
      if (sequenceNo == -1) {
        if (DEBUG)
          System.out.println("Return 400 - HTTP Connection " + id
            + ": handleExistingConnection() invalid sequence number" + ", timestamp = " + System.currentTimeMillis());
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
        return;
      }

      /*
       * Iterate through request's content.
       */
      int bWritten = -1;
      int contentLength = request.getIntField("Content-length");

      // With no Content-length header the request stream is handed straight to clientWrite.
      if (contentLength == -1) {
        bWritten = tSocket.clientWrite(request.getInputStream(), sequenceNo);
      } else {
        // grow the buffer only as content actually arrives
        byte[] chunk = new byte[Math.min(contentLength, 8192)];
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunk.length);
        InputStream in = request.getInputStream();
        int len = 0;

        // Stops once remaining reaches zero or read returns -1, so a body shorter than announced
        // is forwarded as far as it arrived; a Content-length of 0 skips the loop and passes an
        // empty stream.
        for (int remaining = contentLength; remaining > 0
          && (len = in.read(chunk, 0, Math.min(chunk.length, remaining))) >= 0; remaining -= len)
          buf.write(chunk, 0, len);

        // Buffering the body first means clientWrite sees at most Content-length bytes, never
        // anything that follows on the connection.
        bWritten = tSocket.clientWrite(new ByteArrayInputStream(buf.toByteArray()), sequenceNo);
      }

      // a negative count means the client data could not be written
      if (bWritten >= 0) {
        if (DEBUG)
          System.out.println("HTTP Connection " + id + ": client written " + bWritten + " bytes to the broker.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.SUCCESS_STATUS);
      } else {
        if (DEBUG)
          System.out.println("Return 400 - HTTP Connection " + id
            + ": handleExistingConnection() error reading client data.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
        return;
      }
    } catch (Exception e) {
      if (DEBUG) e.printStackTrace();
      // Any exception, including a ClassCastException when the connection is not a
      // SonicHttpsConnection, is reported as FAIL_STATUS.
      HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
    }
  } // handleExistingConnection()

  /**
   * Handles new connection
   */
  private void handleNewConnection(HttpRequest request, HttpResponse response) throws IOException {
    int id = -1;
    HttpsConnectionSocket tSocket = null;

    // A SONIC_CLIENT_PING header carrying an existing id turns /SC/New into a keep-alive ping
    // instead of creating a connection.
    if ((id = request.getIntField("SONIC_CLIENT_PING")) != -1) {
      if (DEBUG)
        System.out.println("HTTP Connection " + id + " pinging at " + new Date(System.currentTimeMillis()));

      tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));

      // Only m_closedByBroker is checked here, so a ping for a socket closed by the client still
      // gets SUCCESS_STATUS and refreshes its time.
      if (tSocket == null || tSocket.m_closedByBroker) {
        if (DEBUG)
          System.out.println("HTTP Connection " + id + ": non-existent or socket closed by broker, response = "
            + HttpsConnectionSocket.CLOSING_STATUS);

        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.CLOSING_STATUS);
      } else {
        tSocket.setLastReqTime(System.currentTimeMillis());
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.SUCCESS_STATUS);
      }
      return;
    } // ping

    // May throw IOException when every id is in use; it is not caught here and propagates out of
    // handle.
    id = getNextConnectionId();

    SonicHttpsConnection conn = (SonicHttpsConnection) request.getHttpConnection();
    // The peer certificate captured now is what isClient later compares against on Exist, ReqData
    // and Close.
    tSocket = new HttpsConnectionSocket(conn.getInetAddress(), id, conn.getPeerCertificate());
    tSocket.setLastReqTime(System.currentTimeMillis());
    // The socket is registered in the table before the server is told about it or the id is sent
    // to the client.
    m_connections.put(new Integer(id), tSocket);
    if (DEBUG)
      System.out.println("HTTP Connection " + id + ": created.");

    conn.getServer().addHttpsConnection(tSocket);

    // SonicPingInterval tells the client how often to ping, taken from getClientIdleTimeout.
    response.setIntField("SonicPingInterval", HttpsConnectionSocket.getClientIdleTimeout());

    // The body is exactly the four id bytes written below.
    response.setIntField("Content-Length", 4);
    response.setStatus(200);
    response.commit();

    OutputStream out = response.getOutputStream();
    // The id is written big-endian, so id 258 (0x00000102) goes out as the bytes 00 00 01 02.
    out.write((byte) ((id >>> 24) & 0xFF));
    out.write((byte) ((id >>> 16) & 0xFF));
    out.write((byte) ((id >>> 8) & 0xFF));
    out.write((byte) ((id >>> 0) & 0xFF));
    out.flush();

    response.commit();

  } // handleNewConnection()

  /**
   * Handles closing of a connection
   */
  private void closeConnection(HttpRequest request, HttpResponse response) throws IOException {
    try {
      int id = request.getIntField("ConnectionId");
      HttpsConnectionSocket tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));

      // A missing id gives FAIL_STATUS here, not the CLOSING_STATUS used for data pushes.
      if (tSocket == null) {
        if (DEBUG)
          System.out.println("Return 400 - HTTP Connection " + id
            + ": closeConnection() non-existent socket.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
        return;
      }

      SonicHttpsConnection conn = (SonicHttpsConnection) request.getHttpConnection();
      if (!tSocket.isClient(conn.getPeerCertificate())) {
        if (DEBUG)
          System.out.println("Return 400 - Connection " + id
            + ": closeConnection() not owner.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
        return;
      }

      // The socket stays in the table after this; it is removed only when the cleaner finds it
      // inactive.
      tSocket.clientClose();
      HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.SUCCESS_STATUS);
      if (DEBUG)
        System.out.println("HTTP Connection " + id + ": closed by the client, timestamp = " + System.currentTimeMillis());
    } catch (Exception e) {
      // Exceptions are turned into FAIL_STATUS without any trace output, even in DEBUG mode.
      HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
    }
  } // closeConnection()

  /**
   * Retrives data from the specified connection and writes it back to the
   * client.
   */
  private void retrieveData(HttpRequest request, HttpResponse response) throws IOException {
    try {
      int id = request.getIntField("ConnectionId");
      // A missing ConnectionId answers NO_DATA_STATUS rather than FAIL_STATUS.
      if (id == -1) {
        if (DEBUG)
          System.out.println("Invalid ConnectionId. Sending response : " + HttpsConnectionSocket.NO_DATA_STATUS);
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.NO_DATA_STATUS);
        return;
      }
      HttpsConnectionSocket tSocket = null;
      tSocket = (HttpsConnectionSocket) m_connections.get(new Integer(id));

      if (tSocket == null) {
        if (DEBUG) System.out.println("HTTP Connection " + id + ": retrieveData() invalid connection.");
        HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);

        return;
      }

      // The client-closed check comes before the ownership check, and both reply through
      // handleError with SUCCESS_STATUS.
      if (tSocket.m_closedByClient) {
        if (DEBUG)
          System.out.println("HTTP Connection " + id + ": retrieveData() connection already closed by client.");
        tSocket.handleError(response, false, HttpsConnectionSocket.SUCCESS_STATUS);
        return;
      }

      SonicHttpsConnection conn = (SonicHttpsConnection) request.getHttpConnection();
      if (!tSocket.isClient(conn.getPeerCertificate())) {
        if (DEBUG) System.out.println("Connection " + id + ": retrieveData() not owner.");
        tSocket.handleError(response, false, HttpsConnectionSocket.SUCCESS_STATUS);
        return;
      }

      // clientRead writes the broker's data into the response itself; the returned count is only
      // logged.
      int bRead = tSocket.clientRead(response);

      if (DEBUG) System.out.println("HTTP Connection " + id + ": client read " + bRead + " bytes from the broker.");

    } catch (Exception e) {
      if (DEBUG) System.out.println("400 - Exception retrieving data: " + e.getMessage());
      HttpsConnectionSocket.sendReplyCode(response, HttpsConnectionSocket.FAIL_STATUS);
    }

  } // retrieveData()

  /**
   * Returns the next available connection id. Ids run from 0 to
   * Integer.MAX_VALUE and then wrap around; if every id is in use a max
   * connections exception is thrown.
   * 
   * @return Next available connection id.
   */
  private synchronized int getNextConnectionId() throws IOException {
    // Advancing before probing means an id just issued is not issued again even before its socket
    // is put in the table.
    if (m_nextConnectionId == Integer.MAX_VALUE)
      m_nextConnectionId = 0;
    else
      m_nextConnectionId++;

    int save = m_nextConnectionId;

    // Skips ids already in the table; if the last id was 4 and 5 and 6 are taken, 7 is returned.
    while (m_connections.get(new Integer(m_nextConnectionId)) != null) {
      if (m_nextConnectionId == Integer.MAX_VALUE)
        m_nextConnectionId = 0;
      else
        m_nextConnectionId++;

      // Returning to the first id probed means every id from 0 to Integer.MAX_VALUE is taken.
      if (m_nextConnectionId == save) {
        throw new IOException("Max connections exceeded.");
      }
    }
    return m_nextConnectionId;
  } // getNextConnectionId()

  /**
   * Stops the connection cleaner thread.
   */
  private void stopConnectionCleaner() {
    if (m_connectionCleaner != null) {
      Thread t = m_connectionCleaner;
      // Clearing the field before interrupting makes the thread's identity check fail, so it exits
      // from sleep at once or, if mid-sweep, at its next loop.
      m_connectionCleaner = null;
      t.interrupt();
    }
  } // stopConnectionCleaner()

  /**
   * Starts HTTP connection cleaner. The connection cleaner periodically
   * traverses the list of all http connections and closes the connections
   * which are no longer active.
   */
  private void startConnectionCleaner() {
    m_connectionCleaner = null;

    Runnable runner = new Runnable() {
      public void run() {
        while (true) {
          try {
            // A thread that is no longer the registered cleaner stops here.
            if (Thread.currentThread() != m_connectionCleaner) {
              return;
            }
            // Sleep comes first, so the first sweep runs one interval after start.
            Thread.sleep(CONNECTION_CLEANUP_INTERVAL);
          } catch (InterruptedException e) {
            // interrupted;
            if (Thread.currentThread() != m_connectionCleaner) {
              if (HttpsTunnelHandler.DEBUG)
                System.out.println("Shutting down connection cleanup thread " + Thread.currentThread());
              return;
            }
          }

          if (HttpsTunnelHandler.DEBUG)
            System.out.println(Thread.currentThread() + ": starts connection cleanuping at " + new Date());

          // Hashtable enumerations from keys() are not fail-fast, so removing entries during this
          // loop does not throw.
          Enumeration conns = m_connections.keys();
          while (conns.hasMoreElements()) {
            Integer id = (Integer) conns.nextElement();
            HttpsConnectionSocket socket = (HttpsConnectionSocket) m_connections.get(id);
            if (!socket.isActive()) {
              if (HttpsTunnelHandler.DEBUG)
                System.out.println("HTTPS Connection " + id + ": closing orphaned socket");
              // The entry is removed before cleanup so new requests no longer find it;
              // IOExceptions from cleanup are ignored.
              m_connections.remove(id);
              try {
                socket.cleanup();
              } catch (IOException ex) {
              }
            }
          }
        }
      }
    };

    m_connectionCleaner = new Thread(runner);
    m_connectionCleaner.setName("HTTPS connection cleaner");
    // A daemon thread does not keep the JVM alive on its own.
    m_connectionCleaner.setDaemon(true);
    m_connectionCleaner.start();
  } // startConnectionCleaner()

} // class HttpsTunnelHandler
