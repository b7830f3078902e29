package progress.message.broker;

import progress.message.client.EConnectFailure;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;

/**
 * What the broker core calls of the interbroker layer: client connects, configuration connections
 * and events of peer brokers.
 */
public interface IInterbrokerHook
{
    public void clientConnect(long id, AgentConnection conn) throws EConnectFailure;
    public boolean configConnectionOk(int uid);
    public void convertEvent( AgentConnection old_con, IMgram m ) throws EUnexpectedMgram;
    public void disconnect(long id);
    public INeighbor [] getActiveNeighbors();
    public String [] getCollectiveNames();
    public Connection getConfigConnection();
    public SecurityBean getSecurityBean();
    public boolean isDiscardMessage(long to_id, long from_id, int rte);
    public boolean isNeighbor(long id);
    public void labelUpdateEvent(IBrokerSubscription bs, Label newLabel);
    /**
     * Unlike the two send methods below, this declares no exception.
     */
    public void notifyCWADSEvent(int eventType, IClientContext cc, BrokerSubscription bs);
    /**
     * Sends to peer brokers and can fail with EGeneralCWADSException. The next method sends to all
     * but excludeBrokerId.
     */
    public void sendCWADSEvent(int eventType, IClientContext cc, long brokerCCId) throws EGeneralCWADSException;
    public void sendCWADSEventExcluding(int eventType, IClientContext cc, long excludeBrokerId) throws EGeneralCWADSException;
    /**
     * This is for subject messages sent to a neighbor. The next method is for queue messages sent
     * to a broker.
     */
    public void sendingGuarAck(long ackTracking, long neighborID, long msgTracking);
    public void sendingGuarQAck(long ackTracking, long brokerId, long msgTracking);
    public void setMsgInDoubt(long receiverID, long tracking);
    /**
     * Both start methods can fail broker startup with EStartupFailure.
     */
    public void start() throws EStartupFailure;
    public void startConfigEventDelivery() throws EStartupFailure;
    public void stopInterbroker();
    public void subscribeEvent(BrokerSubscription bs);
    public void unsubscribeEvent(BrokerSubscription bs);
    /**
     * Subject messages carry an AgentGuarMsgTracker, queue messages an AgentQueueMsgTracker.
     */
    public void xOnceMsgReceived(long senderID, long tracking, AgentGuarMsgTracker tracker);
    public void xOnceQMsgReceived(long senderID, long tracking, AgentQueueMsgTracker tracker);
}
