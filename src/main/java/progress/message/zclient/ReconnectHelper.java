package progress.message.zclient;

import java.util.ArrayList;
import java.util.List;

import progress.message.client.EBrokerFailoverRedirected;
import progress.message.client.EGeneralException;

/**
 * Makes a fault tolerant connection's connects: it keeps the table of the brokers to try (the
 * URLs the application gave, and the active and standby URLs the broker told), and tries them in
 * turn until one takes the connection or the failover reconnect timeout has passed.
 */
public class ReconnectHelper extends DebugObject {
  /** milliseconds between two rounds over the table */
  private static final long RETRY_INTERVAL = 1000;

  private final Connection m_con;
  private String[] m_initialChoices = new String[0];
  private int m_start = 0;
  private String[] m_localURLs;
  private String[] m_standbyURLs;
  private List m_connectTable = new ArrayList();
  private IVetoableOnConnectListener m_vetoableListener;
  private volatile boolean m_preempted = false;

  public ReconnectHelper(Connection con) {
    super(null);
    m_con = con;
  }

  /**
   * Connects to host, following a failover redirection (the broker is the standby of another)
   * once.
   */
  public static boolean connectAndChaseSingleFailoverRedirect(Connection con, String host, boolean recovery)
      throws EGeneralException {
    try {
      return con.connectWithRecoveryOpt(host, recovery);
    } catch (EBrokerFailoverRedirected e) {
      // Only one redirect is followed: a redirect from the second broker is not caught here.
      return con.connectWithRecoveryOpt(e.getNewBrokerURL(), recovery);
    }
  }

  public synchronized void notifyInitialChoices(String[] hosts, int start) {
    // Copied, so later changes to the caller's array leave the table alone; null means no choices
    // of the application.
    m_initialChoices = (hosts == null) ? new String[0] : hosts.clone();
    m_start = start;
    reloadConnectTable();
  }

  /** The broker's own URLs (localURLs) and those of its standby. */
  public synchronized void notifyRedundancyAssociation(String[] localURLs, String[] standbyURLs) {
    m_localURLs = localURLs;
    m_standbyURLs = standbyURLs;
  }

  public synchronized String[] getLocalBrokerURLs() {
    return m_localURLs;
  }

  public synchronized String[] getStandbyBrokerURLs() {
    return m_standbyURLs;
  }

  /** Rebuilds the table: the broker's URLs first, then its standby's, then the application's. */
  public synchronized void reloadConnectTable() {
    List t = new ArrayList();
    add(t, m_localURLs, 0);
    add(t, m_standbyURLs, 0);
    add(t, m_initialChoices, m_start);
    m_connectTable = t;
  }

  private static void add(List t, String[] urls, int start) {
    if (urls == null) {
      return;
    }
    for (int i = 0; i < urls.length; i++) {
      // Starts at index start and wraps around. Example: three URLs and start 1 give the order 1,
      // 2, 0.
      String u = urls[(i + start) % urls.length];
      // A URL already in the table keeps its first, earlier place, so a broker URL is not tried
      // again among the application's.
      if (u != null && !t.contains(u)) {
        t.add(u);
      }
    }
  }

  public synchronized void setVetoableOnConnectListener(IVetoableOnConnectListener l) {
    m_vetoableListener = l;
  }

  /** Stops a reconnect that is retrying. */
  public void preemptFTReconnect() {
    m_preempted = true;
  }

  /**
   * Tries the brokers of the table until one connects. A first connect tries each once; a
   * reconnect keeps trying until the failover reconnect timeout has passed.
   *
   * @return whether a broker took the connection
   */
  public boolean connect(boolean recovering) throws EGeneralException {
    // Clears a preempt left over from an earlier connect, so it cannot stop this one.
    m_preempted = false;
    long timeout = m_con.getFailoverReconnectTimeout(); // milliseconds
    // A negative timeout counts as zero, so a reconnect makes a single round.
    long end = System.currentTimeMillis() + Math.max(timeout, 0);
    EGeneralException last = null;
    do {
      List table;
      synchronized (this) {
        // A copy, so the table can be reloaded while the connects run outside the lock.
        table = new ArrayList(m_connectTable);
      }
      for (int i = 0; i < table.size() && !m_preempted; i++) {
        String host = (String) table.get(i);
        try {
          if (connectAndChaseSingleFailoverRedirect(m_con, host, recovering)) {
            // the listener of the connect just made (each connect makes its drop handlers)
            IVetoableOnConnectListener veto;
            synchronized (this) {
              // Read only after the connect succeeded, so the listener set during that connect is
              // the one called.
              veto = m_vetoableListener;
            }
            if (veto != null) {
              try {
                veto.onConnect(recovering);
              } catch (java.io.IOException e) {
                // This exception is caught by the handler below like a failed connect, so the next
                // broker of the table is tried.
                throw new EGeneralException(0, e.toString());
              }
            }
            return true;
          }
        } catch (EGeneralException e) {
          last = e;
          if (DEBUG) {
            debug("connect to " + host + " failed: " + e);
          }
        }
      }
      // A first connect makes one round only; a preempt also stops the retrying between rounds.
      if (!recovering || m_preempted) {
        break;
      }
      try {
        Thread.sleep(RETRY_INTERVAL);
      } catch (InterruptedException e) {
        // An interrupt ends the retrying, and the method returns false.
        break;
      }
    } while (System.currentTimeMillis() < end);
    // A reconnect that fails returns false instead of throwing; an empty table returns false in
    // both cases.
    if (last != null && !recovering) {
      throw last;
    }
    return false;
  }
}
