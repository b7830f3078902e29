package progress.message.broker.durable;

import java.util.Hashtable;
import java.util.Vector;

import progress.message.zclient.ISubject;

/**
 * Header information of a durable subscriber's message: its JMS header fields, properties,
 * destination and reply-to, the client it is held for and the broker it originated on.
 */
public interface IDurableHeaderInfo
{
    public String getOriginationBroker();

    public long getClientId();

    /**
     * These are raw collection types, so callers cast their elements.
     */
    public Hashtable getUserProperties();

    public boolean isJMSPersistent();

    public boolean isNonPersistentReplicated();

    public boolean isDiscardable();

    public ISubject getSubject();

    public String getReplyToSubject();

    public long getJMSExpiration();

    public String getJMSMessageID();

    public long getJMSTimeStamp();

    public String getJMSType();

    public String getCorrelationID();

    public String getRouting();

    public Vector getAllRouting();
}
