package progress.message.dbsc.data;

import java.util.Date;
import java.util.HashSet;

import progress.message.msg.IMgram;

/**
 * A message not yet delivered to a durable client, as restored from the broker database.
 */
public interface IDbUndelData extends IDbData
{
    public long getClientId();

    public long getMessageId();

    public long getSequenceNumber();

    public int getMessageSize();

    public boolean getRedelivery();

    public Date getExpiration();

    public boolean getFromRemoteBroker();

    public IDbRef getDbRef();

    public HashSet getUndelSubjectIds();

    /**
     * Paired with setMgram, so the message object can be attached after the record is read.
     */
    public IMgram getMgram();

    public void setMgram(IMgram mg);
}
