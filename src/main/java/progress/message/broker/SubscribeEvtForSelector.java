package progress.message.broker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

/**
 * Log event: a subscription with message selectors. The body is the SubscribeEvt body followed by
 * the count of selectors, each selector string, and whether the selectors are evaluated at the
 * broker.
 */
public class SubscribeEvtForSelector extends SubscribeEvt
{
    private String[] m_selectors;
    private boolean m_isSelectorAtBroker;

    /** Used when reading. */
    protected SubscribeEvtForSelector(short type)
    {
        super(type);
    }

    public SubscribeEvtForSelector(Envelope req, long id, ISubject subject, Label label,
                                   String[] messageSelectors, boolean isSelectorAtBroker)
    {
        super(req, id, subject, label);
        m_selectors = messageSelectors;
        m_isSelectorAtBroker = isSelectorAtBroker;
    }

    public String[] getMessageSelectors()
    {
        return m_selectors;
    }

    /** The selector of a single-selector subscription (the first one), or null. */
    public String getMessageSelector()
    {
        return (m_selectors == null || m_selectors.length == 0) ? null : m_selectors[0];
    }

    public boolean getSelectorAtBroker()
    {
        return m_isSelectorAtBroker;
    }

    public short type()
    {
        return SUBSCRIBE_FOR_SELECTOR_TYPE;
    }

    /**
     * 4 bytes for the count and 1 for the at-broker flag, then per selector a presence byte plus
     * its UTF length. Example: selectors of UTF length 10 and a null one give 5 + 11 + 1 = 17.
     */
    private int selectorsSize()
    {
        int size = 4 + 1;
        if (m_selectors != null) {
            for (int i = 0; i < m_selectors.length; i++)
                size += 1 + (m_selectors[i] != null ? StringUtil.lengthUTF(m_selectors[i]) : 0);
        }
        return size;
    }

    protected int memSizeBody()
    {
        return super.memSizeBody() + selectorsSize();
    }

    protected int serializedSizeBody()
    {
        return super.serializedSizeBody() + selectorsSize();
    }

    protected int streamSizeBody()
    {
        return serializedSizeBody();
    }

    protected void writeBodyToLog(OutputStream os, long maxbytes) throws IOException, ELogEventTooLong
    {
        if (maxbytes < serializedSizeBody())
            throw new ELogEventTooLong(this);
        writeBodyToStream(os, false);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
    {
        super.writeBodyToStream(os, tteTTLConvert);
        // A null array is written as count 0 and is read back as an empty array, not null;
        // getMessageSelector returns null in both cases.
        int n = m_selectors == null ? 0 : m_selectors.length;
        StreamUtil.writeInt(n, os);
        for (int i = 0; i < n; i++) {
            StreamUtil.writeBoolean(m_selectors[i] != null, os);
            if (m_selectors[i] != null)
                StreamUtil.writeUTF(m_selectors[i], os);
        }
        StreamUtil.writeBoolean(m_isSelectorAtBroker, os);
    }

    protected void readBodyFromStream(InputStream is, boolean tteTTLConvert) throws IOException
    {
        super.readBodyFromStream(is, tteTTLConvert);
        // A negative count can only come from a damaged record, and it is rejected before an array
        // of that size is made.
        int n = StreamUtil.readInt(is);
        if (n < 0)
            throw new ECorruptLogEvent();
        m_selectors = new String[n];
        for (int i = 0; i < n; i++)
            m_selectors[i] = StreamUtil.readBoolean(is) ? StreamUtil.readUTF(is) : null;
        m_isSelectorAtBroker = StreamUtil.readBoolean(is);
    }

    public String toString()
    {
        return super.toString() + " selectors= " + (m_selectors == null ? 0 : m_selectors.length)
               + " atBroker= " + m_isSelectorAtBroker;
    }
}
