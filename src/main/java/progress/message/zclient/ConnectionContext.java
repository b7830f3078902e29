package progress.message.zclient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import progress.message.net.ISocket;
import progress.message.util.AutoVec;

/**
 * One socket of a client connection with the two threads that use it, and the channel
 * connections that share it (channel 0 is the connection that opened the socket).
 */
public class ConnectionContext {
  private final ISocket m_socket;
  private final ClientSender m_sender;
  private final ClientListener m_listener;
  private final AutoVec m_channels = new AutoVec();
  private long m_socketId;
  private boolean m_connectInProgress = false;
  private boolean m_closed = false;

  public ConnectionContext(ISocket socket, ClientSender sender, ClientListener listener) {
    m_socket = socket;
    m_sender = sender;
    m_listener = listener;
    // Channel 0 is the listener's own connection; without a listener no channel is registered
    // here.
    if (listener != null) {
      newChannel(listener.getConnection(), 0);
    }
  }

  public ISocket getSocket() {
    return m_socket;
  }

  public ClientSender getClientSender() {
    return m_sender;
  }

  public ClientListener getClientListener() {
    return m_listener;
  }

  public synchronized long getSocketId() {
    return m_socketId;
  }

  public synchronized void setSocketId(long id) {
    m_socketId = id;
  }

  /** Registers the connection of a channel on this socket. */
  public void newChannel(Connection c, int channel) {
    // The channel table has its own lock, apart from the one guarding the socket id and the
    // connect and closed flags.
    synchronized (m_channels) {
      m_channels.setElementAt(c, channel);
    }
  }

  public void removeChannel(int channel) {
    synchronized (m_channels) {
      // A channel past the end of the table was never set, so there is nothing to clear.
      if (channel < m_channels.size()) {
        m_channels.setElementAt(null, channel);
      }
    }
  }

  /** The connection of a channel, or null. */
  public Connection getChannel(int channel) {
    synchronized (m_channels) {
      // Negative or out-of-range channel numbers give null instead of an exception.
      return (channel >= 0 && channel < m_channels.size()) ? (Connection) m_channels.elementAt(channel) : null;
    }
  }

  /** The connections of all channels. */
  public Connection[] getChannels() {
    synchronized (m_channels) {
      List l = new ArrayList();
      // Removed channels leave null slots, which are skipped, so the array may be shorter than the
      // table.
      for (int i = 0; i < m_channels.size(); i++) {
        Object c = m_channels.elementAt(i);
        if (c != null) {
          l.add(c);
        }
      }
      return (Connection[]) l.toArray(new Connection[l.size()]);
    }
  }

  public synchronized void setConnectInProgress() {
    m_connectInProgress = true;
  }

  public synchronized void clearConnectInProgress() {
    m_connectInProgress = false;
    notifyAll();
  }

  /** Waits until no connect is running on this socket. */
  public synchronized void waitNoConnectInProgress() {
    try {
      // Loops to survive spurious wakeups; close also clears the flag and wakes waiters.
      while (m_connectInProgress) {
        wait();
      }
    } catch (InterruptedException e) {
      // An interrupt ends the wait with the flag possibly still set; the interrupt status is
      // restored for the caller.
      Thread.currentThread().interrupt();
    }
  }

  public synchronized boolean isClosed() {
    return m_closed;
  }

  /** Closes the socket (once); the threads end when they next use it. */
  public void close() {
    // The flag is tested and set under the lock so only the first close reaches the socket, which
    // is closed outside the lock.
    synchronized (this) {
      if (m_closed) {
        return;
      }
      m_closed = true;
      // Releases any thread blocked in waitNoConnectInProgress.
      m_connectInProgress = false;
      notifyAll();
    }
    try {
      m_socket.close();
    } catch (IOException e) {
      // the socket is gone either way
    }
  }

  /** Waits (a few seconds at most) for the sender and listener threads to end. */
  public void waitForPeersToTerminate() {
    Thread self = Thread.currentThread();
    try {
      // The sender or listener calling this skips itself; joining its own thread would only wait
      // out the timeout.
      if (m_sender != null && m_sender != self) {
        // Each join waits at most 5 seconds, so the whole call takes at most 10.
        m_sender.join(5000);
      }
      if (m_listener != null && m_listener != self) {
        m_listener.join(5000);
      }
    } catch (InterruptedException e) {
      self.interrupt();
    }
  }
}
