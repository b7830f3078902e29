package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.gs.GSVirtualClock;
import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

/**
 * Log event: a client closed one subscription. The body is the client id, the subject and, from
 * type UNSUBSCRIBE_TYPE on, the global subscription's virtual clock when it has one. The request
 * and the suppress flag are kept only while the broker runs.
 */
public class UnsubscribeEvt extends LogEvent
{
    private Envelope m_request;
    private long m_clientId;
    private ISubject m_subject;
    private GSVirtualClock m_virtualClock;
    private boolean m_suppressCWADSPropagation;
    /**
     * Only the reading constructor changes this, so an event built in the running broker always
     * counts as UNSUBSCRIBE_TYPE.
     */
    private short m_eventType = UNSUBSCRIBE_TYPE;

    /** Used when reading. */
    UnsubscribeEvt(short type)
    {
        m_eventType = type;
    }

    public UnsubscribeEvt(Envelope req, long clientId, ISubject subject)
    {
        // With no virtual clock, only a false clock flag is written.
        this(req, clientId, subject, null);
    }

    /** An unsubscribe of a global subscription, ordered by its virtual clock. */
    public UnsubscribeEvt(Envelope req, long clientId, ISubject subject, GSVirtualClock virtualClock)
    {
        m_request = req;
        m_clientId = clientId;
        m_subject = subject;
        m_virtualClock = virtualClock;
    }

    public Envelope getRequest() { return m_request; }

    public long getClientId() { return m_clientId; }

    public ISubject getSubject() { return m_subject; }

    public GSVirtualClock getVirtualClock() { return m_virtualClock; }

    public boolean getSuppressCWADSPropagation() { return m_suppressCWADSPropagation; }

    public void setSuppressCWADSPropagation(boolean b) { m_suppressCWADSPropagation = b; }

    /**
     * The unsubscribe needs no log write: it is complete now, and whoever waits for its flush goes
     * on.
     */
    public void localUnsubscribeDone()
    {
        exec();
    }

    public long getClientID()
    {
        return m_clientId;
    }

    public boolean usesSubscriptionTable()
    {
        return true;
    }

    public short type()
    {
        // This is UNSUBSCRIBE_TYPE even for an event read as UNSUBSCRIBE_TYPE_V6_2, because
        // writeBodyToStream always writes the clock flag.
        return UNSUBSCRIBE_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoUnsubscribe(this);
    }

    protected int memSizeBody()
    {
        // The in-memory size is taken as a fixed 48 plus the serialized body size.
        return 48 + serializedSizeBody();
    }

    protected int serializedSizeBody()
    {
        // The size is 8 for the client id, the subject's own length, and 1 for the clock flag,
        // plus the clock when present. With a 20-byte subject and no clock that is 29. This must
        // match writeBodyToStream field for field.
        return 8 + m_subject.getSerializedLength() + 1
               + (m_virtualClock != null ? GSVirtualClock.serializedSize() : 0);
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The check comes before any byte is written, so an event that is too long leaves the log
        // stream untouched.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_clientId, os);
        m_subject.writeToStream(os);
        StreamUtil.writeBoolean(m_virtualClock != null, os);
        if (m_virtualClock != null)
            m_virtualClock.serialize(os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        // Fields are read in the order writeBodyToStream writes them.
        m_clientId = StreamUtil.readLong(is);
        m_subject = Subject.createFromStream(is);
        // the older type has no clock
        if (m_eventType != UNSUBSCRIBE_TYPE_V6_2 && StreamUtil.readBoolean(is))
            m_virtualClock = GSVirtualClock.unserialize(is);
    }

    public String toString()
    {
        return super.toString() + "UnsubscribeEvt client= " + m_clientId + " subject= " + m_subject;
    }
}
