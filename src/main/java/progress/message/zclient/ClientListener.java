package progress.message.zclient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import progress.message.client.EGeneralException;
import progress.message.msg.IMgram;
import progress.message.msg.IMgramConverter;
import progress.message.msg.MgramConstants;
import progress.message.msg.MgramFactory;
import progress.message.msg.v26.MgramCreator;

/**
 * The thread that reads a client connection's mgrams from its socket. It first runs the client's
 * half of the connect handshake (ConnectHandshaker) and reports the result to the connection
 * (connectSuccess or connectFailure); then it hands each mgram to the connection of its channel
 * by type: messages to the message sorter, acks, flow control, transaction replies, in-doubt
 * resolution and connection synchronisation to the matching methods. When the socket fails the
 * connection is told the socket dropped.
 */
public class ClientListener extends Listener {
  /** the error code of a socket that failed or closed */
  static final int SOCKET_DROPPED = -5;

  private final Connection m_con;
  private ConnectionContext m_ctx;
  private IMgramConverter m_converter;
  /**
   * Starts at the client's own version until a type 4 mgram or the handshake gives the broker's.
   * It is volatile because getBrokerSessionVer may be called from other threads.
   */
  private volatile byte m_brokerSessionVer = ConnectHandshaker.CLIENT_SESSION_VER;
  /**
   * Decides which callback an error goes to: connectFailure before the handshake completed,
   * socketDropped after.
   */
  private volatile boolean m_connected = false;

  public ClientListener(Connection con) {
    super("ClientListener", con);
    m_con = con;
    // A daemon thread, so a listener still blocked on a read does not keep the JVM alive.
    setDaemon(true);
  }

  Connection getConnection() {
    return m_con;
  }

  public void setConnectionContext(ConnectionContext ctx) {
    m_ctx = ctx;
  }

  public void setThreadName() {
    setName("ClientListener " + m_con.getApplicationId());
  }

  public byte getBrokerSessionVer() {
    return m_brokerSessionVer;
  }

  /**
   * Sets up the message protection of a channel whose subjects have a quality of protection.
   */
  public void setupSecurity(ClientSecurityContext csc, int channel) {
    m_ctx.getClientSender().setChannelSecurityContext(channel, csc);
  }

  public void threadMain() throws Exception {
    InputStream is;
    try {
      is = new BufferedInputStream(m_ctx.getSocket().getInputStream());
    } catch (IOException e) {
      m_con.connectFailure(SOCKET_DROPPED, 0, m_ctx.getSocket(), e);
      return;
    }
    // No message protection is known yet, so the converter reads plain mgrams. It is set up again
    // if the handshake produces keys.
    m_converter = new MgramCreator();
    Hashtable props = new Hashtable();
    props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
    m_converter.initializeConverter(props);
    try {
      // On false the failure has already been reported to the connection.
      if (!handshake(is)) {
        return;
      }
      m_connected = true;
      while (!isShuttingDown()) {
        // Blocks until a whole mgram is read. A read or format error ends the loop through the
        // catch below.
        IMgram m = m_converter.createMgram(is);
        dispatch(m);
        // a connection being converted (interbroker, routing, replication) stops its listener at
        // the convert reply: what comes after it (an ack before it) is the converted connection's
        if (m.getType() == 5 || m.getType() == 16 || m.getType() == 22)
          m_con.pauseIfMark();
      }
    } catch (InterruptedException e) {
      // shut down
    } catch (IOException | EMgramFormatError | EUnexpectedMgram | RuntimeException e) {
      // An error during shutdown is the expected result of the socket closing, so it is not
      // reported.
      if (isShuttingDown()) {
        return;
      }
      if (m_connected) {
        m_ctx.close();
        m_con.socketDropped(SOCKET_DROPPED, 0, m_ctx, e);
      } else {
        m_ctx.close();
        m_con.connectFailure(SOCKET_DROPPED, 0, m_ctx.getSocket(), e);
      }
    }
  }

  /**
   * Runs the client's half of the handshake.
   *
   * @return whether the connection was made
   */
  private boolean handshake(InputStream is) throws IOException, EGeneralException, EMgramFormatError, EUnexpectedMgram {
    // connectClient flags: 1 load balancing, 2 fault tolerance, plus the 4 below. For example,
    // both enabled and not recovering give 3; fault tolerance alone while recovering gives 6.
    ConnectHandshaker hs = new ConnectHandshaker(m_con);
    // 4: a fault tolerant connection's reconnect, which resumes its registration at the broker
    short flags = (short) ((m_con.isLoadBalancingEnabled() ? 1 : 0) | (m_con.isFaultToleranceEnabled() ? 2 : 0)
        | (m_con.isFaultToleranceEnabled() && m_con.inRecoveryState() ? 4 : 0));
    ClientData cd = m_con.getClientData();
    // The client data goes as its toString text, or null when there is none.
    hs.connectClient(m_con.getPrincipal(), m_con.getApplicationId(), flags,
        cd == null ? null : cd.toString(), m_con.getClientConnectParms());
    while (!hs.isDone()) {
      IMgram m = m_converter.createMgram(is);
      switch (m.getType()) {
        case 4:
          // Only a type 4 mgram that carries a session version changes it. That version then takes
          // precedence over the handshake's one below.
          if (m.hasSessionVer()) {
            m_brokerSessionVer = m.getSessionVersion();
          }
          break;
        case 1:
          hs.handleConnectMgram(m);
          // A redirect ends this attempt with code -34. The redirect host is stored before
          // connectFailure is called.
          if (hs.getRedirectURL() != null) {
            m_con.setRedirectedHost(hs.getRedirectURL());
            m_con.connectFailure(-34, 0, m_ctx.getSocket(), null);
            return false;
          }
          break;
        case 21:
          m_con.getConnectionFailoverStateManager().handleFailoverStatusNotification(m);
          break;
        case 0:
          if (m.isRequest()) {
            // Pings from the broker are answered even while connecting.
            m_ctx.getClientSender().send(MgramFactory.getMgramFactory().buildPingReply(m));
          }
          break;
        case -1:
          // An error mgram from the broker ends the handshake with its code and info.
          m_con.connectFailure(m.getErrorHandle().getErrCode(), m.getErrorHandle().getErrInfo(), m_ctx.getSocket(), null);
          return false;
        default:
          if (DEBUG) {
            debug("ignored mgram of type " + m.getType() + " while connecting");
          }
      }
    }
    // The handshake's version is used only when no type 4 mgram has already changed it from the
    // client's own.
    if (hs.getBrokerSessionVer() > 0 && m_brokerSessionVer == ConnectHandshaker.CLIENT_SESSION_VER) {
      m_brokerSessionVer = hs.getBrokerSessionVer();
    }
    ConnectData data = hs.getConnectData();
    ClientSecurityContext csc = data.getClientSecurityContext();
    byte[] secret = hs.getClientMasterSecret();
    // Protection is set up only when there is a master secret and the context has security
    // enabled; otherwise the converter stays plain.
    if (secret != null && csc.isSecurityEnabled()) {
      try {
        IMessageProtection mp = hs.newMessageProtection();
        byte[] sessionKey = mp.generateSessionKey(secret, hs.getKeyBits());
        csc.setKeys(mp.generateDigestKey(secret), sessionKey);
        // Mode 1 is for the sender's protection and mode 2 for the reader's below, both with the
        // same session key.
        mp.init(1, sessionKey);
        m_ctx.getClientSender().setMessageProtection(mp);
        // the broker's secure mgrams are read with the session key too (decrypt, and the digest
        // key of the security context checks their MAC)
        IMessageProtection dmp = hs.newMessageProtection();
        dmp.init(2, sessionKey);
        // Carries the same TTE_TTL_CONVERT entry as the first initialisation, plus the security
        // entries.
        Hashtable props = new Hashtable();
        props.put(MgramConstants.TTE_TTL_CONVERT, Boolean.TRUE);
        props.put(MgramConstants.MESSAGE_PROTECTION, dmp);
        // The reading stream depends on the protection's cipher suite. Both kinds read through a
        // buffer of IO_SECURITY_BUFFER_SIZE bytes.
        props.put(MgramConstants.SECURE_INPUT_STREAM, dmp.isSonicCipherSuite()
            ? (Object) new progress.message.crypto.SecureInputStream(is, dmp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE])
            : new com.bradetec.security.pcs.PluggableSecureInputStream(is, dmp, new byte[SessionConfig.IO_SECURITY_BUFFER_SIZE]));
        props.put(MgramConstants.CLIENT_SECURITY_CONTEXT, csc);
        m_converter.initializeConverter(props);
      } catch (ReflectiveOperationException e) {
        SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        // A protection class that cannot be created is logged, then fails the connect as an I/O
        // error (reported through connectFailure, since m_connected is still false).
        throw new IOException(e);
      }
    }
    // Everything the connection needs is set before connectSuccess, which comes last.
    m_con.setSocketId(data.getSocketId());
    if (hs.getReceivedBrokerConnectParms() != null) {
      m_con.setBrokerConnectParms(hs.getReceivedBrokerConnectParms());
      m_con.setPartnerProductVersion(hs.getReceivedBrokerConnectParms().getBrokerProductVersion());
    }
    if (csc.isQopSecurityEnabled()) {
      setupSecurity(csc, 0);
    }
    m_con.connectSuccess(csc);
    return true;
  }

  /** A rejection ack: error text (if any), error code, and the rejected mgram, for the rejection listener. */
  private void rejectionReceived(Connection c, IMgram m) {
    try {
      // A payload that cannot be read is logged and the rejection is dropped; the listener keeps
      // reading.
      java.io.ObjectInput in = m.getPayloadInputStreamHandle();
      String text = in.readBoolean() ? in.readUTF() : null;
      int code = in.readInt();
      IMgram rejected = (IMgram) m.getOperationHandle().getMgramList().getFirst();
      c.handleRejection(new Envelope(rejected, true, c, null), code, text);
    } catch (IOException e) {
      SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
    }
  }

  private void dispatch(IMgram m) throws InterruptedException {
    // An mgram for an unknown channel goes to the main connection.
    Connection c = m_ctx.getChannel(m.getChannel());
    if (c == null) {
      c = m_con;
    }
    switch (m.getType()) {
      case 0:
        // A ping request is answered. A ping reply is passed to the sender.
        if (m.isRequest()) {
          m_ctx.getClientSender().send(MgramFactory.getMgramFactory().buildPingReply(m));
        } else {
          m_ctx.getClientSender().pingReplyReceived();
        }
        break;
      case 3:
      case 14:
      case 20:
      case 36:
        c.ackReceived(m);
        break;
      case 33:
        c.windowAckReceived(m);
        break;
      case 6:
        c.flowControlMgramReceived(m);
        break;
      case 18:
      case 19:
      case 37:
        c.getConnectionInfo().getPTPFlowControlHandler().handlePTPFlowControlMgram(m);
        break;
      case 8:
      case 26:
        c.txnReplyReceived(m);
        break;
      case 23:
        c.idrReceived(m);
        break;
      case 32:
        c.connectionSyncReceived(m);
        break;
      case 21:
        // Failover notices always go to the main connection, whatever the channel.
        m_con.getConnectionFailoverStateManager().handleFailoverStatusNotification(m);
        break;
      case 7:
        c.disconnectReply();
        break;
      case 5:
      case 16:
      case 22:
        // the interbroker (5), routing (16) or replication (22) convert reply: the connection is
        // being converted, pauseIfMark ends this listener right after
        break;
      case 25:
        // operation 30: the broker's rejection of a message sent without waiting (rejectable)
        if (m.getOperationHandle().getOperationType() == 30) {
          rejectionReceived(c, m);
          break;
        }
        // operation 26: the broker's QoP update of subjects this connection sends on
        if (m.getOperationHandle().getOperationType() == 26) {
          if (c.getQopCache() != null) {
            c.getQopCache().handleUpdate(m);
          }
          break;
        }
        // A type 25 mgram with any other operation is a message, handled as in the default case.
        c.getMsgSorter().dispatchRemoteEnv(new Envelope(m, true, c, null));
        break;
      case -1:
        // A broker error after connecting is only logged, and the listener keeps reading.
        SessionConfig.logMessage("error " + m.getErrorHandle().getErrCode() + "/" + m.getErrorHandle().getErrInfo()
            + " from broker on channel " + m.getChannel(), SessionConfig.getLevelWarning());
        break;
      default:
        c.getMsgSorter().dispatchRemoteEnv(new Envelope(m, true, c, null));
        break;
    }
  }
}
