package progress.message.broker;

import com.bradetec.mq.components.BrokerManagementNotificationsHelper;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

/**
 * Turns a sender-unblocked event into a resume notification. Nothing is read from the body, so no
 * IOException can arise. The sender is identified only from the admin subject.
 */
class ReportSenderUnblocked extends DebugObject implements IMessageHandler 
{
    private AgentRegistrar m_reg;

    ReportSenderUnblocked(AgentRegistrar reg)
    {
        super(DebugState.GLOBAL_DEBUG_ON ? "ReportSenderUnblocked" : null);
        this.m_reg = reg;
    }
            
    public void handleMessage(Session context, Envelope env)
    {
        Message msg;
                
        msg = env.getMessage();
        ISubject subject = msg.getSubject();
        String senderUid = SessionConfig.getUidFromAdminSubject(subject);
        String senderAppid = SessionConfig.getAppidFromAdminSubject(subject);
        // switch to the sender of this message
        try {
            IClientContext senderCC = this.m_reg.getClient(SessionConfig.stringToClientId(senderUid, senderAppid));
            // The connect id is derived from the appid. If the client is no longer registered, the
            // notification is skipped.
            BrokerManagementNotificationsHelper.sendFlowControlSendResumeNotification(Config.BROKER_NAME, senderCC, SessionConfig.getConnectIDFromSessionAppID(senderAppid));
        } catch (EClientNotRegistered ecnre) {
            // the client unregistered before we could get the broker context, just drop the notification, as we don't know what the publisher was anymore anyway
        }
    }
}
