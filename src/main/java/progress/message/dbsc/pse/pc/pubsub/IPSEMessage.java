package progress.message.dbsc.pse.pc.pubsub;

import java.util.Date;
import java.util.Iterator;
import progress.message.dbsc.data.IDbRef;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.msg.IMgram;

/**
 * A stored topic message in the embedded pub/sub store, in either layout version; it is also the reference the message body is fetched again by.
 */
public interface IPSEMessage extends IDbRef
{
    public boolean isExpired(long cutoffTime);

    public boolean addRecipient(long rid);

    public boolean removeRecipient(long rid);

    public int removeAllRecipients();

    public long getMessageId();

    public long getSequenceNumber();

    public int getMessageSize();

    public Date getExpiration();

    public Date getTimestamp();

    public String getJMSMessageId();

    public Iterator getRecipients();

    public long[] getRecipsArray();

    public boolean hasBody();

    public boolean hasJMSMessageId();

    public boolean hasRecipients();

    public int getRecipientCount();

    public IMgram getMgram();

    public boolean setMessageBodyIfNull(byte[] msgBody);

    public void setJMSMessageId(String jmsMsgId);

    public String toStringAll();

    public void setMessageBodyNullNoDestroy();

    /**
     * Returns the body wrapper. Its bytes are fetched only when getBytes is called on it, so the
     * message can be read without its body.
     */
    public PSEByteArrayWrapper getMessageBody();

    /**
     * Takes a wrapper rather than bytes, so the body object is handed over as it stands.
     */
    public void setMessageBody(PSEByteArrayWrapper wrapper);
}
