/*
 * Makes HTTP tunnelling look like a socket: broker code reads and writes through getInputStream
 * and getOutputStream, while HTTP request handlers push client data in with clientWrite and pull
 * broker data out with clientRead. Each direction runs through a LimitedSafeQueue of InputStream
 * batches, and an EmptyInputStream in a queue is an end marker that shuts down whichever side
 * dequeues it. Client writes carry sequence numbers, and any batch that is not the expected one is
 * skipped. The last-request time, guarded by m_timeSync, drives the idle check in isActive, and
 * clientRead sets it to zero while it polls so a long poll does not count as idle.
 */
package progress.message.net.http.server.tunnel;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Date;

import org.mortbay.http.HttpResponse;

import progress.message.net.ProgressInetAddress;
import progress.message.net.http.client.tunnel.SafeQueue;
import progress.message.net.http.server.SonicHttpServer;

public class HttpConnectionSocket extends Socket
{
  private boolean DEBUG = false;
  /**
   * Poll step in milliseconds for clientRead; the n-th sleep lasts n times this value, so sleeps
   * grow 10, 20, 30 ms and so on.
   */
  static int POOLING_INTERVAL = 10;
  /**
   * Upper bound on poll sleeps in a single clientRead, whether or not a time cap applies.
   */
  static int POOLING_COUNT = 100;
  /**
   * Milliseconds without a request before isActive reports false; also caps how long clientRead
   * polls.
   */
  static int CLIENT_TIMEOUT = 10000;//Default
  /**
   * clientRead polls for at most the smaller of this and CLIENT_TIMEOUT; with the defaults that is
   * 10000 ms.
   */
  static int READ_TIMEOUT = 50500;//Default
  /**
   * Buffered broker bytes reaching this size are flushed as one queued batch.
   */
  static int MAX_WRITE = 65536; //default size 64k
  public static int FAIL_STATUS = 400;
  public static int SUCCESS_STATUS = 200;
  /**
   * Sent by sendNoDataResponse when a poll ends with nothing to deliver.
   */
  public static int NO_DATA_STATUS = 204;
  public static int CLOSING_STATUS = 400;
  /**
   * Response header that carries messageId for each data reply.
   */
  public static String READ_SEQ_NUM = "SequenceNumber";

  public static void setClientIdleTimeout(int timeout) {
    CLIENT_TIMEOUT = timeout;
  }

  public static int getClientIdleTimeout() {
    return CLIENT_TIMEOUT;
  }

  public static void setClientReadTimeout(int timeout) {
    READ_TIMEOUT = timeout;
  }

  /**
   * Values above 65536 are ignored, and MAX_WRITE keeps its previous value.
   */
  public static void setMaxWriteSize(int size)
  {
    if(size <= (64*1024))
      MAX_WRITE = size;
  }

  public static void sendReplyCode(HttpResponse response, int returncode) {
    sendReplyCode(response,returncode, -1);
  }

  /**
   * Writes a one-byte body so the payload matches the declared Content-Length. Any failure is
   * swallowed and only logged in debug mode; cid only labels that log line.
   */
  public static void sendReplyCode(HttpResponse response, int returncode, int cid) {
    try {
      // set Content-Length header so that client knows how long the payload is
      response.setIntField("Content-Length",1);
      response.setStatus(returncode);
      response.getOutputStream().write(new byte[1]);
      response.getOutputStream().flush();
    } catch (Exception ex) {
      if (SonicHttpServer.getDebug()) {
        System.out.println("HTTP Connection " + cid + ": error writing response " + returncode);
        ex.printStackTrace();
      }
    }
  }

  // member vars
  private HttpServerSocketInputStream m_in = null;
  private HttpServerSocketOutputStream m_out = null;
  private ProgressInetAddress m_InetAddress = null;
  /**
   * -1 means no request seen yet, so isActive reports false until setLastReqTime runs; 0 means a
   * clientRead poll is in progress and the idle check is skipped.
   */
  private long m_lastReqTime = -1;
  private Object m_timeSync = new Object();
  /**
   * Lets close do its work only on the first call.
   */
  private Boolean m_isClosing = false;
  public boolean m_closedByBroker = false;
  public boolean m_closedByClient = false;
  protected int m_id = -1;

  public HttpConnectionSocket(ProgressInetAddress inetAddress, int id) {
    try {
      // The output stream constructor only creates its queue, so this catch is not reached.
      m_out = new HttpServerSocketOutputStream();
    }
    catch(IOException ex) {/*can't happen */ }
    m_in = new HttpServerSocketInputStream();
    m_InetAddress = inetAddress;
    m_id = id;
    DEBUG = SonicHttpServer.getDebug();
  }

  /**
   * A single closed flag does not make the socket inactive; both sides must have closed, or the
   * idle timeout must have passed. Example: last request at t with CLIENT_TIMEOUT 10000 gives
   * false from t+10001 ms.
   */
  public boolean isActive() {
    // if both ends have closed the connection, return immediately
    if (m_closedByBroker && m_closedByClient) {
      if (DEBUG) {
        if (m_closedByBroker)
          System.out.println("HTTP Connection " + m_id + ": isActive() = closed by the broker");
        if (m_closedByClient)
          System.out.println("HTTP Connection " + m_id + ": isActive() = closed by the client");
      }
      return false;
    }
    synchronized(m_timeSync) {
      if ((m_lastReqTime != 0) && ((System.currentTimeMillis() - m_lastReqTime) > CLIENT_TIMEOUT)) {
        if (DEBUG)
          System.out.println("HTTP Connection " + m_id +
                             ":  isActive() = client idle timeout expired, last req time = " + m_lastReqTime +
                             " and current time = " + System.currentTimeMillis() + " returning false.");
        return false;
      }
    }
    return true;
  }

  /**
   * The timestamp only moves forward, so a request that finishes late cannot pull it back.
   */
  public void setLastReqTime(long time) {
    synchronized(m_timeSync) {
        if(time > m_lastReqTime) {
            m_lastReqTime = time;
            if(DEBUG)
                System.out.println("HTTP Connection " + m_id + ": last req time = " + new Date(m_lastReqTime) + ", agent = " + Thread.currentThread());
        }
    }
  }

  public int clientWrite(java.io.InputStream in, int sequenceNumber) throws IOException {
    if(m_in == null)
      throw new IOException("InputStream is not available.");
    // The request time is refreshed before enqueueing, because the add can block until the broker
    // drains earlier batches.
    setLastReqTime(System.currentTimeMillis());
    return m_in.clientWrite(in, sequenceNumber);
  }

  private Object m_readLock = new Object();

  public int clientRead(HttpResponse resp) throws IOException {
    if (m_out == null)
      throw new IOException("OutputStream is not available.");

    int clientRead;
    // Serialises concurrent polls so only one handler drains the output stream's current batch at
    // a time.
    synchronized(m_readLock) {
      clientRead = m_out.clientRead(resp);
    }
    return clientRead;
  }

  /**
   * Broker-side close: it drops queued client input and wakes a blocked reader, then queues an end
   * marker so the client's next poll learns of the close.
   */
  public void close() throws IOException {
    if (DEBUG) System.out.println("HTTP Connection " + m_id + ": socket closed by " + Thread.currentThread());
    synchronized(m_isClosing) {
      if (m_isClosing) return;
      m_isClosing = true;
    }
    if (m_in != null) {
      try {
        m_in.cleanup();
      }
      catch(IOException ex) { /* ignore */ }
      m_in = null;
    }
    if (m_out != null) {
      m_out.brokerClose();
    }
    m_closedByBroker = true;
  }

  /**
   * Client-side close: it discards undelivered broker output, then queues an end marker without
   * waiting, so a broker blocked in read gets -1 and closes the socket.
   */
  public void clientClose() throws IOException {
    if (m_out != null) {
      try {
        m_out.cleanup();
      }
      catch(IOException ioe) { /* ignore */ }
      m_out = null;
    }
    if (m_in != null)
      m_in.clientClose();
    m_closedByClient = true;
  }

  /**
   * The output stream is cleaned before m_closedByClient is set, and the input stream before
   * m_closedByBroker is set, because each cleanup returns early once its flag is true.
   */
  public void cleanup() throws IOException {
    if (m_out != null) {
      try {
        m_out.cleanup();
      }
      catch(IOException ioe) {}
      m_out = null;
    }
    m_closedByClient = true;
    if (m_in != null) {
      try {
        m_in.cleanup();
      }
      catch(IOException ioe) {}
      m_in = null;
    }
    m_closedByBroker = true;
  }

  public java.io.InputStream getInputStream() throws IOException {
    if(m_closedByBroker) throw new IOException("Socket has been closed.");
    return m_in;
  }

  public java.io.OutputStream getOutputStream() throws IOException {
    // Writing is refused once either side has closed.
    if(m_closedByBroker || m_closedByClient) throw new IOException("Socket has been closed.");
    return m_out;
  }

  public InetAddress getInetAddress() {
    return m_InetAddress.getDelegateInetAddress();
  }

  /**
   * Stream the broker reads from; each clientWrite adds one batch, and reads drain batches in
   * order so their boundaries are not visible.
   */
  class HttpServerSocketInputStream extends InputStream {
    private boolean bClosed = false;
    private LimitedSafeQueue incomingData = null;
    private InputStream currentInputStream = null;
    private int expectedSequenceNumber = 0;

    HttpServerSocketInputStream() {
      // A size limit of 1 makes clientWrite wait once two batches are pending, which throttles the
      // client to the broker's pace.
      incomingData = new LimitedSafeQueue(1);
    }

    synchronized int clientWrite(java.io.InputStream in, int sequenceNumber) {
      // Example: expecting 5 while the client resends 4, the batch is not queued and its available
      // count is returned, so the resend looks accepted; the expected number stays 5.
      if(sequenceNumber != expectedSequenceNumber) {
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Skip duplicate message " + sequenceNumber + ", expected sequence number = " + expectedSequenceNumber);
        try {
          return in.available();
        }
        catch(IOException ex) {
          return 0;
        }
      }
      try {
        // Measured before the add, since once queued the broker may start consuming the batch.
        int bWritten = in.available();
        incomingData.add(in);
        expectedSequenceNumber++;
        if(bWritten != -1)
          return bWritten;

        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": No data in the inputstream.");
        return 0;
      }
      catch(IOException ex) {
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Caught IOException on available().");
        return 0;
      }
    }

    public int read() throws IOException {
      byte[] temp = new byte[1];
      int result = read(temp, 0, 1);
      if(result == 1)
        return temp[0] & 0xff;
      else
        return -1;
    }

    public int read(byte[] b) throws IOException {
      return read(b, 0, b.length);
    }

    /**
     * Blocks until a batch is queued. When a batch ends it is closed and the call recurses onto
     * the next one, so -1 is returned only on an end marker or an interrupt.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      if(bClosed) throw new IOException("Unable to read from a closed input stream");
      if(getCurrentInputStream(true) == null) {
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": broker read " + -1 + " bytes from the input stream. CASE 1");
        return -1;
      }
      int result = currentInputStream.read(b, off, len);
      if(result == -1) {
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": broker read " + -1 + " bytes from the input stream. CASE 2");
        try {
          currentInputStream.close();
        }
           catch(IOException e) {
          if (DEBUG) e.printStackTrace();
        }
        finally {
          currentInputStream = null;
        }
        return read(b, off, len);
      }
      else {
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": broker read " + result + " bytes from the input stream. CASE 3");
        return result;
      }
    }

    /**
     * With bWait false this never dequeues and only returns a batch already in progress, so
     * available reports 0 between batches.
     */
    private java.io.InputStream getCurrentInputStream(boolean bWait) throws IOException {
      if(currentInputStream != null)
        return currentInputStream;

      if(bWait) {
        try {
          currentInputStream = (java.io.InputStream)incomingData.remove();
        }
        catch (InterruptedException ie) {
          return null;
        }
        if(currentInputStream instanceof EmptyInputStream) {
          // An end marker means the client closed, so the whole socket is closed and EOF is
          // returned.
          HttpConnectionSocket.this.close();
          return null;
        }
        if(currentInputStream == null)
          return getCurrentInputStream(bWait);
        else
          return currentInputStream;
      }
      else {
        return null;
      }
    }

    /**
     * Skipped once the broker has closed. Otherwise pending batches are closed and discarded, and
     * an end marker is queued so a broker thread blocked in read wakes up with -1.
     */
    void cleanup() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking cleanup() on the input stream.");
      if(HttpConnectionSocket.this.m_closedByBroker)
        return;

      bClosed = true;
      if(currentInputStream != null)
        currentInputStream.close();
      InputStream d;
      // then get each batch and close it
      while ((d = (InputStream)incomingData.removeNonBlocking()) != null)
          d.close();

      // The queue was just drained, so this add does not wait.
      incomingData.add(new EmptyInputStream());
    }

    void clientClose() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking clientClose() on the input stream.");
      // addNoWait ignores the size limit, so a client close is never held up behind unread
      // batches.
      incomingData.addNoWait(new EmptyInputStream());
    }

    public int available() throws IOException {
      InputStream in = getCurrentInputStream(false);
      if(in == null)
        return 0;
      else
        return in.available();
    }

    public void close() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking close() on the input stream.");
      // Only marks the stream closed; queued batches stay, and later reads throw.
      bClosed = true;
    }

  }

  /**
   * Marker only; its type is checked with instanceof, and its content is never read.
   */
  class EmptyInputStream extends java.io.InputStream
  {
    public EmptyInputStream() {
    }

    public int read() {
      return -1;
    }
  }

  /**
   * A size of -1 means unlimited.
   */
  class LimitedSafeQueue extends SafeQueue {
    private int size = -1;

    LimitedSafeQueue(int size) {
      this.size = size;
    }

    public void addNoWait(Object o) {
      super.add(o);
    }

    public synchronized void add(Object o) {
      if (size == -1)
        super.add(o);
      else {
        // Waits while more than size elements are queued, so with size 1 an add goes ahead only
        // when at most one is pending. Interrupts are ignored and the count is checked again.
        while (getNElements() > size) {
          if (DEBUG) System.out.println("HTTP Connection " + m_id + ": " + Thread.currentThread() + "waiting to enqueue");
          try {
            wait();
          }
          catch (InterruptedException e) {}
        }
        super.add(o);
      }
    }

    public synchronized Object remove() throws InterruptedException
    {
      try {
        return super.remove();
      }
      catch(InterruptedException ie) {
        throw ie;
      }
      finally{
        // Wakes blocked adders whether or not the removal succeeded.
        notifyAll ();
      }
    }
  }



  /**
   * Broker writes collect in buf, and flush turns them into byte-array batches on outgoingData;
   * each successful clientRead sends one batch as one HTTP response body.
   */
  class HttpServerSocketOutputStream extends java.io.OutputStream {
    private LimitedSafeQueue outgoingData = null;
    private java.io.ByteArrayOutputStream buf =
      new java.io.ByteArrayOutputStream();
    private java.io.InputStream currentInputStream = null;
    private boolean bClosed = false;

    public HttpServerSocketOutputStream() throws IOException {
      outgoingData = new LimitedSafeQueue(1);
    }

    /**
     * A batch is reused only while it still has unread bytes; otherwise it is closed and the next
     * one is taken from the queue. An end marker closes the client side and throws, which
     * clientRead turns into an error reply.
     */
    private java.io.InputStream getCurrentInputStream(boolean wait) throws IOException {
      // if current stream is not null and can be read from, return it
      if (currentInputStream != null) {
        if (currentInputStream.available() > 0)
          return currentInputStream;
        currentInputStream.close();
        currentInputStream = null;
      }
      // else if wait is requested, block until a new stream can be returned
      if (wait) {
        try {
          currentInputStream= (java.io.InputStream) outgoingData.remove();
        } catch (InterruptedException ie) {
            return null;
        }
      // no blocking requested, return current inputstream which may be null
      } else {
        currentInputStream = (java.io.InputStream)outgoingData.removeNonBlocking();
      }
      // check if stream should be closed
      if (currentInputStream instanceof EmptyInputStream) {
        HttpConnectionSocket.this.clientClose();
        throw new IOException("socket closed by the broker");
      }
      return currentInputStream;
    }

    public void write(byte[] b, int off, int len) throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": broker writing " + len + " bytes to the output stream.");
      if (bClosed)
        throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));
      // Example with MAX_WRITE 65536: writes of 40000 then 30000 bytes flush a single 70000-byte
      // batch, so a batch can exceed MAX_WRITE.
      if (len < MAX_WRITE) {
        buf.write(b, off, len);
        if(buf.size() >= MAX_WRITE) flush();
      }
      else {
        // Example: a 150000-byte write with nothing buffered is queued as batches of 65536, 65536
        // and 18928 bytes; bytes already buffered join the first batch.
        int total = 0;
        do {
          int size = Math.min((len-total), MAX_WRITE);
          buf.write(b, off+total, size);
          total += size;
          flush();
        } while ((len-total) > 0);
      }
    }

    public void write(byte[] b) throws IOException {
      if (bClosed) {
        throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));
      }
      write(b, 0, b.length);
    }

    public void write(int b) throws IOException {
      if (bClosed)
        throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));
      // No size check here; the byte waits for the next flush.
      buf.write(b);
    }

    public void close() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking close() on the output stream.");
      if (bClosed)
        throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));
      flush();
      bClosed = true;
    }

    /**
     * Pending bytes go out before the end marker, so the client receives them before it learns of
     * the close.
     */
    void brokerClose() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking brokerClose() on the output stream.");
      if (!bClosed)
        flush();
      outgoingData.addNoWait(new EmptyInputStream());
    }

    void cleanup() throws IOException {
      if (DEBUG) System.out.println("HTTP Connection " + m_id + ": Invoking cleanup() on the output stream.");
      // if already has been closed from client side, no need to close here
      if(HttpConnectionSocket.this.m_closedByClient)
        return;

      bClosed = true;
      buf.close();
      outgoingData.addNoWait(new EmptyInputStream());
      if(currentInputStream != null)
        currentInputStream.close();

      InputStream d;
      // then get each batch and close it
      while ((d = (InputStream)outgoingData.removeNonBlocking()) != null)
          d.close();
    }

    /**
     * Incremented for each data reply and sent in the SequenceNumber header.
     */
    private int messageId = 0;

    public void flush() throws IOException {
      if(bClosed)
        throw new IOException(progress.message.net.http.client.tunnel.prAccessor.getString("STR003"));

      byte[] data = null;
      // Copy and reset happen together under the buf lock; the add, which may wait for the client
      // to drain the queue, runs after the lock is released.
      synchronized (buf) {
        if(buf.size() > 0) {
          data = buf.toByteArray();
          buf.reset();
        }
      }

      if(data != null) {
        outgoingData.add(new HttpByteArrayInputStream(data));
        if (DEBUG) System.out.println("HTTP Connection " + m_id + ": adding " + data.length + " bytes to the queue, queue length= " + outgoingData.getNElements());
      }
    }

    class HttpByteArrayInputStream extends java.io.ByteArrayInputStream
    {
      HttpByteArrayInputStream(byte[] buf) {
        super(buf);
      }

      /**
       * Stores the argument as the mark instead of the current position; clientRead passes 0, so
       * reset rewinds to the start of the batch.
       */
      public void mark(int pos) {
        this.mark = pos;
      }

      public void reset() {
        this.pos = this.mark;
        // Restores the full length, so a rewound batch can be read again from the start.
        this.count = this.buf.length;
      }

      public int available() {
        return (count - pos);
      }
    }

    // read one buffer from the buffer list
    public int clientRead(HttpResponse response) throws IOException {
      // Used in the finally block to restore the request timestamp.
      long reqTime = System.currentTimeMillis();
      try {
        // Clear the last request timestamp, set it when send out result.
        synchronized(HttpConnectionSocket.this.m_timeSync) {
          // Set directly because setLastReqTime only moves the time forward; zero keeps isActive
          // from timing out during the poll.
          HttpConnectionSocket.this.m_lastReqTime = 0;
        }
        int size = 0;
        int retry = 0;
        // available also takes the next queued batch without blocking, and throws if the client
        // has closed.
        if ((size = available()) <= 0) {
          // poling for data avaible
          long blockedTime = 0;
          long waitTime = (retry+1)*POOLING_INTERVAL;
          retry++;
          // Use the minimum of read time out vs client idle time out.
          long totalBlockedTime = Math.min(READ_TIMEOUT, CLIENT_TIMEOUT);
          long startTime = System.currentTimeMillis();
          if (DEBUG)
            System.out.println("HTTP Connection " + m_id + ": " + Thread.currentThread() + " starts blocking " + totalBlockedTime + " ms for data, " + new Date(startTime));
          do {
              Thread.sleep(waitTime);
              if ((size = available()) > 0)
                  break;
              else {
                  // A negative cap drops the time limit, but the retry count still ends the loop.
                  if(totalBlockedTime < 0) {
                      // No cap, keep retrying
                      waitTime = (++retry)*POOLING_INTERVAL;
                      continue;
                  }
                  // No data is available for this connection.
                  blockedTime += waitTime;
                  if ((blockedTime >= totalBlockedTime) || (++retry >= POOLING_COUNT))
                      // Break if timeout or exceed the retry count
                      break;
                  // Calculate the next waitTime
                  waitTime = retry*POOLING_INTERVAL;
                  // The last sleep is shortened so the total does not pass the cap.
                  if(waitTime > (totalBlockedTime - blockedTime))
                      waitTime = totalBlockedTime - blockedTime;
              }
          } while (retry < POOLING_COUNT);

          if (DEBUG) System.out.println("HTTP Connection " + m_id + ": " + Thread.currentThread() + " ends blocking " + (System.currentTimeMillis() - startTime) + " ms for data, " + new Date(System.currentTimeMillis()));
          if (size <= 0) {
              if (DEBUG) System.out.println("HTTP Connection " + m_id + ": No data is available for connection ");
              sendNoDataResponse(response);
              // Reset the reqtime is necessary.
              reqTime = System.currentTimeMillis();
              return 0;
          }
        }

        // Content-Length is the batch's unread byte count at this point.
        prepareClientReadResponseHeader(response, HttpConnectionSocket.SUCCESS_STATUS, ++messageId, size);

        // Be sure all the bytes are written out
        OutputStream out = response.getOutputStream();
        byte[] buf = new byte[size];
        int bRead = 0;
        int total = 0;
        // Loop until the end of stream is reached
        // May read more data than size, and getContentLength() will return
        // more then size. But that is ok
        while (bRead != -1) {
          // Marks position 0 before each read, so a reset after a socket error replays the whole
          // batch.
          if (currentInputStream.markSupported())
            currentInputStream.mark(0);
          bRead = currentInputStream.read(buf, 0, size);
          if (bRead > 0) {
            out.write(buf, 0, bRead);
            total += bRead;
          }
        }
        out.flush();

        response.commit();
        reqTime = System.currentTimeMillis();
        // The batch is dropped only after a committed reply, so an earlier failure leaves it for a
        // retry.
        currentInputStream.close();
        currentInputStream = null;
        return total;
      } catch (EOFException e) {
          if (DEBUG)
            System.out.println("HTTP Connection " + m_id + Thread.currentThread() + " caught " + e);
        // Closes the client side and replies 400.
        handleError(response, true, HttpConnectionSocket.FAIL_STATUS);
        return -1;
      } catch (java.net.SocketException e) {
          if (DEBUG)
            System.out.println("HTTP Connection " + m_id + ": " + Thread.currentThread() + " caught " + e);
          if (currentInputStream != null
              && currentInputStream.markSupported()) {
              if (DEBUG)
                  System.out.println("HTTP Connection resetting currentInputStream");
              // Rewinds the batch and reuses the message id, so the next poll resends the same
              // data under the same sequence number; no reply is attempted on the broken
              // connection.
              currentInputStream.reset();
              messageId--;
          }
          return -1;
      } catch (IOException e) {
          if (DEBUG)
            System.out.println("HTTP Connection " + m_id + ": " + Thread.currentThread() + " caught " + e);
        // Covers end markers and a client close; getCurrentInputStream has already closed the
        // client side where needed, so only the 400 reply is sent.
        handleError(response, false, HttpConnectionSocket.CLOSING_STATUS);
        return -1;
      } catch (Exception e) {
          if (DEBUG) {
            System.out.println("HTTP Connection " + m_id + " : " + Thread.currentThread() + " caught " + e);
              if (e instanceof IOException)
                  System.out.println(e.getMessage());
              else
                  e.printStackTrace ();
          }
        handleError(response, true, HttpConnectionSocket.FAIL_STATUS);
        return -1;
      }
      finally {
        // The timestamp is 0 here, so any positive reqTime replaces it.
        setLastReqTime(reqTime);//Reset the last request time, after complete the get data response.
      }
    }

    private int available() throws IOException {
      if(HttpConnectionSocket.this.m_closedByClient)
        throw new IOException("Socket closed by the client.");
      java.io.InputStream in = getCurrentInputStream(false);
      if(in == null)
        return 0;
      else
        return in.available();
    }
  }
  /**
   * clientClose is optional because some error paths have already closed the client side.
   */
  protected void handleError(HttpResponse response, boolean clientClose, int status) throws IOException
  {
    if(clientClose)
      clientClose();
    sendReplyCode(response,status, m_id);
  }

  protected void prepareClientReadResponseHeader(HttpResponse response, int status, int mid, int len) throws IOException
  {
    response.setIntField(READ_SEQ_NUM, mid);
    response.setStatus(status);
    response.setIntField("Content-Length",len);
  }

  protected void sendNoDataResponse(HttpResponse resp) throws IOException
  {
    if (DEBUG) System.out.println("HTTP Connection " + m_id + ": No data. Setting response: " + HttpConnectionSocket.NO_DATA_STATUS);
    sendReplyCode(resp, HttpConnectionSocket.NO_DATA_STATUS, m_id);
  }

}
