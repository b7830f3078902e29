package progress.message.broker;

/**
 * Hears the events read from the recovery log, and its end.
 */
public interface EventListener
{
    /**
     * @param lastloc log position where the event starts
     * @param nextSeqNum the sequence number expected of the next event
     */
    public void onLogEventRead(LogEvent evt, long lastloc, long nextSeqNum);

    /** @param nextloc the position after the last event read, where writing resumes */
    public void onEndLog(long nextloc);
}
