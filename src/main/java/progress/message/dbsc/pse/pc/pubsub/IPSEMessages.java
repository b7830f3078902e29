package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.util.IndexIterator;
import java.util.Date;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;

/**
 * All stored topic messages, with their id and JMS message id indexes, in either layout version.
 */
public interface IPSEMessages
{
    public long getMaxMessageId();

    public boolean messageExists(long mid);

    public int getCount();

    public boolean deleteIfNoRecips(long mid);

    public boolean deleteIfNoRecips(IPSEMessage pmsg);

    public IPSEMessage getMessage(long mid, long seq, int msgSize, Date expiration, Date timestamp);

    public boolean addMessage(long mid, long seq, int msgSize, Date expiration, Date timestamp, String jmsMsgId, byte[] msgBody);

    /**
     * Takes the body already held in a wrapper instead of as bytes.
     */
    public boolean addMessage(long mid, long seq, int msgSize, Date expiration, Date timestamp, String jmsMsgId, PSEByteArrayWrapper msgBody);

    public void removingMsg(IPSEMessage pmsg);

    /**
     * Looks a message up by its JMS message id; get(long) looks it up by message id.
     */
    public IPSEMessage get(String jms_msg_id);

    public IPSEMessage get(long mid);

    public IndexIterator getIterator();

    public IndexIterator getIterator(long startValue);

    public IndexIterator getJMSIdIterator(String startValue);

    public String toStringAll();
}
