/*
 * Resends a connection's pending transacted acks in one batch, then synchronously reports
 * completion with status 0 to the listener, if one is set.
 */
package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;

/**
 * Resends all the pending transacted acks.
 */
public class TransactedAckResolver implements IDoubtResolver
{
    private IDoubtResolverCompletionListener m_listener = null;
    private Connection m_con                            = null;
    
    public TransactedAckResolver(Connection c)
    {
    	m_con = c;
    }
    
    public void initiateResolution() throws EGeneralException
    {
        m_con.resendTransactedAcksInBatch();
        
        // Reached only if the batch resend returns normally; if it throws EGeneralException, no
        // completion is reported.
        if (m_listener != null) m_listener.completed(this, 0);
    }
    
    public void onDisconnectDuringResolution()
    {
    }
    
    public void setCompletionListener(IDoubtResolverCompletionListener listener)
    {
        m_listener = listener;
    }
}
