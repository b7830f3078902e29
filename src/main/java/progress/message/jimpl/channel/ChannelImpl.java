/*
 * Abstract base for channels that holds per-channel settings: an ID, timeout, retry interval and
 * count, window and fragment sizes, a working directory, and a UUID with a time-to-live. Setters
 * overwrite these plain fields without checks, and getters return them. The connect-completion,
 * close and continue-transfer hooks are abstract for subclasses to supply. The other hooks do
 * nothing here, and both restore-visitor getters return null.
 */
package progress.message.jimpl.channel;

import javax.jms.JMSException;
import javax.jms.StreamMessage;

import progress.message.zclient.SessionConfig;

/**
*
* @see Channel
*/

public abstract class ChannelImpl implements Channel {

    /**
     * Null unless set by the one-argument constructor or setChannelID.
     */
    private String  m_channelID  = null;

    /**
     * Timeout and retry interval are in milliseconds.
     * Use SessionConfig default values.
     */
    private long m_timeout = SessionConfig.DEFAULT_CHANNEL_TIMEOUT;
    private long m_retryInterval = SessionConfig.DEFAULT_RETRY_INTERVAL;
    /**
     * Retry count, window size and fragment size also start from SessionConfig defaults until a
     * setter replaces them.
     */
    private int m_retryCount = SessionConfig.DEFAULT_RETRY_COUNT;
    private int m_windowSize = SessionConfig.DEFAULT_WINDOW_SIZE;
    private int m_fragmentSize = SessionConfig.DEFAULT_FRAGMENT_SIZE;
    private String m_workingDirectory = null;
    private String m_uuid = null;
    /**
     * Zero until setUUID stores a time-to-live together with the UUID.
     */
    private int m_uuidTTL = 0;

    /**
     * Constructor
     **/
    public ChannelImpl()
    {
    }
    /**
     * Constructor
     **/
    public ChannelImpl(String uniqueID)
    {
        m_channelID = uniqueID;
    }

    public String getChannelClassName() {
        // Uses the runtime subclass, so a subclass Foo in package p yields "p.Foo" rather than
        // this abstract class's name.
        return getClass().getName();
    }
    
    public String getChannelID() {
        return m_channelID;
    }

    public void setChannelID(String channelID) { m_channelID = channelID; }

    /**
     * Stored as given with no range check, so zero or negative values pass through unchanged.
     */
    public void setTimeout(long milliseconds) throws JMSException
    {
        m_timeout = milliseconds;
    }

    public long getTimeout() throws JMSException
    {
        return m_timeout;
    }

    public void setRetryInterval(long milliseconds) throws JMSException
    {
        m_retryInterval = milliseconds;
    }

    public long getRetryInterval() throws JMSException
    {
        return m_retryInterval;
    }

    public void setWindowSize(int size) throws JMSException
    {
        m_windowSize = size;
    }

    public int getWindowSize() throws JMSException
    {
        return m_windowSize;
    }

    public void setFragmentSize(int size) throws JMSException
    {
        m_fragmentSize = size;
    }

    public int getFragmentSize() throws JMSException
    {
        return m_fragmentSize;
    }

    public void setRetryCount(int count) throws JMSException
    {
        m_retryCount = count;
    }

    public int getRetryCount() throws JMSException
    {
        return m_retryCount;
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    public void completeTransfer() throws JMSException{}

    public abstract void completeConnect() throws JMSException;

    public void internalCompleteConnection() throws JMSException{}

    public abstract void close() throws JMSException;

    public abstract void continueTransfer() throws JMSException;

    public void handleMessage(StreamMessage message) {}

    public void preSend()      {}
    public void preReceive()   {}
    public void connectionError() {}

    /**
     * Both values are replaced together; getUUIDttl reads the time-to-live back separately.
     */
    public void setUUID(String uuid, int timeToLive) throws JMSException {
        m_uuid = uuid;
        m_uuidTTL = timeToLive;
    }
    public String getUUID() {
        return m_uuid;
    }
    public int getUUIDttl() {
        return m_uuidTTL;
    }

    public void setReceiver(ChannelReceiver cr) {
    }
    /**
     * There is no recoverer at this level, so callers of both restore-visitor getters get null
     * unless a subclass overrides them.
     */
    public RFCChannelRecoverer getReceiveRestoreVisitor() {
        return null;
    }

    public void setSender(ChannelSender cs) {
    }
    public RFCChannelRecoverer getSendRestoreVisitor() {
        return null;
    }

    /**
     * Null until set; the path is kept exactly as given, with no checks.
     */
    public void  setWorkingDirectory(String directory)
    {
        m_workingDirectory = directory;
    }
    public String getWorkingDirectory()
    {
        return m_workingDirectory;
    }

}
