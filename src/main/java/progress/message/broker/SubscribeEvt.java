package progress.message.broker;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Subject;

/**
 * Log event: a client subscribed to a subject (or changed its subscription). Only persistent
 * subscriptions are logged; recovery subscribes the client again.
 *
 * The body is the client id, the subject, the label, the creation time, the previous and
 * restore-to broker client ids (durable subscriptions moved between brokers), the expiration
 * (TTE), the strict-message-order flag, the flow-to-disk mode, then the durable modification bits
 * (1: subjects added, 2: subjects removed) each followed by its subject. The request, the error
 * code and the suppress flags are kept only while the broker runs.
 */
public class SubscribeEvt extends LogEvent
{
    private Envelope m_request;
    private long m_clientId;
    private ISubject m_subject;
    private Label m_label;

    /**
     * Defaults to construction time; readBodyFromStream replaces it with the logged value, so a
     * recovered subscription keeps its original creation time.
     */
    private long m_creationTime = System.currentTimeMillis();
    private long m_previousBrokerCID;
    private long m_restoreToBrokerCID;
    private long m_TTE;
    private boolean m_durableStrictMessageOrder;
    private int m_flowToDisk;

    private byte m_durableModification;
    private ISubject m_addedSubject;
    private ISubject m_removedSubject;

    /**
     * Volatile, so a code set on one thread is seen by a thread reading it later without locking.
     */
    private volatile int m_errorCode;
    private boolean m_suppressNotification;
    private boolean m_suppressCWADSPropagation;

    /** The type the event was read with. */
    protected short m_eventType = SUBSCRIBE_TYPE;

    /** Used when reading. */
    protected SubscribeEvt(short type)
    {
        m_eventType = type;
    }

    /**
     * @param req the client's request, or null when the broker subscribes by itself
     * @param clientId the subscriber
     * @param subject what it subscribes to
     * @param label the subscription's label (persistence, priority, expiration...)
     */
    public SubscribeEvt(Envelope req, long clientId, ISubject subject, Label label)
    {
        m_request = req;
        m_clientId = clientId;
        m_subject = subject;
        m_label = label;
    }

    public Envelope getRequest() { return m_request; }

    public long getClientId() { return m_clientId; }

    public long getClientID() { return m_clientId; }

    public ISubject getSubject() { return m_subject; }

    public Label getLabel() { return m_label; }

    public long getCreationTime() { return m_creationTime; }

    public void setCreationTime(long creationTime) { m_creationTime = creationTime; }

    public long getPreviousBrokerCID() { return m_previousBrokerCID; }

    public void setPreviousBrokerCID(long cid) { m_previousBrokerCID = cid; }

    public long getRestoreToBrokerCID() { return m_restoreToBrokerCID; }

    public void setRestoreToBrokerCID(long cid) { m_restoreToBrokerCID = cid; }

    public long getTTE() { return m_TTE; }

    public void setTTE(long tte) { m_TTE = tte; }

    public boolean getDurableStrictMessageOrder() { return m_durableStrictMessageOrder; }

    public void setDurableStrictMessageOrder(boolean smo) { m_durableStrictMessageOrder = smo; }

    public int getFlowToDisk() { return m_flowToDisk; }

    public void setFlowToDisk(int flowToDisk) { m_flowToDisk = flowToDisk; }

    /** 0: a new or replaced subscription; bit 1: subjects added; bit 2: subjects removed. */
    public byte getDurableModification() { return m_durableModification; }

    public void setDurableModification(byte mod) { m_durableModification = mod; }

    public ISubject getAddedSubject() { return m_addedSubject; }

    public void setAddedSubject(ISubject s) { m_addedSubject = s; }

    public ISubject getRemovedSubject() { return m_removedSubject; }

    public void setRemovedSubject(ISubject s) { m_removedSubject = s; }

    /** Why the subscribe was refused (negative), 0 when it was not. */
    public int getErrorCode() { return m_errorCode; }

    public void setErrorCode(int code) { m_errorCode = code; }

    public boolean getSuppressNotification() { return m_suppressNotification; }

    public void setSuppressNotification(boolean b) { m_suppressNotification = b; }

    public boolean getSuppressCWADSPropagation() { return m_suppressCWADSPropagation; }

    public void setSuppressCWADSPropagation(boolean b) { m_suppressCWADSPropagation = b; }

    public boolean usesSubscriptionTable()
    {
        return true;
    }

    public short type()
    {
        return SUBSCRIBE_TYPE;
    }

    public void redo(RecoveryMgr rm)
    {
        rm.redoSubscribe(this);
    }

    /**
     * The subscribe needs no log write (not persistent, or read back from the log): it is complete
     * now, and whoever waits for its flush goes on.
     */
    public void localSubscribeDone()
    {
        exec();
    }

    /** Once on disk, a durable subscriber's proxy no longer waits for it. */
    protected void onFlush()
    {
        // getClient throws EClientNotRegistered when the subscriber has disconnected since the
        // subscribe, and a client with no proxying handle has nothing to remove.
        try {
            IClientContext cc = AgentRegistrar.getAgentRegistrar().getClient(m_clientId);
            IProxyingHandle handle = cc.getProxyingHandle();
            if (handle != null)
                handle.removeSubscribeEvt(this);
        } catch (EClientNotRegistered e) {
            // the subscriber is gone
        }
    }

    /**
     * Bytes counted for the label: 7, plus 8 when it carries an expiration. This must stay equal
     * to what Label.serialize writes, or the size check in writeBodyToLog is off.
     */
    private static int labelSize(Label l)
    {
        return 7 + (l.getExpiration() != null ? 8 : 0);
    }

    private static int subjectSize(ISubject s)
    {
        return 1 + (s != null ? s.getSerializedLength() : 0);
    }

    protected int memSizeBody()
    {
        return 96 + serializedSizeBody();
    }

    /**
     * Fields in write order: client id 8, subject, label, four longs 32, strict order flag 1,
     * flow-to-disk 4, modification byte 1, then each flagged subject with its presence byte.
     * Example: a 20-byte subject, a label without expiration and no modification give
     * 8+20+7+32+1+4+1 = 73.
     */
    protected int serializedSizeBody()
    {
        return 8 + m_subject.getSerializedLength() + labelSize(m_label) + 8 + 8 + 8 + 8 + 1 + 4 + 1
               + ((m_durableModification & 1) != 0 ? subjectSize(m_addedSubject) : 0)
               + ((m_durableModification & 2) != 0 ? subjectSize(m_removedSubject) : 0);
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        // The size is checked before any byte is written, so a body that is too long throws
        // without leaving a partial body in the stream.
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        StreamUtil.writeLong(m_clientId, os);
        m_subject.writeToStream(os);
        // The label goes through a DataOutputStream over the same stream; flushing it passes the
        // label bytes on before the following fields are written straight to os.
        DataOutputStream dos = new DataOutputStream(os);
        m_label.serialize(dos);
        dos.flush();
        StreamUtil.writeLong(m_creationTime, os);
        StreamUtil.writeLong(m_previousBrokerCID, os);
        StreamUtil.writeLong(m_restoreToBrokerCID, os);
        StreamUtil.writeLong(m_TTE, os);
        StreamUtil.writeBoolean(m_durableStrictMessageOrder, os);
        StreamUtil.writeInt(m_flowToDisk, os);
        // The modification byte says which subjects follow: with value 3 the added subject is
        // written, then the removed one. readBodyFromStream tests the same bits in the same order.
        StreamUtil.writeByte(m_durableModification, os);
        if ((m_durableModification & 1) != 0)
            writeSubject(m_addedSubject, os);
        if ((m_durableModification & 2) != 0)
            writeSubject(m_removedSubject, os);
    }

    /**
     * A presence byte comes first, so a flagged but null subject still round-trips as null.
     */
    private static void writeSubject(ISubject s, OutputStream os) throws IOException
    {
        StreamUtil.writeBoolean(s != null, os);
        if (s != null)
            s.writeToStream(os);
    }

    private static ISubject readSubject(InputStream is) throws IOException
    {
        return StreamUtil.readBoolean(is) ? Subject.createFromStream(is) : null;
    }

    /**
     * Fields must be read in exactly the order writeBodyToStream writes them; any added field
     * belongs at the same place in both.
     */
    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        m_clientId = StreamUtil.readLong(is);
        m_subject = Subject.createFromStream(is);
        // DataInputStream does not buffer, so after the label the remaining fields are read from
        // is where the label ended.
        m_label = Label.unserialize(new DataInputStream(is));
        m_creationTime = StreamUtil.readLong(is);
        m_previousBrokerCID = StreamUtil.readLong(is);
        m_restoreToBrokerCID = StreamUtil.readLong(is);
        m_TTE = StreamUtil.readLong(is);
        m_durableStrictMessageOrder = StreamUtil.readBoolean(is);
        m_flowToDisk = StreamUtil.readInt(is);
        m_durableModification = StreamUtil.readByte(is);
        if ((m_durableModification & 1) != 0)
            m_addedSubject = readSubject(is);
        if ((m_durableModification & 2) != 0)
            m_removedSubject = readSubject(is);
    }

    public String toString()
    {
        return super.toString() + "SubscribeEvt client= " + m_clientId + " subject= " + m_subject
               + " label= " + m_label;
    }
}
