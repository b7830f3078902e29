/*
 * Runs a connection tunnel over HTTP POST, where each client connection is an HttpConnectionSocket
 * kept in a static table keyed by integer id. A client posts to /SC/New to get an id and a ping
 * interval. It then sends data with /SC/Exist, fetches broker data with /SC/ReqData and ends with
 * /SC/Close, and pings also arrive on /SC/New. getTunnelHandler creates one instance lazily; its
 * constructor reads the cleanup interval and starts a daemon thread that removes connections whose
 * sockets report themselves inactive. Results go back to the client as status codes through
 * sendReplyCode, not as HTTP errors.
 */
package progress.message.net.http.server.tunnel;

import com.bradetec.mq.components.BrokerComponent;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import org.mortbay.http.HttpException;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.server.IHttpRequestHandler;
import progress.message.net.http.server.SonicHttpServer;

public class HttpTunnelHandler implements IHttpRequestHandler {

  /**
   * Milliseconds the cleaner sleeps between sweeps. The constructor may replace it from
   * properties, and the cleaner reads it again on every pass.
   */
  static int CONNECTION_CLEANUP_INTERVAL = 60000;

  /**
   * Largest declared body handleExistingConnection accepts (1,048,576 bytes). A larger or negative
   * Content-length fails the request and also closes the connection socket.
   */
  static int CLIENT_WRITE_MAX_CONTENTLENGTH = 1048576; // 1MB

  /**
   * Copied from the server's debug flag in the constructor. It turns on console tracing and the
   * AgentId response header.
   */
  static boolean DEBUG = false;

  /**
   * The single instance handed out by getTunnelHandler, assigned only while _sync is held.
   */
  private static HttpTunnelHandler s_httpTunnelHandler = null;

  private static Object _sync = new Object();

  /**
   * Maps Integer connection id to HttpConnectionSocket. Request threads and the cleaner thread
   * both use it, relying on Hashtable's per-call synchronization.
   */
  private static Hashtable m_connections = new Hashtable();

  /**
   * Last id handed out. getNextConnectionId advances it before probing, so a fresh handler's first
   * id is 1.
   */
  private static int m_nextConnectionId = 0;

  /**
   * Only the properties passed on the first getTunnelHandler call take effect, because later calls
   * return the existing instance. Starting the cleaner here gives one cleaner thread per instance.
   */
  private HttpTunnelHandler(Properties props) {
    if (props != null) {
      String cleanupInterval = props.getProperty("HTTP_CONNECTION_CLEANUP_INTERVAL");
      // A value that is not a decimal integer makes parseInt throw out of the constructor, so
      // getTunnelHandler fails and stores no instance.
      if (cleanupInterval != null)
        CONNECTION_CLEANUP_INTERVAL = Integer.parseInt(cleanupInterval);
    }
    DEBUG = SonicHttpServer.getDebug();
    startConnectionCleaner();
  }

  /**
   * Holding _sync while checking and creating stops two concurrent first requests from building
   * two handlers and two cleaner threads.
   */
  public static HttpTunnelHandler getTunnelHandler(Properties props) {
    synchronized (_sync) {
      if (s_httpTunnelHandler == null) {
        s_httpTunnelHandler = new HttpTunnelHandler(props);
      }
      return s_httpTunnelHandler;
    }
  }

  /**
   * Dispatches a tunnel request under /SC/ to the matching operation.
   */
  public void handle(HttpRequest request, HttpResponse response,
      SonicHttpServer server, Socket socket) throws HttpException, IOException {

    // We only handle requests in POST!!!
    if (!"POST".equals(request.getMethod())) {
      // Non-POST requests get no headers and are not marked handled.
      return;
    }

    String path = request.getPath();

    if (DEBUG) {
      response.setField("AgentId", Thread.currentThread()
          .getName());
      int id = request.getIntField("SequenceNumber");
      System.out.println(Thread.currentThread() + " handling " + path
          + ", sequence number = " + id);
    }

    // Set cache-control headers in response.
    response.setField("Pragma", "no-cache");
    response.setField("Cache-Control", "no-cache");

    // Paths must match exactly. Any other /SC/ path goes to closeConnection, which removes
    // whatever connection its ConnectionId header names.
    if (path.equals("/SC/Exist")) {
      handleExistingConnection(request, response);
    } else if (path.equals("/SC/ReqData")) {
      retrieveData(request, response);
    } else if (path.equals("/SC/New")) {
      handleNewConnection(request, response, server, socket);
    } else if (path.equals("/SC/Close")) {
      closeConnection(request, response);
    } else {
      // Invalid request, so we just close the connection
      closeConnection(request, response);
    }

    // Flush whatever is left in the response stream.
    response.getOutputStream().flush();

    // Mark the request handled so no other handler processes it.
    request.setHandled(true);
  }

  /**
   * Checks run in order: ConnectionId, then the socket must exist and not be closed by the client,
   * then SequenceNumber. Each failed check sends a status and returns. With a Content-length the
   * body is read into memory first; without one the request stream goes straight to clientWrite. A
   * non-negative byte count from clientWrite means SUCCESS_STATUS, while a negative count or any
   * exception means FAIL_STATUS.
   */
  private void handleExistingConnection(HttpRequest request,
      HttpResponse response) throws IOException {

    // First we get the connection Id.
    try {
      int id = request.getIntField("ConnectionId");
      // The code treats -1 as no usable ConnectionId. This case answers NO_DATA_STATUS, unlike the
      // FAIL_STATUS given for an unknown id.
      if (id == -1) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": Invalid ConnectionId received by broker. Setting response: "
                  + HttpConnectionSocket.NO_DATA_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.NO_DATA_STATUS);
        return;
      }

      HttpConnectionSocket sSocket = (HttpConnectionSocket) m_connections
          .get(new Integer(id));
      // A socket flagged as closed by the client is refused the same way as an id that is not in
      // the table.
      if (sSocket == null || sSocket.m_closedByClient) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": non-existent or inactive socket. Setting response: "
                  + HttpConnectionSocket.FAIL_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.FAIL_STATUS);
        return;
      }

      int sequenceNo = request.getIntField("SequenceNumber");
      // The sequence number is passed to clientWrite with the data, so a request without one is
      // rejected before any body is read.
      if (sequenceNo == -1) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": invalid sequence number, timestamp = "
                  + System.currentTimeMillis()
                  + " Setting response: "
                  + HttpConnectionSocket.FAIL_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.FAIL_STATUS);
        return;
      }

      int bWritten = -1;
      // A result of -1 here selects the streamed branch below, which reads no length-bounded
      // buffer.
      int contentLength = request.getIntField("Content-length");

      if (DEBUG)
        System.out.println("HTTP Connection " + id + ": content length "
            + contentLength);

      // if no content length is sent, assume streamed data
      if (contentLength == -1) {
        if (DEBUG)
          System.out.println("HTTP Connection " + id
              + ": content length unknown.");

        bWritten = sSocket.clientWrite(request.getInputStream(), sequenceNo);
      } else {

        // reject invalid or oversized content lengths
        if (contentLength < 0
            || contentLength > CLIENT_WRITE_MAX_CONTENTLENGTH) {
          // The check comes before the buffer is allocated, which caps the allocation at the
          // limit. For example, a declared 2,000,000 bytes is refused and the whole connection
          // socket is closed.
          String msg = "HTTP Connection " + id + ": Content-Length header had an invalid size of " + contentLength + " Setting response: " + HttpConnectionSocket.FAIL_STATUS;
          BrokerComponent.getComponentContext().logMessage(msg, 1);
          HttpConnectionSocket.sendReplyCode(response, HttpConnectionSocket.FAIL_STATUS);
          sSocket.close();
          return;
        }

        // read the whole body into a buffer of the announced size
        byte[] buf = new byte[contentLength];
        int len = 0;
        int off = 0;
        // read returns -1 at end of stream, which ends the loop early. off then holds the bytes
        // actually received: if 100 are declared and the stream ends after 60, off is 60.
        while (off < contentLength
            && (len = request.getInputStream().read(buf, off, contentLength
                - off)) >= 0) {
          off += len;
        }

        if (DEBUG)
          System.out.println("HTTP Connection " + id
              + ": size of data read " + off);

        // Only the off bytes actually received are forwarded, not the whole declared buffer.
        bWritten = sSocket.clientWrite(new ByteArrayInputStream(buf, 0, off),
            sequenceNo);
      }

      // A negative return from clientWrite is the socket's failure signal.
      if (bWritten >= 0) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": client written "
                  + bWritten
                  + " bytes to the broker. Setting response: "
                  + HttpConnectionSocket.SUCCESS_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.SUCCESS_STATUS);
      } else {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": error reading client data. Setting response: "
                  + HttpConnectionSocket.FAIL_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.FAIL_STATUS);
      }

    } catch (Exception ex) {
      // Any exception, including one from reading the body or from clientWrite, ends in
      // FAIL_STATUS. The stack trace is printed only in debug mode.
      if (DEBUG) {
        System.out.println("HTTP Connection error " + ex.getMessage()
            + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);
        ex.printStackTrace();
      }

      HttpConnectionSocket.sendReplyCode(response,
          HttpConnectionSocket.FAIL_STATUS);
    }
  }

  /**
   * Serves two requests on one path. A ping carries the connection id in a numeric ping header and
   * only refreshes that socket's last request time. A request without that header opens a
   * connection: it allocates an id, returns the id and the client idle timeout as headers, creates
   * a socket for the client's address, registers it, and hands it to the server. If every id is
   * taken, the IOException from getNextConnectionId leaves handle uncaught, because this method
   * has no catch.
   */
  private void handleNewConnection(HttpRequest request, HttpResponse response,
      SonicHttpServer server, Socket socket) throws IOException {

    int id = -1;

    // If it can return a valid int, then it must be a ping
    if ((id = request.getIntField("SONIC_CLIENT_PING")) != -1) {
      // If it's a client-ping, we set the time and send it a GOOD signal.
      // Inactive connections are removed by the connection cleaner thread.
      if (DEBUG)
        System.out.println("HTTP Connection " + id + " pinging at "
            + new Date(System.currentTimeMillis()));

      // grab the socket associated with this connection and update its
      // last request time.
      HttpConnectionSocket sSocket = null;
      sSocket = (HttpConnectionSocket) m_connections.get(new Integer(id));

      // Unlike the other operations, this check looks at the broker-side close flag and answers
      // CLOSING_STATUS, not FAIL_STATUS.
      if (sSocket == null || sSocket.m_closedByBroker) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": non-existent or socket closed by broker, response = "
                  + HttpConnectionSocket.CLOSING_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.CLOSING_STATUS);
      } else {
        // The ping's only effect on the socket is this timestamp.
        sSocket.setLastReqTime(System.currentTimeMillis());
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.SUCCESS_STATUS);
      }
      return;
    }

    // If it's NOT a ping, then it must be a NEW CONNECTION request.

    // first of all, generate a connection ID.
    id = getNextConnectionId();

    // Then we send the client an ID.
    response.setIntField("ConnectionId", id);

    // and the next ping interval
    response.setIntField("SonicPingInterval",
        HttpConnectionSocket.getClientIdleTimeout());

    // Now we generate an HttpConnectionSocket which will handle all this
    // in the future.
    HttpConnectionSocket sSocket = null;
    ProgressInetAddress pinet = null;
    pinet = new ProgressInetAddress(socket.getInetAddress());

    // The socket gets a fresh last request time and is placed in the table before the server is
    // told about it and before the success reply is sent.
    sSocket = new HttpConnectionSocket(pinet, id);
    sSocket.setLastReqTime(System.currentTimeMillis());
    m_connections.put(new Integer(id), sSocket);

    if (DEBUG)
      System.out.println("HTTP Connection " + id + ": created. Setting response: "
          + HttpConnectionSocket.SUCCESS_STATUS);

    // From here on the server also holds the socket, alongside the table entry.
    server.addHttpConnection(sSocket);
    HttpConnectionSocket.sendReplyCode(response,
        HttpConnectionSocket.SUCCESS_STATUS);
  }

  /**
   * Removes the table entry first, so no later request can find the connection, and then tells the
   * socket the client closed it. An id that is not in the table, including -1, answers
   * FAIL_STATUS.
   */
  private void closeConnection(HttpRequest request, HttpResponse response)
      throws IOException {

    try {
      int id = request.getIntField("ConnectionId");

      HttpConnectionSocket sSocket = (HttpConnectionSocket) m_connections
          .remove(new Integer(id));

      if (sSocket == null) {
        if (DEBUG)
          System.out.println("HTTP Connection " + id
              + ": non-existent socket. Setting response: "
              + HttpConnectionSocket.FAIL_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.FAIL_STATUS);
        return;
      }

      // An exception here lands in the catch and answers FAIL_STATUS, but the entry has already
      // been removed from the table.
      sSocket.clientClose();

      if (DEBUG)
        System.out.println("HTTP Connection " + id
            + ": closed by the client, timestamp = "
            + System.currentTimeMillis() + " Setting response: "
            + HttpConnectionSocket.SUCCESS_STATUS);

      HttpConnectionSocket.sendReplyCode(response,
          HttpConnectionSocket.SUCCESS_STATUS);

    } catch (Exception ex) {
      if (DEBUG) {
        System.out.println("HTTP Connection error: " + ex.getMessage()
            + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);
      }
      HttpConnectionSocket.sendReplyCode(response,
          HttpConnectionSocket.FAIL_STATUS);
    }
  }

  /**
   * Hands the response to the socket's clientRead. On that path no reply code is sent here, so
   * clientRead supplies the reply, and its byte count is only logged. A missing id answers
   * NO_DATA_STATUS, an unknown or client-closed socket answers CLOSING_STATUS, and an exception
   * answers FAIL_STATUS.
   */
  private void retrieveData(HttpRequest request, HttpResponse response)
      throws IOException {

    try {
      int id = request.getIntField("ConnectionId");
      if (id == -1) {
        if (DEBUG)
          System.out
              .println("HTTP Connection error. Invalid ConnectionId received by broker. Setting response: "
                  + HttpConnectionSocket.NO_DATA_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.NO_DATA_STATUS);
        return;
      }

      HttpConnectionSocket sSocket = null;
      sSocket = (HttpConnectionSocket) m_connections.get(new Integer(id));

      if (sSocket == null || sSocket.m_closedByClient) {
        if (DEBUG)
          System.out
              .println("HTTP Connection "
                  + id
                  + ": non-existent or inactive socket. Setting response: "
                  + HttpConnectionSocket.CLOSING_STATUS);
        HttpConnectionSocket.sendReplyCode(response,
            HttpConnectionSocket.CLOSING_STATUS);
      } else {
        int bRead = sSocket.clientRead(response);
        if (DEBUG)
          System.out.println("HTTP Connection " + id + ": client read "
              + bRead + " bytes from the broker, agent = " + Thread.currentThread());
      }

    } catch (Exception ex) {
      if (DEBUG)
        System.out.println("HTTP Connection error " + ex.getMessage()
            + " Setting response: " + HttpConnectionSocket.FAIL_STATUS);
      HttpConnectionSocket.sendReplyCode(response,
          HttpConnectionSocket.FAIL_STATUS);
    }
  }

  /**
   * This method will produce a new connection ID.
   * IOException will be thrown if the next available connection ID has not been
   * found.
   */
  private synchronized int getNextConnectionId() throws IOException {

    // The lock is this instance's monitor, which all callers share because getTunnelHandler hands
    // out one instance. After Integer.MAX_VALUE the next candidate is 0.
    if (m_nextConnectionId == Integer.MAX_VALUE)
      m_nextConnectionId = 0;
    else
      m_nextConnectionId++;

    // save marks the first candidate. Probing stops with an exception only after wrapping all the
    // way back to it.
    int save = m_nextConnectionId;

    // Skips ids still in the table. For example, with the counter at 4 and ids 5 and 6 in use, the
    // loop tries 5, then 6, and returns 7.
    while (m_connections.get(new Integer(m_nextConnectionId)) != null) {
      // If it exists, increase the value. Note that we'll keep looking as
      // long as we can before going through every possible value and not
      // coming up with a new valid one to assign.
      if (m_nextConnectionId == Integer.MAX_VALUE)
        m_nextConnectionId = 0;
      else
        m_nextConnectionId++;

      if (m_nextConnectionId == save)
        throw new IOException("Max connections exceeded.");
    }

    return m_nextConnectionId;
  }

  /**
   * Called once, from the constructor.
   */
  private void startConnectionCleaner() {

    // A thread which periodically sweeps the map and removes inactive
    // connections.
    Thread connectionCleaner = null;

    Runnable runner = new Runnable() {
      public void run() {

        while (true) {
          try {
            // Sleeping before sweeping means the first sweep comes one interval after
            // construction. An interrupt only brings the next sweep forward.
            Thread.sleep(CONNECTION_CLEANUP_INTERVAL);
          } catch (InterruptedException ie) {
            // ignored, continue sweeping
          }
          if (DEBUG)
            System.out.println(Thread.currentThread()
                + ": starts connection cleaning at " + new Date());
          // Each key is looked up again, and the null check covers an entry that a request thread
          // removed after the key was listed.
          Enumeration conns = m_connections.keys();
          while (conns.hasMoreElements()) {
            Integer id = (Integer) conns.nextElement();
            HttpConnectionSocket socket = (HttpConnectionSocket) m_connections
                .get(id);
            // Whether a connection is inactive is decided only by the socket's isActive. The entry
            // is removed before cleanup runs, so requests stop finding it even if cleanup throws.
            if (socket != null && !socket.isActive()) {
              // If it's inactive, close it and get rid of it.
              if (DEBUG)
                System.out.println("HTTP Connection " + id
                    + ": closing orphaned socket");

              m_connections.remove(id);
              try {
                socket.cleanup();
              } catch (IOException ioex) {
                // ignored
              }
            }
          }
        }
      }
    };

    // run it in a daemon thread
    connectionCleaner = new Thread(runner);
    connectionCleaner.setName("HTTP connection cleaner");
    // The sweep loop never exits, so it runs on a daemon thread that does not keep the JVM
    // running.
    connectionCleaner.setDaemon(true);
    connectionCleaner.start();
  }
}
