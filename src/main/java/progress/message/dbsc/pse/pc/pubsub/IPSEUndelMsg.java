package progress.message.dbsc.pse.pc.pubsub;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * A message not yet delivered to one durable client, in either layout version.
 */
public interface IPSEUndelMsg
{
    /**
     * Every layout version implements these methods, so a signature change must be made in each.
     */
    public long getMessageId();

    public long getSequenceNumber();

    public boolean getRedelivery();

    public int getMessageSize();

    public Date getExpiration();

    public boolean getFromRemoteBroker();

    public boolean getPersistent();

    public IPSEMessage getMessage();

    public Date getTimestamp();

    public boolean isExpired(long cutoffTime);

    public void setRedelivery(boolean v);

    public void setSequenceNumber(long v);

    public void setFromRemote(boolean v);

    public void setPersistent(boolean v);

    /**
     * Takes any Collection, while getUndelSubjectIds hands back a HashSet.
     */
    public void setUndelSubjectIds(java.util.Collection undelSubjectIds);

    public HashSet getUndelSubjectIds();

    public String toStringAll();
}
