package progress.message.zclient;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 * How a message is to be delivered (or, for a subscription, how its messages are delivered):
 * priority, how far it may be routed between brokers, whether it is persistent and guaranteed,
 * whether it survives its subscriber's disconnection (non-stop), its expiry and the priority of
 * replies to it.
 *
 * <pre>
 * serialized: byte flags (1 persistent, 2 guaranteed, 4 non-stop, 8 expiration follows),
 *             byte priority, byte reply priority, int route limit, long expiration
 * </pre>
 */
public class Label implements Cloneable, Serializable {
  /**
   * Both the priority and the reply priority start at this value.
   */
  public static final byte DEFAULT_PRIORITY = 4;
  /** routed across the brokers (as a broker's global subscriptions, 7); 1 keeps a request at its broker */
  public static final int DEFAULT_ROUTE_LIMIT = 7;

  private byte m_priority = DEFAULT_PRIORITY;
  private byte m_replyPriority = DEFAULT_PRIORITY;
  private int m_routeLimit = DEFAULT_ROUTE_LIMIT;
  private boolean m_persistent = false;
  private boolean m_guaranteed = false;
  private boolean m_nonStop = false;
  /** absolute expiry time in milliseconds, 0 for none */
  private long m_expirationTime = 0;

  public Label() {
  }

  public byte getPriority() {
    return m_priority;
  }

  public void setPriority(byte priority) {
    m_priority = priority;
  }

  public byte getReplyPriority() {
    return m_replyPriority;
  }

  public void setReplyPriority(byte priority) {
    m_replyPriority = priority;
  }

  public int getRouteLimit() {
    return m_routeLimit;
  }

  public void setRouteLimit(int routeLimit) {
    m_routeLimit = routeLimit;
  }

  public boolean isPersistent() {
    return m_persistent;
  }

  public void setPersistent(boolean persistent) {
    m_persistent = persistent;
  }

  public boolean isGuaranteed() {
    return m_guaranteed;
  }

  public void setGuaranteed(boolean guaranteed) {
    m_guaranteed = guaranteed;
  }

  public boolean isNonStop() {
    return m_nonStop;
  }

  public void setNonStop(boolean nonStop) {
    m_nonStop = nonStop;
  }

  /** The absolute expiry time in milliseconds, 0 when the message does not expire. */
  public long getExpirationTime() {
    return m_expirationTime;
  }

  public void setExpirationTime(long expirationTime) {
    // A negative time is stored as 0, which means no expiry.
    m_expirationTime = (expirationTime < 0) ? 0 : expirationTime;
  }

  /** The expiry, or null when the message does not expire. */
  public Date getExpiration() {
    return (m_expirationTime == 0) ? null : new Date(m_expirationTime);
  }

  public void setExpiration(Date expiration) {
    m_expirationTime = (expiration == null) ? 0 : expiration.getTime();
  }

  public void serialize(DataOutput out) throws IOException {
    // For example, persistent and guaranteed with an expiry give 1|2|8 = 11.
    int flags = (m_persistent ? 1 : 0) | (m_guaranteed ? 2 : 0) | (m_nonStop ? 4 : 0) | (m_expirationTime != 0 ? 8 : 0);
    out.writeByte(flags);
    out.writeByte(m_priority);
    out.writeByte(m_replyPriority);
    out.writeInt(m_routeLimit);
    // Bit 8 marks the long, so the form is 7 bytes without an expiry and 15 bytes with one.
    if (m_expirationTime != 0) {
      out.writeLong(m_expirationTime);
    }
  }

  public static Label unserialize(DataInput in) throws IOException {
    Label l = new Label();
    // Only bits 1 to 8 are tested, so the byte's sign does not matter.
    int flags = in.readByte();
    l.m_persistent = (flags & 1) != 0;
    l.m_guaranteed = (flags & 2) != 0;
    l.m_nonStop = (flags & 4) != 0;
    l.m_priority = in.readByte();
    l.m_replyPriority = in.readByte();
    l.m_routeLimit = in.readInt();
    // Without bit 8 the expiry keeps its default of 0, meaning no expiry.
    if ((flags & 8) != 0) {
      l.m_expirationTime = in.readLong();
    }
    return l;
  }

  public Object clone() {
    try {
      // Every field is a primitive, so the copy shares nothing with this label.
      return super.clone();
    } catch (CloneNotSupportedException e) {
      // Not reached, since Label implements Cloneable.
      throw new InternalError(e.toString());
    }
  }

  public boolean equals(Object o) {
    if (!(o instanceof Label)) {
      return false;
    }
    Label l = (Label) o;
    return m_priority == l.m_priority && m_replyPriority == l.m_replyPriority && m_routeLimit == l.m_routeLimit
        && m_persistent == l.m_persistent && m_guaranteed == l.m_guaranteed && m_nonStop == l.m_nonStop
        && m_expirationTime == l.m_expirationTime;
  }

  public int hashCode() {
    // The reply priority is left out; equal labels still hash alike.
    return (m_priority << 8) ^ m_routeLimit ^ (m_persistent ? 16 : 0) ^ (m_guaranteed ? 32 : 0) ^ (m_nonStop ? 64 : 0)
        ^ (int) (m_expirationTime ^ (m_expirationTime >>> 32));
  }

  public String toString() {
    return "Label[prio=" + m_priority + ",rte=" + m_routeLimit + (m_persistent ? ",persistent" : "")
        + (m_guaranteed ? ",guaranteed" : "") + (m_nonStop ? ",nonstop" : "")
        + (m_expirationTime != 0 ? ",expires=" + m_expirationTime : "") + "]";
  }
}
