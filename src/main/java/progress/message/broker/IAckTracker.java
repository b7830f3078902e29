package progress.message.broker;

/**
 * Tracks the acknowledgement of a message received once and only once.
 */
public interface IAckTracker
{
    long getTracking();

    /**
     * @return the client the ack is redirected to, or -1 when it goes to the sender
     */
    long getRedirectAckClient();

    GuarMsgEvt getEvent();

    boolean isReplicateOnly();

    /**
     * No guaranteed ack is needed any more.
     * @return true while the message is still in process
     */
    boolean guarAckDone();
}
