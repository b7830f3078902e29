/*
 * Extends the selector-aware subscribe event with a virtual clock that travels with it. When the
 * event is written to a log or a stream, the clock goes after the parent's body. When the event is
 * rebuilt from a stream, the clock is read back after the parent's body. The clock's fixed length
 * is also added to the memory and serialized sizes. Events built for sending carry the clock
 * passed in, while events built from a type code get their clock only from readBodyFromStream.
 */
package progress.message.broker.gs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import progress.message.broker.ELogEventTooLong;
import progress.message.broker.SubscribeEvtForSelector;
import progress.message.util.EAssertFailure;
import progress.message.zclient.Envelope;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;

public final class GSSubscribeEvt extends SubscribeEvtForSelector
    {
    private GSVirtualClock m_virtualClock;

    // --------------------------------------------------------------------
    // Constructors
    // --------------------------------------------------------------------
    public GSSubscribeEvt(Envelope req, long id, ISubject subject,
            Label label, String[] messageSelectors,
            boolean isSelectorAtBroker,
            GSVirtualClock virtualClock)
        {
        super(req, id, subject, label, messageSelectors, isSelectorAtBroker);

        m_virtualClock = virtualClock;
        }

    /**
     * Builds an empty event that is meant to be filled by reading; m_virtualClock stays null until
     * readBodyFromStream runs, so that read has to come before any write.
     */
    public GSSubscribeEvt(short type)
        {
        super(convertEvtType(type));
        }

    /**
     * Maps the incoming type code to the one handed to the parent constructor, for example 114
     * becomes 113; any code other than the three listed raises an assertion failure.
     */
    private static final short convertEvtType(short type)
        {
        switch (type)
            {
            case 57:
                return 60;

            case 109:
                return 108;

            case 114:
                return 113;

            default:
                throw new EAssertFailure("Invalid GSSubscribeEvt type.");
            }
        }

    // --------------------------------------------------------------------
    // operations

    public GSVirtualClock getVirtualClock()
        {
        return m_virtualClock;
        }

    // --------------------------------------------------------------------
    // BrokerEvent implementation
    // --------------------------------------------------------------------
    public short type()
        {
        return 114;
        }

    /**
     * Adds the clock's fixed serialized length, which matches the bytes the two write methods
     * append.
     */
    protected int memSizeBody()
        {
        return super.memSizeBody() +
               GSVirtualClock.serializedSize();
        }

    public int streamSizeBody()
        {
        return (serializedSizeBody());
        }

    public int serializedSizeBody()
        {
        return (super.serializedSizeBody() +
                GSVirtualClock.serializedSize());
        }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
        {
        super.writeBodyToLog(out, maxbytes);
        m_virtualClock.serialize(out);
        }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert)
        throws IOException
        {
        super.writeBodyToStream(os, tteTTLConvert);
        m_virtualClock.serialize(os);
        }

    /**
     * The read order must mirror writeBodyToStream, parent body first and then the clock;
     * otherwise the clock would be read from the wrong bytes.
     */
    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert)
        throws IOException
        {
        super.readBodyFromStream(in, tteTTLConvert);
        m_virtualClock = GSVirtualClock.unserialize(in);
        }

    } // GSSubscribeEvt
