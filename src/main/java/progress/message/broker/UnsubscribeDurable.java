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

/**
 * Serves a client's $ISYS.admin.uid.appid.unsubscribeDurable request (JMS Session.unsubscribe):
 * the body is the subscription name and the JMS client id; the durable client of the user with that
 * name is found as CheckUnsubscribeDurable finds it, and its durable subscription is removed unless
 * it is connected. The reply is an int: 0 when removed, 129 when connected, 157 when there is no
 * such durable subscription, the error id otherwise.
 */
final class UnsubscribeDurable implements IMessageHandler
{
    private final AgentRegistrar m_reg;

    UnsubscribeDurable(AgentRegistrar reg)
    {
        m_reg = reg;
    }

    public void handleMessage(Session s, Envelope env)
    {
        try
        {
            Message req = env.getMessage();
            // Only the low 32 bits of the uid are kept, read as unsigned. A uid of -1 (0xFFFFFFFF)
            // becomes 4294967295.
            long uid = AddrUtil.getUidFromAdmin(req.getSubject()) & 0x00000000FFFFFFFFl;
            // The body is read in this fixed order: the subscription name first, then the JMS
            // client id.
            String name = req.readUTF();
            String clientId = req.readUTF();

            IClientContext cc = CheckUnsubscribeDurable.findDurableClient(uid, clientId, name);
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            // A client with no durable subscription has nothing to remove. The
            // EClientNotRegistered thrown here is answered with 157, like a missing subscription.
            if (bs == null)
                throw new EClientNotRegistered(cc.getId());
            // a connected durable subscriber keeps its subscription (EUserAlreadyConnected)
            m_reg.unsubscribe(new UnsubscribeEvt(null, cc.getId(), bs.getSubject()), true);

            CheckUnsubscribeDurable.sendReply(env, 0);
        }
        catch (EClientNotRegistered ecnr)
        {
            CheckUnsubscribeDurable.sendReply(env, 157);
        }
        catch (EInvalidApplicationId e)
        {
            CheckUnsubscribeDurable.sendReply(env, e.getErrorId());
        }
        catch (EUserAlreadyConnected euac)
        {
            CheckUnsubscribeDurable.sendReply(env, euac.getErrorId());
        }
        catch (EInvalidAdminAddress eiaa)
        {
            CheckUnsubscribeDurable.sendReply(env, eiaa.getErrorId());
        }
        catch (EGeneralException e)
        {
            CheckUnsubscribeDurable.sendReply(env, e.getErrorId());
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
        catch (InterruptedException e)
        {
            // The interrupt status is restored so the thread still sees it. The client is still
            // answered, with -40.
            Thread.currentThread().interrupt();
            CheckUnsubscribeDurable.sendReply(env, -40);
        }
        catch (IOException e)
        {
            CheckUnsubscribeDurable.sendReply(env, -40);
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }
}
