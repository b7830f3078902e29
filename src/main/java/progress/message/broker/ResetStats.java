/*
 * Resets the statistics held by the given stats manager and acknowledges with an empty reply
 * message; a failure is logged only while the broker is not shutting down.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import progress.message.client.EGeneralException;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class ResetStats implements IMessageHandler {

    private StatsManager  m_stat;

    ResetStats(StatsManager stat)
    { 
	m_stat = stat;
    }

    public void handleMessage(Session s, Envelope env) {
	try {
	    m_stat.resetStats();
	    
	    // Comes after resetStats, so an EGeneralException from the reset skips the
	    // acknowledgement.
	    s.reply(new Message(), env);
	} catch (EGeneralException e) {
	    if (!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(e, 2);
	    }
	}
    }
}
