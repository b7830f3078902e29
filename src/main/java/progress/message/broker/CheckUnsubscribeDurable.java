/*
 * Answers an admin request asking whether a durable subscription may be unsubscribed.
 * handleMessage reads the subscription name and client id from the request and locates the durable
 * client context through findDurableClient and getClient. It replies with 0 when the client is
 * disconnected and still has a durable broker subscription. Every refusal or failure is turned
 * into an error code by sendReply, which answers through the registrar's admin session.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.EInvalidApplicationId;
import progress.message.client.EUserAlreadyConnected;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.SubjectUtil;

/**
 * Process CheckUnsubscribeDurable requests.
 */
final class CheckUnsubscribeDurable implements IMessageHandler
{
    private AgentRegistrar          m_reg;

    CheckUnsubscribeDurable(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Message             req = env.getMessage();
            // The uid is masked to its low 32 bits because getClient ORs it into the low half of
            // the id; any higher bits would corrupt the appid code in the upper half.
            long                uid = AddrUtil.getUidFromAdmin(req.getSubject()) & 0x00000000FFFFFFFFl;
            // The request must carry the subscription name before the client id, since they are
            // read in this order.
            String              name = req.readUTF();
            String              clientId = req.readUTF();
    
            IClientContext      cc = findDurableClient(uid, clientId, name); 

            if (cc.isConnected()) {
                throw new EUserAlreadyConnected(clientId);
            }
            if (cc.getDurableBrokerSubscription() == null) {
                throw new EClientNotRegistered(cc.getId());
            }

            sendReply(env, 0);
        }
        catch(EInvalidApplicationId e)
        {
            sendReply(env, e.getErrorId());
        }
        catch(EClientNotRegistered ecnr)
        {
            // This case replies with a fixed code rather than one taken from the exception.
            sendReply(env, 157);
        }
        catch(EUserAlreadyConnected euac)
        {
            sendReply(env, euac.getErrorId());
        }
        catch(EInvalidAdminAddress eiaa)
        {
            sendReply(env, eiaa.getErrorId());
        }
        catch (EGeneralException e)
        {
            // Only the general and I/O cases are also logged; the expected refusals above are
            // reported just to the requester.
            sendReply(env, e.getErrorId());
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch(IOException e)
        {
            sendReply(env, -40);
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }

    /**
     * If it exists find the durable client with the given UID, client id and subscription name.
     * @throws EClientNotRegistered if no such client exists.
     */
    static final IClientContext findDurableClient(long uid, String clientId, String name)
        throws EClientNotRegistered
    {
        SessionConfig.createDurableAppid(clientId, name, false);
	// the durable appid has two forms; try the first, then the second
        try
        {
            return getClient(uid, SessionConfig.createDurableAppid(clientId, name, false));
        }
        catch (EClientNotRegistered ecnr)
        {
            return getClient(uid, SessionConfig.createDurableAppid(clientId, name, true));
        }
    }

    private static final IClientContext getClient(long uid, String appid)
        throws EClientNotRegistered
    {
        // client id: subject code of the appid in the high 32 bits, uid in the low 32 bits
	long aid = SubjectUtil.computeSCode(appid, 0, appid.length());
	// For example, an appid code of 5 and a uid of 7 give the id 0x0000000500000007.
	long id = (aid << 32) | uid;
	return AgentRegistrar.getAgentRegistrar().getClient(id);
    }

    static void sendReply(Envelope req, int response)
    {
        try {
            Message rep = new Message();

            rep.write(response);
            AgentRegistrar.getAgentRegistrar().getAdminSession().reply(rep, req, false);
        } catch (IOException e) {
	    // A failed reply during broker shutdown is dropped silently; otherwise it is logged, and
	    // the handler still returns normally.
	    if (!Broker.isInShutdown()) {
		BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR271") + e.getMessage(), e, 2);
	    }
        }
    }
}
