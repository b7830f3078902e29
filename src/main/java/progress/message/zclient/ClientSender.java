package progress.message.zclient;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.LinkedList;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramFactory;

/**
 * The thread that writes a client connection's mgrams to its socket: first the mgrams handed to
 * it directly (handshake, acks, pings), then, once connected, what the channels' ConnectionInfo
 * queues give. It also sends the pings that keep the connection alive or check it.
 */
public class ClientSender extends Sender implements IDirectSender {
  /**
   * Channel 0's connection: kill stops the thread only for this channel, and infoOf falls back to
   * its ConnectionInfo for any channel the context doesn't know.
   */
  private final Connection m_con;
  private ConnectionContext m_ctx;
  private OutputStream m_os;
  private IMgramConverter m_converter;
  private final Object m_writeLock = new Object();
  /**
   * Guarded by this object's monitor, not by m_writeLock.
   */
  private final LinkedList m_direct = new LinkedList();
  private final Hashtable m_channelCsc = new Hashtable();
  private IMessageProtection m_mp;

  /**
   * Set under this object's monitor by every wake-up call, so a notify that comes while the loop
   * is polling still keeps it from waiting.
   */
  private boolean m_work = false;
  private volatile boolean m_connected = false;
  private volatile boolean m_failed = false;
  private boolean m_flushOnWrite = true;

  /** seconds between pings; 0 for none */
  private long m_asyncPingInterval = 0;
  private long m_syncPingInterval = 0;
  /**
   * Any write moves this, and pings are due only after a whole interval without a write or ping.
   */
  private long m_lastWrite = System.currentTimeMillis();
  private long m_lastPingSent = 0;
  private volatile long m_lastPingReply = 0;

  public ClientSender(Connection con) {
    super("ClientSender");
    m_con = con;
    setDaemon(true);
  }

  public void setConnectionContext(ConnectionContext ctx) {
    m_ctx = ctx;
  }

  public void setThreadName() {
    setName("ClientSender " + m_con.getApplicationId());
  }

  public void setFlushOnWrite(boolean flush) {
    m_flushOnWrite = flush;
  }

  public synchronized void setAsyncPingInterval(long seconds) {
    // A negative interval counts as 0, no pings; the wake-up makes the loop recompute its wait.
    m_asyncPingInterval = Math.max(seconds, 0);
    notifyAll();
  }

  public void setAsyncPingInterval(int seconds) {
    setAsyncPingInterval((long) seconds);
  }

  public synchronized void setSyncPingInterval(long seconds) {
    m_syncPingInterval = Math.max(seconds, 0);
    // Counting now as the last reply means a ping sent before sync pinging began can't drop the
    // socket.
    m_lastPingReply = System.currentTimeMillis();
    notifyAll();
  }

  /** A ping reply came from the broker. */
  public void pingReplyReceived() {
    m_lastPingReply = System.currentTimeMillis();
  }

  /** The handshake is over: the channels' queues may be sent. */
  public synchronized void connectSuccess() {
    m_connected = true;
    notifyAll();
  }

  public IMessageProtection getMessageProtection() {
    return m_mp;
  }

  public void setMessageProtection(IMessageProtection mp) {
    synchronized (m_writeLock) {
      m_mp = mp;
      // the next write makes a converter with it
      m_converter = null;
    }
  }

  /** The security context secure mgrams of a channel are written with. */
  void setChannelSecurityContext(int channel, ClientSecurityContext csc) {
    m_channelCsc.put(Integer.valueOf(channel), csc);
  }

  // ------------------------------------------------------------------ queueing

  public void send(IMgram m) {
    synchronized (this) {
      m_direct.addLast(m);
      m_work = true;
      notifyAll();
    }
  }

  /** Writes m at once, on the calling thread. */
  public void sendDirect(IMgram m) throws EGeneralException {
    // Runs under m_writeLock, so it never interleaves bytes with the sender thread; a failure goes
    // to the caller and leaves m_failed unset.
    try {
      write(m);
    } catch (IOException e) {
      throw new EGeneralException(0, e.toString());
    }
  }

  public void notifyMsgEnqueued(ConnectionInfo ci) {
    notifyMsgEnqueued(ci, false);
  }

  /**
   * Only wakes the loop; nextQueued polls the channels' queues itself.
   */
  public synchronized void notifyMsgEnqueued(ConnectionInfo ci, boolean okToDelay) {
    m_work = true;
    notifyAll();
  }

  public void notifyBlockedSenders(int channel) {
    ConnectionInfo ci = infoOf(channel);
    if (ci != null) {
      ci.notifyPTPFlowControlRelease();
    }
  }

  public void setMinSendPriority(byte priority, int channel) {
    ConnectionInfo ci = infoOf(channel);
    if (ci != null) {
      ci.setMinSendPriority(priority);
    }
    // Wakes the loop so mgrams the new priority lets through are polled.
    synchronized (this) {
      m_work = true;
      notifyAll();
    }
  }

  private ConnectionInfo infoOf(int channel) {
    Connection c = (m_ctx == null) ? null : m_ctx.getChannel(channel);
    if (c == null) {
      c = m_con;
    }
    return c.getConnectionInfo();
  }

  // ------------------------------------------------------------------ acks of sent messages

  /** The broker acked the message of tracking; returns it, taken off the channel's pending list. */
  public IMgram ack(long tracking, IMgram ack) {
    ConnectionInfo ci = infoOf(ack.getChannel());
    return (ci == null) ? null : ci.ack(tracking, ack);
  }

  public boolean isAsyncDelivery(long tracking, IMgram nack) {
    ConnectionInfo ci = infoOf(nack.getChannel());
    IFlowControllableOutputQueue q = (ci == null) ? null : ci.getFlowControllableOutputQueue();
    return (q instanceof ClientSenderQueue) && ((ClientSenderQueue) q).isAsyncDelivery(tracking);
  }

  public PayloadWrapper removeNackedMsg(long tracking, IMgram nack) {
    ConnectionInfo ci = infoOf(nack.getChannel());
    return (ci == null) ? null : ci.removeNackedMsg(tracking);
  }

  /** Stops the sender when its connection (channel 0) goes. */
  public void kill(boolean wait, int channel, boolean flush) {
    if (channel != 0) {
      return;
    }
    shutdown();
    // Waits at most 5 s, and never joins from the sender thread itself, which would only wait out
    // its own timeout.
    if (wait && Thread.currentThread() != this) {
      try {
        join(5000);
      } catch (InterruptedException e) {
        // Keeps the interrupt for the caller, since this overload can't throw it.
        Thread.currentThread().interrupt();
      }
    }
  }

  /**
   * Stops the sender when its connection (channel 0) goes, as kill(wait, channel, flush) does;
   * when interruptible, an interrupt while waiting for the sender to end is passed on.
   */
  public void kill(boolean wait, int channel, boolean flush, boolean interruptible) throws InterruptedException {
    if (!interruptible) {
      kill(wait, channel, flush);
      return;
    }
    if (channel != 0) {
      return;
    }
    shutdown();
    if (wait && Thread.currentThread() != this) {
      join(5000);
    }
  }

  // ------------------------------------------------------------------ writing

  private void write(IMgram m) throws IOException {
    synchronized (m_writeLock) {
      // Made on the first write, so the connection context must be set before anything is written.
      if (m_os == null) {
        m_os = new BufferedOutputStream(m_ctx.getSocket().getOutputStream());
      }
      if (m_converter == null) {
        m_converter = newConverter();
      }
      // A secure mgram whose channel has no security context goes through deliver like any other.
      ClientSecurityContext csc = m.isSecure() ? (ClientSecurityContext) m_channelCsc.get(Integer.valueOf(m.getChannel())) : null;
      if (csc != null) {
        m_converter.secureDeliver(m, m.getChannel(), csc, m_os, null);
      } else {
        m_converter.deliver(m, m_os);
      }
      // Lock order is m_writeLock, then this object's monitor (hasMore); nothing may take
      // m_writeLock while holding the monitor.
      if (m_flushOnWrite || !hasMore()) {
        m_os.flush();
      }
      m_lastWrite = System.currentTimeMillis();
    }
  }

  /**
   * The mgram version this sender writes (its converter's); a routing connection tells the
   * broker's own sender to write the same.
   */
  public byte getMgramVersion() {
    // Must match the v26 converter that newConverter builds.
    return progress.message.msg.v26.Mgram.CURR_VERSION;
  }

  private IMgramConverter newConverter() {
    IMgramConverter c = new progress.message.msg.v26.MgramCreator();
    Hashtable props = new Hashtable();
    props.put(progress.message.msg.MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
    if (m_mp != null) {
      props.put(progress.message.msg.MgramConstants.MESSAGE_PROTECTION, m_mp);
      // session-key encryption writes the payload through a secure stream over the socket's
      props.put(progress.message.msg.MgramConstants.SECURE_OUTPUT_STREAM, m_mp.isSonicCipherSuite()
          ? (Object) new progress.message.crypto.SecureOutputStream(m_os, m_mp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE])
          : new com.bradetec.security.pcs.PluggableSecureOutputStream(m_os, m_mp));
    }
    c.initializeConverter(props);
    return c;
  }

  private synchronized boolean hasMore() {
    return !m_direct.isEmpty();
  }

  private synchronized IMgram nextDirect() {
    return m_direct.isEmpty() ? null : (IMgram) m_direct.removeFirst();
  }

  private IMgram nextQueued() {
    // Before connectSuccess only direct mgrams (the handshake) go out.
    if (!m_connected || m_ctx == null) {
      return null;
    }
    Connection[] channels = m_ctx.getChannels();
    // Each call starts again at the first channel, so earlier channels are served first.
    for (int i = 0; i < channels.length; i++) {
      ConnectionInfo ci = channels[i].getConnectionInfo();
      if (ci != null) {
        IMgram m = ci.getNextMgram();
        if (m != null) {
          // the mgram goes out on the channel of the connection (session) that queued it
          m.setChannel(channels[i].getChannel());
          return m;
        }
      }
    }
    return null;
  }

  /** A ping, when one is due; a sync ping without reply since the last one drops the socket. */
  private IMgram pingIfDue(long now) throws IOException {
    // A sync interval overrides the async one; for example, sync 30 s gives 30000 ms.
    long interval = (m_syncPingInterval > 0 ? m_syncPingInterval : m_asyncPingInterval) * 1000L;
    if (interval <= 0 || !m_connected) {
      return null;
    }
    // Sync ping sent at 100000 ms, no reply since, interval 30000: at 130000 the socket is
    // dropped.
    if (m_syncPingInterval > 0 && m_lastPingSent > 0 && m_lastPingReply < m_lastPingSent
        && now - m_lastPingSent >= interval) {
      throw new IOException("no reply to ping within " + m_syncPingInterval + " s");
    }
    if (now - Math.max(m_lastWrite, m_lastPingSent) >= interval) {
      m_lastPingSent = now;
      return MgramFactory.getMgramFactory().buildPingRequest(null, 0);
    }
    return null;
  }

  private long waitTime(long now) {
    long interval = (m_syncPingInterval > 0 ? m_syncPingInterval : m_asyncPingInterval) * 1000L;
    if (interval <= 0 || !m_connected) {
      return 0;
    }
    // At least 1 ms, since wait(0) would never time out; last write 10000, interval 30000, now
    // 25000 gives 15000.
    return Math.max(1, Math.max(m_lastWrite, m_lastPingSent) + interval - now);
  }

  public void threadMain() throws Exception {
    try {
      while (!isShuttingDown() && !m_failed) {
        IMgram m = nextDirect();
        if (m == null) {
          m = nextQueued();
        }
        if (m == null) {
          m = pingIfDue(System.currentTimeMillis());
        }
        if (m != null) {
          write(m);
          continue;
        }
        synchronized (this) {
          // Checked under the monitor, so a notify between polling and here isn't lost.
          if (!m_work) {
            long w = waitTime(System.currentTimeMillis());
            if (w == 0) {
              wait();
            } else {
              wait(w);
            }
          }
          m_work = false;
        }
      }
    } catch (InterruptedException e) {
      // shut down
    } catch (IOException e) {
      // A write error or an unanswered sync ping ends the thread and closes the context; an
      // interrupt ends it quietly.
      m_failed = true;
      if (m_ctx != null) {
        m_ctx.close();
      }
      if (DEBUG) {
        debug("sender stopped: " + e);
      }
    }
  }
}
