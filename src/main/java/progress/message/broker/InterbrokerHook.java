/*
 * Static facade through which the broker reaches the interbroker module. Most methods forward
 * directly to the single hook held in s_rep. initialize builds that hook reflectively from the
 * interbroker class and stores it; setHook can instead install one directly. One of these must run
 * before any forwarding method, because each of those calls a method on s_rep.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import progress.message.client.EConnectFailure;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.security.SecurityBean;
import progress.message.zclient.Connection;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.Label;

// Static facade that delegates to the installed interbroker hook.
// The hook implementation is created reflectively by initialize().
public final class InterbrokerHook
{

    /**
     * Lets callers check for a hook first. The forwarding methods below would throw
     * NullPointerException if none is installed.
     */
    public static boolean isSet()
    {
	return (s_rep != null);
    }

    public static void subscribeEvent(BrokerSubscription bs)
    {
	s_rep.subscribeEvent(bs);
    }

    public static void unsubscribeEvent(BrokerSubscription bs)
    {
	s_rep.unsubscribeEvent(bs);
    }

    public static void labelUpdateEvent(IBrokerSubscription bs,
					Label newLabel)
    {
        s_rep.labelUpdateEvent(bs, newLabel);
    }

    public static void notifyCWADSEvent(int eventType,
                                        IClientContext cc,
                                        BrokerSubscription bs)
    {
        s_rep.notifyCWADSEvent(eventType, cc, bs);
    }

    public static void sendCWADSEvent(int eventType,
                                      IClientContext cc,
                                      long brokerId)
        throws EGeneralCWADSException
    {
        s_rep.sendCWADSEvent(eventType, cc, brokerId);
    }

    public static void sendCWADSEventExcluding(int eventType,
                                               IClientContext cc,
                                               long excludingBrokerId)
        throws EGeneralCWADSException
    {
        s_rep.sendCWADSEventExcluding(eventType, cc, excludingBrokerId);
    }

    public static boolean isDiscardMessage(long to_id,
					   long from_id,
					   int rte)
    {
	return s_rep.isDiscardMessage(to_id, from_id, rte);
    }

    public static void xOnceMsgReceived(long senderID,
                                       long tracking,
                                       AgentGuarMsgTracker tracker)
    {
        s_rep.xOnceMsgReceived(senderID, tracking, tracker);
    }

    public static void sendingGuarAck(long ackTracking,
                                      long neighborID,
                                      long msgTracking)
    {
        s_rep.sendingGuarAck(ackTracking, neighborID, msgTracking);
    }

    public static void sendingGuarQAck(long ackTracking,
                                      long brokerId,
                                      long msgTracking)
    {
        s_rep.sendingGuarQAck(ackTracking, brokerId, msgTracking);
    }

    public static void xOnceQMsgReceived(long senderID,
                                       long tracking,
                                       AgentQueueMsgTracker tracker)
    {
        s_rep.xOnceQMsgReceived(senderID, tracking, tracker);
    }

    public static void setMsgInDoubt(long receiverID,
                                     long tracking)
    {
        s_rep.setMsgInDoubt(receiverID, tracking);
    }

    public static LogEvent constructIBLogEvent(short type)
	throws EUnknownLogEventType
    {
	// Unlike the other methods, this one calls the interbroker class directly and does not need an
	// installed hook.
	return Interbroker.constructIBLogEvent(type);
    }

    public static void convertEvent(AgentConnection c, IMgram m)
	throws EUnexpectedMgram
    {
	s_rep.convertEvent(c, m);
    }

    public static void clientConnect(long id, AgentConnection conn) throws EConnectFailure {
        s_rep.clientConnect(id, conn);
    }

    public static void disconnect(long id)
    {
        s_rep.disconnect(id);
    }

    public static boolean isNeighbor(long id) {
        return s_rep.isNeighbor(id);
    }

    public static INeighbor[] getActiveNeighbors() {
        return s_rep.getActiveNeighbors();
    }

    /**
     * Get the collective names from the hook.
     */
    public static String[] getCollectiveNames() {
        return s_rep.getCollectiveNames();
    }

    public static Connection getConfigConnection()
    {
	return s_rep.getConfigConnection();
    }

    public static SecurityBean getSecurityBean()
    {
	return s_rep.getSecurityBean();
    }

    public static void startConfigEventDelivery()
	throws EStartupFailure
    {
	s_rep.startConfigEventDelivery();
    }

    public static boolean configConnectionOk(int uid)
    {
	return s_rep.configConnectionOk(uid);
    }


    /**
     * Loads the interbroker class by name and invokes its static initialize method, passing the
     * registrar. Reflection keeps this class from needing that module at compile time.
     */
    static IInterbrokerHook initialize(AgentRegistrar reg)
	throws EStartupFailure
    {
	try {
	    // Invoke the factory method in the interbroker module
	    Class [] regclass = new Class[1];
	    // getDeclaredMethod matches parameter types exactly, so the target method must be declared
	    // with the registrar's runtime class.
	    regclass[0] = reg.getClass();
	    Method initMethod =
		Class.forName( "progress.message.interbroker.Interbroker" ).getDeclaredMethod("initialize", regclass );
		Object [] regobj = new Object[1];
	    regobj[0] = reg;
	    // The hook is stored before it is returned, so the static facade works as soon as this
	    // returns.
	    s_rep = (IInterbrokerHook)initMethod.invoke(null, regobj);
	    return s_rep;
	}
	catch (Exception e) {
	    Throwable t = e;
	    if (e instanceof InvocationTargetException) {
		// A failure inside the invoked method arrives wrapped, so it is unwrapped to check the
		// real cause.
		t = ((InvocationTargetException)e).getTargetException();
	    }
	    if (t instanceof EStartupFailure) {
		// A startup failure raised by the module passes through unchanged.
		throw (EStartupFailure)t;
	    }
	    else {
		// Any other problem, such as a missing class or method or a result that is not a hook, is
		// logged and rethrown as a startup failure whose message includes the cause.
		BrokerComponent.getComponentContext().logMessage(t, 1);
		throw new EStartupFailure(prAccessor.getString("STR198") + t);
	    }
	}
    }

    static void start()
	throws EStartupFailure
    {
	// Requires an installed hook, so initialize or setHook must have run first.
	s_rep.start();
    }

    public static void setHook(IInterbrokerHook rep)
    {
	s_rep = rep;
    }

    private InterbrokerHook() {}

    private static IInterbrokerHook s_rep = null;

}
