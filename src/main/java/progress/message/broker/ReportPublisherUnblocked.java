/*
 * Counterpart to the blocked report: reads a client id from the message, resolves the client
 * through the agent registrar, and tells its publish limiter to generate an unblocked event.
 * Unregistered clients are skipped and read failures are logged.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

class ReportPublisherUnblocked extends DebugObject implements IMessageHandler 
{
    private AgentRegistrar m_reg;

    ReportPublisherUnblocked(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReportPublisherUnblocked" : null);
        this.m_reg = reg;
    }
            
    public void handleMessage(Session context, Envelope env)
    {
        Message msg;
                
        try {
            msg = env.getMessage();
            // The body carries only the client id as a long, with no priority to read, unlike the
            // blocked report.
            long cid = msg.readLong();
            IClientContext client = this.m_reg.getClient(cid);

            if (this.DEBUG) 
                this.debug("Processing unblocked event from " + cid);
                                
            // Runs only when getClient found the client; otherwise EClientNotRegistered leaves the
            // handler having done nothing.
            client.getPublishLimiter().generateUnblockedEvent();
        } catch (EClientNotRegistered ecnre) {
            // client is no longer registered; nothing to report
        } catch (IOException ioe) {
            BrokerComponent.getComponentContext().logMessage(ioe, 2);
        }
    }
}
