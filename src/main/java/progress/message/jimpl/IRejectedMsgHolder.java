package progress.message.jimpl;

import javax.jms.JMSException;

/** A rejected message waiting in the RejectionProcessor for the RejectionListener. */
public interface IRejectedMsgHolder
{
    /** True while the holder has a rejection not yet handed to the listener. */
    public boolean hasRejections();

    /**
     * The message of the current rejection.
     */
    public javax.jms.Message getMessage();

    /**
     * The error that caused the current rejection.
     */
    public JMSException getException();

    /** Marks the current rejection as handed to the listener. */
    public void rejectionProcessed();
}
