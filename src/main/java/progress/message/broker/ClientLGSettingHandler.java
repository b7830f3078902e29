/*
 * Reads an instrumentation flag and a downstream node type from an admin message, finds the
 * sending client from the uid and appid in the message subject, and applies both values to that
 * client's connection. A sender that is not registered, or a client without a connection, leaves
 * nothing changed. An IOException while reading the body is logged, and no reply is ever sent.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.ISubject;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;

class ClientLGSettingHandler
extends DebugObject
implements IMessageHandler
{
    private AgentRegistrar m_reg;
    
    ClientLGSettingHandler(AgentRegistrar reg)
    {
        // The debug name is passed only when global debugging is on; otherwise the superclass gets
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? "ClientLGSettingHandler" : null);
        m_reg = reg;
    }
    
    public void handleMessage(Session context, Envelope env)
    {
        try
        {
            Message msg = env.getMessage();
            // The body is read as a boolean and then an int, so the sender must write them in that
            // order.
            boolean isInstrumented = msg.readBoolean();
            int downStreamNodeType = msg.readInt();
            
            String uid = null;
            String appid = null;
            IClientContext client = null;
            // An EClientNotRegistered thrown here is swallowed and leaves client null, so the
            // message is dropped quietly instead of failing the handler.
            try {
                ISubject subject = msg.getSubject();
                uid = SessionConfig.getUidFromAdminSubject(subject);
                appid = SessionConfig.getAppidFromAdminSubject(subject);
                client = m_reg.getClient(
                    AddrUtil.stringToClientId(uid,appid));
            }
            catch (EClientNotRegistered e) {}
            
            if (client != null)
            {
                AgentConnection connection = client.getConnection();
                if (connection != null) 
                {
                    connection.setLGSetting(isInstrumented, downStreamNodeType);
                    if (DEBUG) debug("LG setting for connection ("
                        + uid + "," + appid + ") : isInstrumented = "
                        + isInstrumented + ", downStreamNodeType = " 
                        + downStreamNodeType);
                }
            }
        }
        catch (IOException e)
        {
            // The exception is logged at level 2 and the handler returns normally.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
