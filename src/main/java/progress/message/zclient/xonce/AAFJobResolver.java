/*
 * Decides what to do with a job's envelope after recovery, from whether the original send and the
 * forwarding path were persistent: it resends when both were, sets the job status to 0 when
 * neither was, and otherwise leaves the job as it is.
 */
package progress.message.zclient.xonce;

import java.io.IOException;

import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;
import progress.message.zclient.SessionConfig;

public class AAFJobResolver implements IJobResolver {
    private Envelope m_env = null;
    private Connection m_con = null;
    public AAFJobResolver(Envelope env, Connection con) {
        m_env = env;
        m_con = con;
    }
    public void resolveJob(Job job) {
        // the original message sent may have been nonpersistent, may have been persistent
        boolean ackPersistent = ((Boolean) m_env.getProperty("origPersistent")).booleanValue();
        boolean forwardPersistent = m_env.getLabel().isPersistent() ||
                                    m_env.isNonPersistentReplicated();
        try {
            if (ackPersistent || forwardPersistent) {
                // Only when both are persistent is the envelope flagged as a retry and resent;
                // exactly one persistent side falls through with no action.
                if (ackPersistent && forwardPersistent) {
                    // resend
                    m_env.getProperties().put("retriedAfterRecovery", new Boolean(true));
                    // The envelope is synced through the client sender's message protection before
                    // its mgram goes out.
                    m_env.syncAll(m_con, m_con.getClientSender().getMessageProtection());
                    m_con.send(m_env.getMgram());
                }
            } else {
                job.setStatus(0);
            }
        }
        catch (IOException ioe) {
            // A send failure is only logged as a warning, so the job status stays unchanged.
            SessionConfig.logMessage(ioe, SessionConfig.getLevelWarning());
        }
    }
}
