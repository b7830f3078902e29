package progress.message.dbsc.pse.pc.reg;

import progress.message.zclient.ISubject;

/**
 * A stored durable subscription of a client, in either layout version.
 */
public interface IPSESubscription
{
    /**
     * Every layout version implements all of these getters, so a new one must be added to each
     * implementation.
     */
    public ISubject getSubjectObj();

    public ISubject getSubject();

    public long getExpiration();

    public long getTTE();

    public boolean getGuaranteed();

    public boolean getSelectorAtBroker();

    public boolean getUnfiltered();

    public long getVirtualClock();

    public long getCreationTime();

    public long getPreviousBrokerClientId();

    public long getRestoreToBrokerClientId();

    public boolean getIsSMOEnabled();

    public long[] getInDoubtProxies();

    public String[] getSelectors();

    public String toStringAll();
}
