package progress.message.broker;

import com.bradetec.security.pcs.AbstractCipherSuite;
import com.bradetec.security.pcs.IPluggableCipherSuite;

import java.util.ArrayList;
import java.util.HashMap;

import progress.message.util.EAssertFailure;
import progress.message.util.LongHashTable;
import progress.message.zclient.IMessageProtection;

/**
 * The working state of the message processor for one published message, kept per connection
 * channel and reused from message to message: the search results and subject matches, the
 * recipients by quality of service (guaranteed, reliable, point-to-point), the clients that had a
 * dispatch counted, the batch and group subscription flags, the publisher and its publish limiter,
 * and the channel's message protection with a buffer for message keys.
 */
public class AMPScratchPad
{
    public BrokerSearchResults m_bsr = new BrokerSearchResults();
    public ArrayList m_matches;
    public long m_dispatchId;
    public HashMap m_clients;

    /**
     * Recipients of the current message; undoPubDispatch walks all three.
     */
    public RecipientVector m_guarClients = new RecipientVector();
    public RecipientVector m_relClients = new RecipientVector();
    public RecipientVector m_ptpClients = new RecipientVector();
    public LongHashTable m_proxyRecipsTable;
    public LongHashTable m_groupSubscriptionsByNeighbor;
    public LBSTrackingInfo m_groupSubscriptionList;
    public boolean m_groupSubscriptionOnly;

    public boolean m_persist;
    public boolean m_xonce;
    public boolean m_isBatchable;
    public boolean m_isBatchAtomic;
    public boolean m_dmqOverride;
    public boolean m_forceDeliverOnFlush;
    public boolean m_gsRedeliveryOk;

    public IClientContext m_publisher;
    public PublishLimiter m_pubLimiter;

    /** the channel's message protection, for the broker's cipher suite (null when none is set) */
    public IMessageProtection m_mp;
    public byte[] m_tempMessageKeyBuffer;

    public AMPScratchPad()
    {
        // Read once: m_mp keeps the protection made for the suite that was set when the pad was
        // created.
        IPluggableCipherSuite cipherSuite = AgentRegistrar.getCipherSuite();
        if (cipherSuite != null)
        {
            try
            {
                m_mp = AbstractCipherSuite.getNewMessageProtectionInstance(cipherSuite);
            }
            catch (Exception e)
            {
                // A failure stops creation of the pad instead of leaving m_mp null; the cause is
                // kept.
                throw new EAssertFailure("Cannot create the message protection of the cipher suite", e);
            }
        }
        // At least 64 bytes, more when the key is longer: a 32-byte key gives 64, and a 128-byte
        // key gives 128.
        m_tempMessageKeyBuffer = new byte[Math.max(64, m_mp == null ? 0 : m_mp.getSecretKeyLength())];
    }

    /**
     * The channel's client context, set once the client is registered: the publisher of the
     * messages that arrive on the channel, and its publish limiter.
     */
    public void setClientContext(IClientContext cc)
    {
        m_publisher = cc;
        // Passing null clears both the publisher and the limiter.
        m_pubLimiter = cc == null ? null : cc.getPublishLimiter();
    }

    /** Takes back the dispatch counted for each recipient of the current message. */
    public void undoPubDispatch()
    {
        undoPubDispatch(m_guarClients);
        undoPubDispatch(m_relClients);
        undoPubDispatch(m_ptpClients);
    }

    /** Takes back the dispatch counted for each recipient in the vector. */
    public static void undoPubDispatch(RecipientVector recipients)
    {
        // Only the first m_count slots are read, and each must be a RecipientWrap; recipients
        // without a client are skipped.
        for (int i = 0; i < recipients.m_count; i++)
        {
            IClientContext cc = ((RecipientWrap)recipients.m_data[i]).getClient();
            if (cc != null)
                cc.undoPubDispatch();
        }
    }
}
