package progress.message.interbroker;

import java.io.IOException;

import progress.message.broker.AgentAdminSession;
import progress.message.broker.AgentRegistrar;
import progress.message.client.EGeneralException;
import progress.message.util.EAssertFailure;
import progress.message.util.WrappedDataOutputStream;
import progress.message.zclient.Connection;
import progress.message.zclient.ISubject;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Publication;
import progress.message.zclient.Solicitation;

/**
 * The session the interbroker layer uses on the broker's admin connection. Besides what the
 * admin session does, it sends messages directed at one neighbour (by its client id): subject
 * lists and single subscriptions held on behalf of this broker ($ISYS.IB.subscriptionListXfer),
 * durable subscription updates and acknowledgement exchanges.
 */
public class InterbrokerSession extends AgentAdminSession
{
    /** Kind of entries of a subscription list message: subjects to drop (Interbroker.SUBJECT_SUBSCRIPTION: to hold). */
    static final short SUBJECT_UNSUBSCRIPTION = 2;

    /**
     * Read once, when the class loads, from a fresh Label. Every directed publish of this session
     * uses it.
     */
    private static final byte DEFAULT_PRIORITY = new Label().getPriority();

    public InterbrokerSession(Connection conn) throws EGeneralException
    {
        super(conn);
    }

    /** Publishes msg to the one neighbour (or client) with the given id. */
    public Publication publish(long clientId, Message msg, int timeout, boolean ret)
        throws EGeneralException
    {
        return directedPublish(clientId, msg, DEFAULT_PRIORITY, timeout, ret);
    }

    /** Publishes msg to the one neighbour (or client) with the given id, without waiting. */
    public Publication publish(long clientId, Message msg) throws EGeneralException
    {
        // Timeout 0 and no return receipt: the call does not wait.
        return publish(clientId, msg, 0, false);
    }

    /** Sends the request msg to the one client; its replies go to the handler. */
    public Solicitation solicit(long clientId, Message msg, MessageHandler mh, int timeout)
        throws EGeneralException
    {
        return directedSolicit(clientId, msg, mh, timeout);
    }

    /** Asks the neighbour to hold a subscription to subject, with label, on behalf of this broker. */
    public void proxySubscribe(long neighborId, ISubject subject, Label label) throws EGeneralException
    {
        // Layout: sender id (long), entry kind (short), subject, then the label. Only a
        // subscription carries a label.
        Message m = newSubscriptionMessage(Interbroker.SUBJECT_SUBSCRIPTION);
        try {
            subject.writeToStream(new WrappedDataOutputStream(m));
            label.serialize(m);
        } catch (IOException e) {
            // writing to a message held in memory
            throw new EAssertFailure(e.toString(), e);
        }
        publish(neighborId, m);
    }

    /** Asks the neighbour to drop the subscription to subject it holds on behalf of this broker. */
    public void proxyUnsubscribe(long neighborId, ISubject subject) throws EGeneralException
    {
        // An unsubscription carries only the subject after the header.
        Message m = newSubscriptionMessage(SUBJECT_UNSUBSCRIPTION);
        try {
            subject.writeToStream(new WrappedDataOutputStream(m));
        } catch (IOException e) {
            // writing to a message held in memory
            throw new EAssertFailure(e.toString(), e);
        }
        publish(neighborId, m);
    }

    /** Sends a durable subscription update to the neighbour. */
    public void notifyCWADSUpdate(long neighborId, CWADSEvent ce) throws EGeneralException
    {
        Message m = ce.getMessage();
        // An event without a message sends nothing, and no error is raised.
        if (m != null)
            publish(neighborId, m);
    }

    private static Message newSubscriptionMessage(short type)
    {
        Message m = new Message(InterbrokerConfig.addPrefix("subscriptionListXfer"));
        // The sender's id comes first, so the neighbour knows which broker it holds the
        // subscription for.
        m.writeLong(AgentRegistrar.getAgentRegistrar().getId());
        m.writeShort(type);
        return m;
    }
}
