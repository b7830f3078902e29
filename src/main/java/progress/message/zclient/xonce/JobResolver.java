/*
 * Resolves the connection's jobs in one call, then reports completion with status 0.
 */
package progress.message.zclient.xonce;

import progress.message.client.EGeneralException;
import progress.message.zclient.Connection;

public class JobResolver implements IDoubtResolver {
    private IDoubtResolverCompletionListener m_listener = null;
    private Connection m_con = null;
    public JobResolver(Connection c) {
        m_con = c;
    }
    public void initiateResolution() throws EGeneralException {
        // Completion is signalled only after resolveJobs returns, and an exception from it skips
        // the listener.
        m_con.resolveJobs();
        if (m_listener != null) m_listener.completed(this, 0);
    }
    public void onDisconnectDuringResolution() {
    }
    public void setCompletionListener(IDoubtResolverCompletionListener listener) {
        m_listener = listener;
    }
}
