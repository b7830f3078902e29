/*
 * Extends a synchronous transaction log event with a channel id and a channel status. The full
 * constructor passes every transaction field up to SyncTxnEvt and keeps the two channel fields.
 * The type-only constructor builds an empty event whose body is then filled by readBodyFromStream.
 * Each size method adds baseSize to the super class size, and both write paths emit the super
 * class body first, then the channel status as an int, then the channel id in UTF form.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;

import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;

public class ChannelTxnSyncEvt extends SyncTxnEvt {

    private String m_channelId;
    private int m_channelStatus;

    ChannelTxnSyncEvt(
                            int tid,
                                int previousTid,
                                String uid,
                                String appid,
                                short state,
                                String userXid,
                                String noDupCommitId,
                                long noDupTimestamp,
                                String channelId,
                                int channelStatus,
                                TxnAckPool txnAckPool,
                                byte persistenceType,
                                long requestId,
                                long lifespan,
                                boolean chained,
                                short replyStatus)

    {
	super(
              tid,
                  previousTid,
                  uid,
                  appid,
                  state,
                  userXid,
                  noDupCommitId,
                  noDupTimestamp,
                  txnAckPool,
                  persistenceType,
                  requestId,
                  lifespan,
                  chained,
                  replyStatus);
        
        m_channelId = channelId;
        m_channelStatus = channelStatus;
    }

    /**
     * These defaults hold only until readBodyFromStream replaces both fields with the stored
     * values.
     */
    ChannelTxnSyncEvt(short type) 
    {
	super(type);
        m_channelId = "";
	m_channelStatus = 14;
    }

    String getChannelId() { return m_channelId;};
    int getChannelStatus() {return m_channelStatus;}
    public short type() { return 90;}
    protected int memSizeBody() {
        int channelIdLength = m_channelId.length() << 1;
	return super.memSizeBody() + baseSize();
    }

    public int streamSizeBody() {
	return super.streamSizeBody() + baseSize();
    }

    public int serializedSizeBody() {
	return super.serializedSizeBody() + baseSize();
    }

    /**
     * All three size methods and writeBodyToLog share this count, so a change to the layout of
     * writeBody must be matched here.
     */
    private int baseSize() {
        byte[] utfChannelId = null;
        try 
        {
            utfChannelId = StringUtil.stringToUTF(m_channelId);
        } 
        catch (UTFDataFormatException e) 
        {
            if (DEBUG) {
                BrokerComponent.getComponentContext().logMessage(e, 2);
            }
        }

        // UTF channel id size, 4 for the channel status that precedes it.
        return (utfChannelId.length + 4);
    }

    protected void writeBodyToLog(OutputStream out, long maxbytes)
        throws IOException, ELogEventTooLong
    {
        // Converting first means a UTF conversion failure, which is an IOException, is thrown
        // before anything is written to the log.
        byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);
        // Reserve room for this event's own body when the super class checks the limit.
        int length = baseSize();

	super.writeBodyToLog(out, maxbytes - length);
        writeBody(out, utfChannelId);
    }

    /**
     * The status is written before the id, and readBodyFromStream reads them back in this same
     * order, so the two must change together.
     */
    private void writeBody(OutputStream os, byte[] utfChannelID) throws IOException {
        StreamUtil.writeInt(m_channelStatus, os);
 	os.write(utfChannelID);
    }

    protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException {
        // As in writeBodyToLog, the id is converted before the super class body is written.
        byte[] utfChannelId = StringUtil.stringToUTF(m_channelId);
	super.writeBodyToStream(os, tteTTLConvert);
        writeBody(os, utfChannelId);
    }

    protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException 
    {
	// The super class fields come first on the stream, matching the write order.
	super.readBodyFromStream(in, tteTTLConvert);
	m_channelStatus = StreamUtil.readInt(in);
        m_channelId = StreamUtil.readUTF(in);
    }
}
