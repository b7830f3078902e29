package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.OSTreeSet;
import java.util.Collection;
import java.util.Date;

/**
 * The undelivered messages of one durable client, in either layout version.
 */
public interface IPSEClientUndelMsgs
{
    /**
     * Every layout version implements all of these methods, so a change to any signature must be
     * made in each implementation.
     */
    public long getClientId();

    public long getTotalSize();

    public OSTreeSet getAllUndel();

    public boolean addUndel(long mid, long seq, int size, boolean red, Date exp, boolean frb, boolean pers, Collection undelSubjectIds, IPSEMessage msg);

    public IPSEUndelMsg getUndelMsg(long mid);

    public boolean deleteUndel(long mid);

    public int deleteUndelLE(long mid, int batchsize);

    public int deleteUndelAllNoCleanup(int maxTxnSize);

    public long getMaxMessageId();

    public void updateTotalSize(int size);

    public IndexIterator getUndelIterator();

    public IndexIterator getUndelIterator(long mid);

    public int getUndelCount();

    public long getUndelSize();

    public java.lang.String toStringAll();
}
