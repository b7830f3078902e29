/*
 * Reacts to a notice that a client's publishing is blocked. It reads the client id and a minimum
 * send priority from the message, resolves the client through the agent registrar, and asks that
 * client's publish limiter to generate a blocked event at that priority. A client that is no
 * longer registered is skipped quietly, and a failed read is logged.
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

class ReportPublisherBlocked extends DebugObject implements IMessageHandler 
{
    private AgentRegistrar m_reg;

    ReportPublisherBlocked(AgentRegistrar reg)
    {
        // The debug name is passed only when global debugging is on, so this instance's debug
        // output depends on that switch.
        super(DebugState.GLOBAL_DEBUG_ON ? "ReportPublisherBlocked" : null);
        this.m_reg = reg;
    }

    public void handleMessage(Session context, Envelope env)
    {
        Message msg;
        try {
            msg = env.getMessage();
            // The id and priority are read in this order, long then int, so the sender must write
            // them the same way.
            long cid = msg.readLong();
            IClientContext client = this.m_reg.getClient(cid);
            int minSendPrio = msg.readInt();

            if (this.DEBUG) 
                this.debug("Processing event from " + cid + " on priority " +
                           minSendPrio);

            // Reached only after a successful lookup, because getClient throwing
            // EClientNotRegistered skips straight to the matching catch.
            client.getPublishLimiter().generateBlockedEvent(minSendPrio);
        } catch (EClientNotRegistered ecnre) {
            // client is no longer registered; nothing to report
        } catch (IOException ioe) {
            BrokerComponent.getComponentContext().logMessage(ioe, 2);
        }
    }   
}
