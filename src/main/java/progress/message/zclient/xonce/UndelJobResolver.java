/*
 * Resolves a job by sending the mgram captured at construction again on the given connection; the
 * job argument is not read.
 */
package progress.message.zclient.xonce;

import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.IJobResolver;
import progress.message.zclient.Job;

/**
 * Resolves a job by re-sending a message.
 */
public class UndelJobResolver extends DebugObject implements IJobResolver
{
    private IMgram m_opMgram;
    private Connection m_con                  = null;
    
    public UndelJobResolver(IMgram mg, Connection con)
    {
    	super("UndelJobResolver");
    	m_opMgram = mg;
    	m_con      = con;
    }

     public void resolveJob(Job job)
     {
     	if(DEBUG){debug("UndelJobResolver ******Resending op*****");}
        // Each call sends the same mgram object again.
        m_con.send(m_opMgram);
     }
}
