package com.galletro.blackbird.nwlink.ssl;

import com.galletro.blackbird.nwlink.ENwLinkException;
import com.galletro.blackbird.nwlink.ENwLinkIOException;
import com.galletro.blackbird.nwlink.INwLink;
import com.galletro.blackbird.nwlink.INwLinkStatistics;
import com.galletro.blackbird.nwlink.NwLink;
import com.galletro.blackbird.nwlink.NwLinkDescriptorParser;
import com.galletro.blackbird.nwlink.NwLinkInetAddress;
import com.galletro.blackbird.nwlink.tcp.TCPNwLink;
import com.galletro.blackbird.sys.ESysIoctlException;
import com.galletro.blackbird.sys.SysConfig;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

/**
 * SSL/TLS network link: a TCP link whose bytes pass through a JSSE SSLEngine. The handshake runs
 * to its end inside connect() (active side) and accept() (passive side), bounded by
 * "handshaketimeout" milliseconds; read and write then carry application data only.
 *
 * <p>Properties, after the TCP ones, in the descriptor (ssl://host:port&name=value...) or as
 * system properties "bb.nwlink.ssl.name": keystore, keystorepassword (key store of the passive
 * side, JKS or PKCS12), truststore, truststorepassword (certificates the active side trusts),
 * protocol (default TLS), handshaketimeout (default 30000). Without a key store or trust store the
 * JSSE default context is used (javax.net.ssl.* system properties).
 */
public final class SSLNwLink extends NwLink implements INwLink
{
  private static final String KEYSTORE_PROPNAME = "keystore";
  private static final String KEYSTORE_PASSWORD_PROPNAME = "keystorepassword";
  private static final String TRUSTSTORE_PROPNAME = "truststore";
  private static final String TRUSTSTORE_PASSWORD_PROPNAME = "truststorepassword";
  private static final String PROTOCOL_PROPNAME = "protocol";
  private static final String HANDSHAKE_TIMEOUT_PROPNAME = "handshaketimeout";

  private static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

  /** The TCP link carrying the encrypted bytes. */
  private final INwLink tcp;
  private final SSLContext context;
  private final int handshakeTimeout;
  /** Null for a passive link. */
  private final SSLEngine engine;

  /** Encrypted bytes read but not yet unwrapped (kept ready for filling). */
  private ByteBuffer netIn;
  /** Decrypted bytes not yet handed to the caller (kept ready for filling). */
  private ByteBuffer appIn;
  /** Encrypted bytes not yet written (kept ready for draining). */
  private ByteBuffer netOut;
  /** Caller buffer whose bytes are in netOut, and its position once netOut is written. */
  private ByteBuffer pendingSource;
  private int pendingSourcePos;
  private int pendingCount;

  /** Guards netOut: reads run on the dispatcher while writes may come from another thread. */
  private final Object outLock = new Object();

  private boolean handshakeDone;
  private boolean inboundDone;
  private boolean closed;

  private SSLNwLink(INwLink tcp, SSLContext context, int handshakeTimeout, boolean clientMode,
                    String peerHost, int peerPort)
  {
    this.tcp = tcp;
    this.context = context;
    this.handshakeTimeout = handshakeTimeout;
    this.trace.updateLevelFromProperty(SysConfig.getProperties(), "bb.nwlink.ssl.trace");

    if (tcp.getType() == INwLink.LINK_TYPE_ACTIVE)
    {
      this.engine = context.createSSLEngine(peerHost, peerPort);
      this.engine.setUseClientMode(clientMode);
      if (clientMode)
      {
        // The server's certificate must name the host connected to.
        SSLParameters params = engine.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        engine.setSSLParameters(params);
      }
      int packetSize = engine.getSession().getPacketBufferSize();
      this.netIn = ByteBuffer.allocate(packetSize);
      this.appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
      this.netOut = ByteBuffer.allocate(packetSize);
      this.netOut.flip();
    }
    else
      this.engine = null;
  }

  private static String prop(Properties pt, String name, String defValue)
  {
    String value = pt.getProperty(name);
    return (value != null ? value :
            SysConfig.getConfigValue(SysConfig.getProperties(), "bb.nwlink.ssl." + name, defValue));
  }

  private static KeyStore loadStore(String path, char[] password) throws ENwLinkException
  {
    try
    {
      return KeyStore.getInstance(new File(path), password);
    }
    catch (IOException ex)
    {
      throw new ENwLinkIOException("key store load " + path, ex);
    }
    catch (GeneralSecurityException ex)
    {
      throw new ENwLinkIOException("key store load " + path, ex);
    }
  }

  private static SSLContext createContext(Properties pt) throws ENwLinkException
  {
    String keyStore = prop(pt, KEYSTORE_PROPNAME, null);
    String trustStore = prop(pt, TRUSTSTORE_PROPNAME, null);

    try
    {
      if (keyStore == null && trustStore == null)
        return SSLContext.getDefault();

      KeyManagerFactory kmf = null;
      if (keyStore != null)
      {
        char[] password = prop(pt, KEYSTORE_PASSWORD_PROPNAME, "").toCharArray();
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(loadStore(keyStore, password), password);
      }

      TrustManagerFactory tmf = null;
      if (trustStore != null)
      {
        char[] password = prop(pt, TRUSTSTORE_PASSWORD_PROPNAME, "").toCharArray();
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loadStore(trustStore, password));
      }

      SSLContext ctx = SSLContext.getInstance(prop(pt, PROTOCOL_PROPNAME, "TLS"));
      ctx.init(kmf == null ? null : kmf.getKeyManagers(),
               tmf == null ? null : tmf.getTrustManagers(),
               null);
      return ctx;
    }
    catch (GeneralSecurityException ex)
    {
      throw new ENwLinkIOException("SSL context create", ex);
    }
  }

  /**
   * Create an SSL NW link from a descriptor; called by name from NwLinkFactory.
   *
   * @param type 0 for a passive (server) link, 1 for an active (client) link.
   * @param descriptor ssl://host:port followed by &amp;name=value properties.
   */
  public static INwLink create(Integer type, String descriptor) throws ENwLinkException
  {
    NwLinkDescriptorParser parser = NwLinkDescriptorParser.create(descriptor);
    Properties pt = parser.getProperties();
    NwLinkInetAddress addr = NwLinkInetAddress.create(parser.getAddress());
    SSLContext ctx = createContext(pt);
    int timeout = Integer.parseInt(prop(pt, HANDSHAKE_TIMEOUT_PROPNAME, "30000"));

    return new SSLNwLink(TCPNwLink.create(type, descriptor), ctx, timeout, true, addr.getHost(), addr.getPort());
  }

  public final int getType()
  {
    return tcp.getType();
  }

  public final SelectableChannel getChannel()
  {
    return tcp.getChannel();
  }

  public final SelectableChannel getServerChannel()
  {
    return tcp.getServerChannel();
  }

  public final INwLinkStatistics getStatistics()
  {
    return null;
  }

  public final boolean connect() throws ENwLinkException
  {
    if (!tcp.connect())
      return false;

    handshake();
    return true;
  }

  public final INwLink accept() throws ENwLinkException
  {
    INwLink accepted = tcp.accept();
    if (accepted == null)
      return null;

    SSLNwLink link = new SSLNwLink(accepted, context, handshakeTimeout, false, null, -1);
    try
    {
      link.handshake();
    }
    catch (ENwLinkException ex)
    {
      try { accepted.close(); } catch (ENwLinkException ex2) { }
      throw ex;
    }
    return link;
  }

  /**
   * Waits until the channel is ready for ops or the handshake deadline passes.
   */
  private void await(int ops, long deadline) throws ENwLinkException
  {
    long wait = deadline - System.currentTimeMillis();
    if (wait <= 0)
      throw new ENwLinkException("SSL handshake timed out");

    try (Selector selector = Selector.open())
    {
      tcp.getChannel().register(selector, ops);
      selector.select(wait);
    }
    catch (IOException ex)
    {
      throw new ENwLinkIOException("SSL handshake wait", ex);
    }
  }

  private void runTasks()
  {
    Runnable task;
    while ((task = engine.getDelegatedTask()) != null)
      task.run();
  }

  /** Writes what netOut holds; true when nothing is left. */
  private boolean flushNetOut() throws ENwLinkException
  {
    if (netOut.hasRemaining())
      tcp.write(new INwLink.WriteBufferArray(new ByteBuffer[] { netOut }, 0));
    return !netOut.hasRemaining();
  }

  /** Wraps into netOut, which must be empty; grows it when a record does not fit. */
  private SSLEngineResult wrap(ByteBuffer src) throws SSLException
  {
    netOut.clear();
    SSLEngineResult result;
    while ((result = engine.wrap(src, netOut)).getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
      netOut = ByteBuffer.allocate(netOut.capacity() + engine.getSession().getPacketBufferSize());
    netOut.flip();
    if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
      runTasks();
    return result;
  }

  /** Unwraps what netIn holds into appIn, growing either buffer as needed. */
  private SSLEngineResult unwrap() throws SSLException
  {
    SSLEngineResult result;
    for (;;)
    {
      netIn.flip();
      result = engine.unwrap(netIn, appIn);
      netIn.compact();
      if (result.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW)
      {
        ByteBuffer bigger = ByteBuffer.allocate(appIn.capacity() + engine.getSession().getApplicationBufferSize());
        appIn.flip();
        appIn = bigger.put(appIn);
        continue;
      }
      if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW && !netIn.hasRemaining())
      {
        ByteBuffer bigger = ByteBuffer.allocate(netIn.capacity() + engine.getSession().getPacketBufferSize());
        netIn.flip();
        netIn = bigger.put(netIn);
      }
      break;
    }
    if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK)
      runTasks();
    if (result.getStatus() == SSLEngineResult.Status.CLOSED)
      inboundDone = true;
    return result;
  }

  private void handshake() throws ENwLinkException
  {
    long deadline = System.currentTimeMillis() + handshakeTimeout;

    trace.outln("SSL handshake (client=" + engine.getUseClientMode() + ")...", 4);
    try
    {
      engine.beginHandshake();
      for (;;)
      {
        switch (engine.getHandshakeStatus())
        {
          case NEED_TASK:
            runTasks();
            break;
          case NEED_WRAP:
            if (wrap(EMPTY).getStatus() == SSLEngineResult.Status.CLOSED && !netOut.hasRemaining())
              throw new ENwLinkException("SSL handshake closed by engine");
            while (!flushNetOut())
              await(SelectionKey.OP_WRITE, deadline);
            break;
          case NEED_UNWRAP:
          case NEED_UNWRAP_AGAIN:
            SSLEngineResult result = unwrap();
            if (inboundDone)
              throw new ENwLinkException("SSL handshake closed by peer");
            if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
            {
              int n = tcp.read(netIn);
              if (n < 0)
                throw new ENwLinkException("SSL handshake: connection closed by peer");
              if (n == 0)
                await(SelectionKey.OP_READ, deadline);
            }
            break;
          default:
            if (engine.isInboundDone() || engine.isOutboundDone())
              throw new ENwLinkException("SSL handshake closed");
            handshakeDone = true;
            trace.outln("SSL handshake done (" + engine.getSession().getProtocol() + ", " +
                        engine.getSession().getCipherSuite() + ").", 4);
            return;
        }
      }
    }
    catch (SSLException ex)
    {
      // Send the alert the engine holds, so that the peer fails at once rather than at its
      // own timeout.
      try
      {
        engine.closeOutbound();
        if (!netOut.hasRemaining())
          wrap(EMPTY);
        flushNetOut();
      }
      catch (Exception ex2)
      {
      }
      throw new ENwLinkIOException("SSL handshake", ex);
    }
  }

  private void checkConnected() throws ENwLinkException
  {
    if (closed)
      throw new ENwLinkException("link is closed");
    if (engine == null || !handshakeDone)
      throw new ENwLinkException("link not connected");
  }

  public final int read(ByteBuffer dst) throws ENwLinkException
  {
    checkConnected();

    int count = 0;
    try
    {
      for (;;)
      {
        // Hand over what is already decrypted.
        appIn.flip();
        int n = Math.min(appIn.remaining(), dst.remaining());
        ByteBuffer part = appIn.duplicate();
        part.limit(part.position() + n);
        dst.put(part);
        appIn.position(appIn.position() + n);
        appIn.compact();
        count += n;

        if (!dst.hasRemaining() || inboundDone)
          return (count == 0 && inboundDone) ? -1 : count;

        SSLEngineResult result = unwrap();
        if (engine.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_WRAP)
        {
          // Post-handshake message the peer expects an answer to.
          synchronized (outLock)
          {
            if (flushNetOut())
              wrap(EMPTY);
            if (!flushNetOut() && result.bytesConsumed() == 0 && result.bytesProduced() == 0)
              return count;
          }
        }
        if (result.getStatus() == SSLEngineResult.Status.BUFFER_UNDERFLOW)
        {
          int r = tcp.read(netIn);
          if (r < 0)
            return count > 0 ? count : -1;
          if (r == 0)
            return count;
        }
      }
    }
    catch (SSLException ex)
    {
      throw new ENwLinkIOException("read", ex);
    }
  }

  public final long write(WriteBufferArray srcArray) throws ENwLinkException
  {
    checkConnected();

    synchronized (outLock)
    {
      return writeLocked(srcArray);
    }
  }

  private long writeLocked(WriteBufferArray srcArray) throws ENwLinkException
  {
    long written = 0;
    try
    {
      // Bytes of a caller buffer count as written only once their record is on the wire.
      if (!flushNetOut())
        return 0;
      if (pendingSource != null)
      {
        pendingSource.position(pendingSourcePos);
        written += pendingCount;
        pendingSource = null;
      }

      while (srcArray.offset < srcArray.array.length)
      {
        ByteBuffer src = srcArray.array[srcArray.offset];
        if (!src.hasRemaining())
        {
          srcArray.offset++;
          continue;
        }

        ByteBuffer view = src.duplicate();
        SSLEngineResult result = wrap(view);
        if (result.getStatus() == SSLEngineResult.Status.CLOSED)
          throw new ENwLinkException("link is closed");

        if (flushNetOut())
        {
          src.position(view.position());
          written += result.bytesConsumed();
        }
        else
        {
          pendingSource = src;
          pendingSourcePos = view.position();
          pendingCount = result.bytesConsumed();
          break;
        }
      }
    }
    catch (SSLException ex)
    {
      throw new ENwLinkIOException("write", ex);
    }
    return written;
  }

  public final void close() throws ENwLinkException
  {
    if (closed)
      return;
    closed = true;

    if (engine != null && handshakeDone)
    {
      // Best effort close_notify; the socket is closed whatever happens.
      try
      {
        synchronized (outLock)
        {
          engine.closeOutbound();
          if (!netOut.hasRemaining())
            wrap(EMPTY);
          flushNetOut();
        }
      }
      catch (Exception ex)
      {
        trace.outln("Failed to send SSL close notification [" + ex.getMessage() + "].", 2);
      }
    }
    tcp.close();
  }

  /**
   * Properties are those of the TCP link underneath.
   */
  @Override
  public final Object ioctl(String command, Object data) throws ESysIoctlException, ENwLinkException
  {
    return ((NwLink) tcp).ioctl(command, data);
  }
}
