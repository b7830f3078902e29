package progress.message.zclient;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Principal;
import java.util.HashSet;
import java.util.Set;

import progress.message.client.Anonymous;

/**
 * Who a connection (or one of its channels) is and how its traffic is protected: the principal,
 * uid and appid, the client id the broker gave it, the session and digest keys, the parent
 * connection of a channel, its directed (reply) address, and its fault tolerance settings.
 *
 * The broker keeps it with each client context and saves it to its database (serialize and
 * unserialize); the broker sends a channel its context in the reply to a tunneling request
 * (writeToStream and getClientSecurityContext). The principal itself is not written, only whether
 * it is anonymous; the broker looks the principal up again by uid.
 */
public class ClientSecurityContext implements Cloneable {
  /** How a context is shown in management views. */
  public interface ISecurityContextDisplayInfo {
    /** 0 a client, other values as the broker's factory defines them */
    int getType();

    String getName();
  }

  /** Makes the display info of a context; the broker sets its own. */
  public interface ISecurityContextDisplayInfoFactory {
    ISecurityContextDisplayInfo create(ClientSecurityContext csc);
  }

  private static final byte FORMAT_VERSION = 1;

  private static ISecurityContextDisplayInfoFactory s_displayInfoFactory = null;

  private Principal m_principal;
  private String m_uid;
  private String m_appid;
  private long m_clientId;
  private boolean m_securityEnabled;
  private boolean m_qopSecurityEnabled;
  private byte[] m_digestKey;
  private byte[] m_sessionKey;
  private long m_parentId;
  /**
   * Guarded by this context's lock: only the synchronized methods and clone touch it.
   */
  private Set m_childIds = new HashSet();
  private byte[] m_directedAddr;
  private String m_directedAddrString;
  private boolean m_faultTolerant;
  private long m_faultTolerantReconnectTimeout;
  private String m_clientIPAddress;

  public ClientSecurityContext(Principal principal, String uid, String appid, long clientId,
      boolean securityEnabled, boolean qopSecurityEnabled, byte[] digestKey, byte[] sessionKey,
      long parentId) {
    m_principal = principal;
    m_uid = uid;
    m_appid = appid;
    m_clientId = clientId;
    m_securityEnabled = securityEnabled;
    m_qopSecurityEnabled = qopSecurityEnabled;
    m_digestKey = digestKey;
    m_sessionKey = sessionKey;
    m_parentId = parentId;
  }

  public static void setDisplayInfoFactory(ISecurityContextDisplayInfoFactory factory) {
    s_displayInfoFactory = factory;
  }

  public ISecurityContextDisplayInfo getDisplayInfo() {
    // A factory set by the broker takes precedence. Otherwise the context shows as type 0, named
    // by the appid at the time of the call.
    if (s_displayInfoFactory != null) {
      return s_displayInfoFactory.create(this);
    }
    final String name = m_appid;
    return new ISecurityContextDisplayInfo() {
      public int getType() {
        return 0;
      }

      public String getName() {
        return name;
      }
    };
  }

  public Principal getPrincipal() {
    return m_principal;
  }

  public void setPrincipal(Principal principal) {
    m_principal = principal;
  }

  public boolean isAnonymous() {
    // A null principal does not count as anonymous.
    return m_principal instanceof Anonymous;
  }

  public String getUid() {
    return m_uid;
  }

  public String getAppid() {
    return m_appid;
  }

  /** Also gives the context the client id of its new uid and appid (a converted connection's). */
  public void setAppid(String appid) {
    m_appid = appid;
    // Keeps the client id in step with the uid and appid.
    m_clientId = SessionConfig.stringToClientId(m_uid, m_appid);
  }

  public void setUidAppid(String uid, String appid) {
    m_uid = uid;
    m_appid = appid;
    m_clientId = SessionConfig.stringToClientId(m_uid, m_appid);
  }

  public long getClientId() {
    return m_clientId;
  }

  public boolean isSecurityEnabled() {
    return m_securityEnabled;
  }

  public boolean isQopSecurityEnabled() {
    return m_qopSecurityEnabled;
  }

  /** The key of the MACs made with the session's digest key. */
  public byte[] getDigestKey() {
    return m_digestKey;
  }

  public byte[] getSessionKey() {
    return m_sessionKey;
  }

  /** The client id of the connection this channel belongs to, or -1. */
  public long getParentId() {
    return m_parentId;
  }

  public synchronized void addChildId(long id) {
    m_childIds.add(Long.valueOf(id));
  }

  public synchronized void removeChildId(long id) {
    m_childIds.remove(Long.valueOf(id));
  }

  /**
   * A snapshot: later adds and removes do not change it, and the order follows the hash set.
   */
  public synchronized long[] getChildIds() {
    long[] ids = new long[m_childIds.size()];
    int i = 0;
    for (Object o : m_childIds) {
      ids[i++] = ((Long) o).longValue();
    }
    return ids;
  }

  public byte[] getDirectedAddr() {
    return m_directedAddr;
  }

  public void setDirectedAddr(byte[] addr) {
    m_directedAddr = addr;
  }

  /** The subject replies to this client are sent to. */
  public String getDirectedAddrString() {
    return m_directedAddrString;
  }

  public void setDirectedAddrString(String s) {
    m_directedAddrString = s;
  }

  public boolean isFaultTolerant() {
    return m_faultTolerant;
  }

  public void setFaultTolerant(boolean ft) {
    m_faultTolerant = ft;
  }

  /** Seconds a fault tolerant client may take to reconnect. */
  public long getFaultTolerantReconnectTimeout() {
    return m_faultTolerantReconnectTimeout;
  }

  public void setFaultTolerantReconnectTimeout(long timeout) {
    m_faultTolerantReconnectTimeout = timeout;
  }

  public String getClientIPAddress() {
    return m_clientIPAddress;
  }

  public void setClientIPAddress(String address) {
    m_clientIPAddress = address;
  }

  /** Sets the keys the handshake's master secret gave. */
  public synchronized void setKeys(byte[] digestKey, byte[] sessionKey) {
    m_digestKey = digestKey;
    m_sessionKey = sessionKey;
  }

  /** Forgets the keys of the session (the connection was closed). */
  public synchronized void reset() {
    // Only the keys are forgotten; identity, parent and children stay.
    m_digestKey = null;
    m_sessionKey = null;
  }

  public Object clone() {
    try {
      // super.clone shares the principal and the key and address arrays. Only the child id set is
      // copied, under this context's lock, so the two contexts' children change independently.
      ClientSecurityContext c = (ClientSecurityContext) super.clone();
      synchronized (this) {
        c.m_childIds = new HashSet(m_childIds);
      }
      return c;
    } catch (CloneNotSupportedException e) {
      // Cannot happen, because the class is Cloneable.
      throw new InternalError(e.toString());
    }
  }

  // ------------------------------------------------------------------ wire and store forms

  /**
   * Writes this context. The session version is that of the peer (-1 for the current one); every
   * version gets the same fields.
   */
  public void writeToStream(DataOutput out, short sessionVer) throws IOException {
    // A reader refuses any other format byte. sessionVer does not change the layout.
    out.writeByte(FORMAT_VERSION);
    // A reader gets an Anonymous principal or null, never the original principal object.
    out.writeBoolean(isAnonymous());
    writeString(out, m_uid);
    writeString(out, m_appid);
    out.writeLong(m_clientId);
    out.writeBoolean(m_securityEnabled);
    out.writeBoolean(m_qopSecurityEnabled);
    writeBytes(out, m_digestKey);
    writeBytes(out, m_sessionKey);
    out.writeLong(m_parentId);
    writeBytes(out, m_directedAddr);
    writeString(out, m_directedAddrString);
    out.writeBoolean(m_faultTolerant);
    out.writeLong(m_faultTolerantReconnectTimeout);
    writeString(out, m_clientIPAddress);
  }

  /**
   * Reads a context written by writeToStream.
   */
  public static ClientSecurityContext getClientSecurityContext(DataInput in, short sessionVer) throws IOException {
    byte version = in.readByte();
    if (version != FORMAT_VERSION) {
      throw new IOException("security context format " + version);
    }
    boolean anonymous = in.readBoolean();
    String uid = readString(in);
    String appid = readString(in);
    long clientId = in.readLong();
    boolean security = in.readBoolean();
    boolean qop = in.readBoolean();
    byte[] digestKey = readBytes(in);
    byte[] sessionKey = readBytes(in);
    long parentId = in.readLong();
    // Child ids are not written, so a context read back starts with none.
    ClientSecurityContext csc = new ClientSecurityContext(anonymous ? new Anonymous() : null, uid, appid,
        clientId, security, qop, digestKey, sessionKey, parentId);
    csc.m_directedAddr = readBytes(in);
    csc.m_directedAddrString = readString(in);
    csc.m_faultTolerant = in.readBoolean();
    csc.m_faultTolerantReconnectTimeout = in.readLong();
    csc.m_clientIPAddress = readString(in);
    return csc;
  }

  /** The number of bytes serialize writes. */
  public int length() {
    // For example, an anonymous context whose strings and arrays are all null writes
    // 1+1+1+1+8+1+1+4+4+8+4+1+1+8+1 = 45 bytes. Each non-null string adds 2 bytes of length plus
    // its UTF bytes, and each non-null array adds its own length.
    CountingStream c = new CountingStream();
    try {
      serialize(c);
    } catch (IOException e) {
      // not thrown by the counting stream
    }
    return c.m_count;
  }

  public void serialize(OutputStream os) throws IOException {
    DataOutputStream dos = new DataOutputStream(os);
    writeToStream(dos, (short) -1);
    // Flushes through to os without closing it.
    dos.flush();
  }

  public static ClientSecurityContext unserialize(InputStream is) throws IOException {
    return getClientSecurityContext(new DataInputStream(is), (short) -1);
  }

  public void dump(StringBuffer buf) {
    buf.append("ClientSecurityContext uid=").append(m_uid).append(" appid=").append(m_appid)
        .append(" clientId=").append(m_clientId).append(" parentId=").append(m_parentId)
        .append(" security=").append(m_securityEnabled).append(" qop=").append(m_qopSecurityEnabled)
        .append(" ft=").append(m_faultTolerant).append(" ip=").append(m_clientIPAddress).append('\n');
  }

  public String toString() {
    return m_uid + "/" + m_appid + "(" + m_clientId + ")";
  }

  private static void writeString(DataOutput out, String s) throws IOException {
    out.writeBoolean(s != null);
    if (s != null) {
      out.writeUTF(s);
    }
  }

  private static String readString(DataInput in) throws IOException {
    // The leading boolean lets null round-trip as null, distinct from an empty string.
    return in.readBoolean() ? in.readUTF() : null;
  }

  private static void writeBytes(DataOutput out, byte[] b) throws IOException {
    // A null array is written as length -1 and read back as null; an empty array stays empty.
    out.writeInt(b == null ? -1 : b.length);
    if (b != null) {
      out.write(b);
    }
  }

  private static byte[] readBytes(DataInput in) throws IOException {
    // Any negative length means null. Otherwise all len bytes must follow, or readFully throws
    // EOFException.
    int len = in.readInt();
    if (len < 0) {
      return null;
    }
    byte[] b = new byte[len];
    in.readFully(b);
    return b;
  }

  private static final class CountingStream extends OutputStream {
    /**
     * Only counts bytes; write(byte[]) reaches the three-argument write.
     */
    int m_count;

    public void write(int b) {
      m_count++;
    }

    public void write(byte[] b, int off, int len) {
      m_count += len;
    }
  }
}
