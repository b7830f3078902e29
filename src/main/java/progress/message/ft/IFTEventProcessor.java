package progress.message.ft;

import progress.message.zclient.IStateEvent;

/**
 * Takes the state events a standby broker receives from its active peer, holding back those that
 * depend on state (clients, subscriptions) not yet synchronized.
 */
public interface IFTEventProcessor
{
    /** An event that is already in the log: it is only processed. */
    public void addEventNoLog(IStateEvent e) throws InterruptedException;

    /** An event to process and log; its replication tracking number is acknowledged once logged. */
    public void addEvent(IStateEvent e, long trackingNum) throws InterruptedException;
}
