/*
 * Builds and sends broker management notifications through one shared component context, and
 * publishes the list of notification descriptors that management clients can expect to receive.
 * The static initializer fills that descriptor list when the class loads, and init must then store
 * the context before any send method runs. Each send method asks the context to create a
 * notification in category 2 with a subcategory and a type constant, sets a log type and a fixed
 * set of named attributes, and hands the note back to the same context to send. The client
 * connect, reconnect, disconnect, reject and drop sends first pass the connect ID through
 * filterConnectionConnectID and return silently when it yields null. The subscribe, unsubscribe,
 * subscriber pause and resume, and receive sends build their shared attributes through
 * createBrokerNotification, and the other sends set Broker from Config or from an argument,
 * depending on the method.
 */
package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.management.MBeanNotificationInfo;

import progress.message.broker.Config;
import progress.message.broker.IClientContext;
import progress.message.broker.fc.FCEvent;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;

/**
 * Declared final, and every field and method is static, so callers use it through the class
 * without creating an instance.
 */
public final class BrokerManagementNotificationsHelper 
{
	/**
	 * Set once by init and read by every send method without synchronization. Any send before init
	 * fails with a NullPointerException.
	 */
	private static IComponentContext m_mfContext;
    /**
     * Read once when the class loads, so changing the system property afterwards has no effect.
     * False unless the property is set to "true".
     */
    private static final boolean NOTIFY_SYSTEM_CONNECTIONS =
            Boolean.getBoolean("com.bradetec.mq.showSystemConns");	
	/**
	 * Subcategory strings passed as the second argument to createNotification. The static table
	 * repeats several of them as literals, so changing a value here also requires changing the
	 * matching literal entries there.
	 */
	public static final String 	CONNECTION_SUBCATEGORY		= "connection";
	public static final String 	SESSION_SUBCATEGORY			= "session";
	public static final String 	QUEUE_SUBCATEGORY			= "queue";
	public static final String 	FLOWCONTROL_SUBCATEGORY		= "flowcontrol";
	public static final String 	STATE_SUBCATEGORY			= "state";
	public static final String 	REMOTE_SUBSCRIPTION_SUBCATEGORY	= "globalSubscriptions";
	public static final String 	MESSAGE_SUBCATEGORY			= "message";
	public static final String 	REPLICATION_SUBCATEGORY		= "replication";

    /**
     * Session-level types, all sent through createBrokerNotification with the session subcategory.
     * Each one therefore carries Broker, Routing, User, ClientID and ConnectID, with the last
     * three defaulted to empty strings.
     */
    public static final String SUBSCRIBE_NOTIFICATION_TYPE 	= "Subscribe";
    public static final String UNSUBSCRIBE_NOTIFICATION_TYPE = "Unsubscribe";
    public static final String SUBSCRIBER_PAUSE_NOTIFICATION_TYPE = "SubscriberPause";
    public static final String SUBSCRIBER_RESUME_NOTIFICATION_TYPE = "SubscriberResume";
    public static final String START_RECEIVE_NOTIFICATION_TYPE = "StartReceive";
    public static final String END_RECEIVE_NOTIFICATION_TYPE = "EndReceive";

    /**
     * Types sent with their own createNotification calls rather than through
     * createBrokerNotification. The acknowledgement pause and the four trim types use the session
     * subcategory, and the two acceptor types use the state subcategory.
     */
    public static final String ACKNOWLEDGEMENT_PAUSE_TYPE = "AcknowledgementPause";
    public static final String ACCEPTOR_STATUS_TYPE = "AcceptorStatus";
    public static final String PRIMARY_ACCEPTOR_STATUS_TYPE = "PrimaryAcceptorStatus";
    public static final String SUBSCRIPTION_TRIM_OP_INITIATED_TYPE = "SubscriptionTrimInvocationInitiated";
    public static final String SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE = "SubscriptionTrimInvocationCancelled";
    public static final String SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE = "SubscriptionTrimInvocationCompleted";
	public static final String SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE = "SubscriptionMessagesTrimmedFromDB";
	
	/**
	 * Connection event types, all sent under the connection subcategory. Every one except Redirect
	 * first runs its connect ID through filterConnectionConnectID, so some connections never
	 * produce these events.
	 */
	public static final String CONNECT_TYPE		= "Connect";
	public static final String RECONNECT_TYPE		= "Reconnect";
	public static final String DISCONNECT_TYPE	= "Disconnect";
	public static final String REJECT_TYPE		= "Reject";
	public static final String DROP_TYPE		= "Drop";
	public static final String REDIRECT_TYPE	= "Redirect";

	
	/**
	 * Publisher and sender flow control types. The pause sends carry details of what blocks the
	 * client, namely subscription lists for publishers and queue names for senders, while the
	 * resume sends carry only the client identity.
	 */
	public static final String PUBPAUSE_TYPE = "PubPause";
	public static final String PUBRESUME_TYPE = "PubResume";
	public static final String SENDPAUSE_TYPE = "SendPause";
	public static final String SENDRESUME_TYPE = "SendResume";
	
	/**
	 * Reliable-message reorder buffer types. Both are sent with the same attribute set, and only
	 * the type string differs between them.
	 */
	public static final String RMBUFFERFULL_TYPE = "RMReorderBufferFull";
	public static final String RMBUFFERAVAILABLE_TYPE = "RMReorderBufferAvailable";
	
	/**
	 * Cluster connection flow control types. Their send methods copy most attributes straight from
	 * an FCEvent supplied by the caller.
	 */
	public static final String CLUSTER_CONNECTION_PAUSE_TYPE	= "ClusterConnectionPause";
	public static final String CLUSTER_CONNECTION_RESUME_TYPE	= "ClusterConnectionResume";
	
	/**
	 * Routing connection flow control types. The receiver-side pause carries the full blocking
	 * subscription lists, while the sender-side pause carries only priority and destinations.
	 */
	public static final String ROUTING_CONNECTION_PAUSE_TYPE			= "RoutingConnectionPause";
	public static final String ROUTING_CONNECTION_RESUME_TYPE	= "RoutingConnectionResume";
	public static final String ROUTING_CONNECTION_SENDER_PAUSE_TYPE			= "RoutingConnectionSenderPause";
	public static final String ROUTING_CONNECTION_SENDER_RESUME_TYPE	= "RoutingConnectionSenderResume";

	/**
	 * One boolean in sendFlowToDiskNotification picks between the two flow-to-disk types. The two
	 * capacity types choose their level and log type from a 100 percent threshold.
	 */
	public static final String FTDSTART_TYPE	= "StartFlowToDisk";
	public static final String FTDEND_TYPE 		= "EndFlowToDisk";
	public static final String DMQCAPACITY_TYPE = "DmqCapacity";
	public static final String LOGCAPACITY_TYPE = "LogCapacity";

	/**
	 * Remote subscription types under the globalSubscriptions subcategory. Expiry and failure are
	 * created with 2 as the last createNotification argument, and deletion is created with 3.
	 */
	public static final String SUBSCRIBEFAILURE_TYPE 			= "SubscribeFailure";
	public static final String SUBSCRIPTIONDELETED_TYPE 		= "SubscriptionDeleted";
	public static final String SUBSCRIPTIONEXPIRED_TYPE 		= "SubscriptionExpired";

	/**
	 * Sent only by sendMessageUndeliveredNotification, under the message subcategory.
	 */
	public static final String UNDELIVERED_TYPE					= "Undelivered";

	/**
	 * Replication types are split across two subcategories. Connect, disconnect and retry go under
	 * connection, while state change, channel switch and activate go under state, matching how the
	 * static table lists them.
	 */
	public static final String REPLICATION_CONNECT_TYPE			= "ReplicationConnect";
	public static final String REPLICATION_DISCONNECT_TYPE		= "ReplicationDisconnect";
	public static final String REPLICATION_RETRY_TYPE			= "ReplicationRetry";
	public static final String REPLICATION_STATE_CHANGE_TYPE	= "ReplicationStateChange";
	public static final String REPLICATION_CHANNEL_SWITCH_TYPE 	= "ReplicationChannelSwitch";
	public static final String REPLICATION_ACTIVATE_TYPE 		= "ReplicationActivate";	

	/**
	 * Used by sendDbCompactNotification, the only send here whose last createNotification argument
	 * comes from the caller instead of being fixed.
	 */
	public static final String DBCOMPACT_TYPE	= "DbCompact";	

	/**
	 * Filled once in the static initializer and returned directly by getNotificationInfos. Callers
	 * receive the live list, not a copy, so changing it changes what every later caller sees.
	 */
	private static final ArrayList NOTIFICATION_INFOS = new ArrayList();

	static {
		// Each entry pairs category text index 2 with a subcategory and a type. Every send method
		// passes category 2 to createNotification. The subcategory and type strings here must stay
		// equal to the constants the send methods use, or the notification is not among the
		// advertised ones. Literals and constants are mixed below, so renaming a constant does not
		// update the literal entries.
		String notifTypes[] = null;
		// MBeanNotificationInfo treats each element of the array as one notification type string.
		// Every entry here therefore advertises three strings, category, subcategory and type, and
		// names the same notification class string. These first six entries use literals that
		// equal CONNECTION_SUBCATEGORY and the connection type constants.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Connect" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Connection connect."));
		
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Disconnect" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Connection disconnect."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Reject" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Connection attempt rejected."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Drop" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Connection dropped/aborted."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Redirect" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Connection redirected to another broker."));
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "Reconnect" };
        NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
                notifTypes,
                "com.bradetec.mf.jmx.client.MFNotification",
                "Connection reconnect."));
        // Flowcontrol entries for publisher, sender, reorder buffer and flow-to-disk
        // notifications. Each literal type equals the constant that the matching
        // FLOWCONTROL_SUBCATEGORY send passes.
        notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "PubPause" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Publisher paused due to flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "PubResume" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Publisher resumed after flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "SendPause" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Sender paused due to flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "SendResume" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Sender resumed after flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "RMReorderBufferFull" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Reliable Message Re-order Buffer Full."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "RMReorderBufferAvailable" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Reliable Message Re-order Buffer Available."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "StartFlowToDisk" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Subscriber has started flowing messages to disk."));		
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", "EndFlowToDisk" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Subscriber has stopped flowing messages to disk."));
		// Capacity warnings under state. Their send methods vary the level and log type with the
		// percentage, but a single advertised entry covers every level.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", "DmqCapacity" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Dead Message Queue capacity warning."));		

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", "LogCapacity" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Recovery log capacity warning."));		
	
		// These three entries use the literal globalSubscriptions, which must stay equal to
		// REMOTE_SUBSCRIPTION_SUBCATEGORY used by the remote subscription sends.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "globalSubscriptions", "SubscribeFailure" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Subscription undelivered to requested remote node.")); 	

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "globalSubscriptions", "SubscriptionDeleted" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Remote subscription manually deleted."));		
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "globalSubscriptions", "SubscriptionExpired" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Remote subscription has expired."));	

		// The single message entry, which matches MESSAGE_SUBCATEGORY and UNDELIVERED_TYPE in
		// sendMessageUndeliveredNotification.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "message", "Undelivered" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Message undelivered to requested destination."));

		// Replication entries follow the split used by their send methods: connect, disconnect and
		// retry under connection, and the three that follow under state.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "ReplicationConnect" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication connection connect."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "ReplicationDisconnect" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication connection disconnect."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "connection", "ReplicationRetry" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication connection retry."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", "ReplicationStateChange" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication state change."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", "ReplicationChannelSwitch" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication channel switch."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", "ReplicationActivate" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Replication connection activation."));
		
		// Session entries for subscribe, unsubscribe and subscriber pause and resume. Each is sent
		// through createBrokerNotification with SESSION_SUBCATEGORY.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", "Subscribe" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Client subscription."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", "Unsubscribe" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Client unsubscribe."));
		
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", "SubscriberPause" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Durable subscription pause."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", "SubscriberResume" };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Durable subscription resumption."));
		
		// From this entry on, the type element is taken from the constant itself, so changing the
		// constant's value also changes the advertised entry. The subcategory is still a literal.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", START_RECEIVE_NOTIFICATION_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Open queue receiver."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", END_RECEIVE_NOTIFICATION_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Close queue receiver."));
		
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "session", ACKNOWLEDGEMENT_PAUSE_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Durable subscriber paused acknowledging messages (while acknowledgement monitoring is enabled)."));

		// Both acceptor types are advertised separately because sendAcceptorFailureNotification
		// picks one of them at send time from its primary flag.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", ACCEPTOR_STATUS_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"An acceptor failed to successufly be started"));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", PRIMARY_ACCEPTOR_STATUS_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"The primary acceptor failed to successufly be started"));

		// The compaction entry sits under state, matching the STATE_SUBCATEGORY passed by
		// sendDbCompactNotification.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "state", DBCOMPACT_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"A change has occured in the database compaction state."));

		// The four trim entries sit under session, matching SESSION_SUBCATEGORY in the four trim
		// send methods.
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], 
			"session", SUBSCRIPTION_TRIM_OP_INITIATED_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes,
			"com.bradetec.mf.jmx.client.MFNotification",
			"Durable Subscription Trim Operation invoked."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], 
			"session", SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes,
			"com.bradetec.mf.jmx.client.MFNotification",
			"Durable Subscription Trim Operation cancelled."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], 
			"session", SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes,
			"com.bradetec.mf.jmx.client.MFNotification",
			"Durable Subscription Trim Operation returned."));

		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], 
			"session", SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
			notifTypes,
			"com.bradetec.mf.jmx.client.MFNotification",
			"Durable Subscription Trim Operation completed message deletions from DB."));

		

		// Cluster and routing flow control notifications
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", CLUSTER_CONNECTION_PAUSE_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Cluster connection paused due to flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", CLUSTER_CONNECTION_RESUME_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Cluster connection resumed after flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", ROUTING_CONNECTION_PAUSE_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Routing connection paused due to flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", ROUTING_CONNECTION_RESUME_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"Routing connection resumed after flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", ROUTING_CONNECTION_SENDER_PAUSE_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"(Sender side notification) Routing connection paused due to flow control."));
		notifTypes = new String[] { INotification.CATEGORY_TEXT[2], "flowcontrol", ROUTING_CONNECTION_SENDER_RESUME_TYPE };
		NOTIFICATION_INFOS.add(new MBeanNotificationInfo(
				notifTypes,
				"com.bradetec.mf.jmx.client.MFNotification",
				"(Sender side notification) Routing connection resumed after flow control."));
	}

	/**
	 * Package-private accessor for the advertised notification metadata. The returned list is
	 * mutable and shared.
	 */
	static ArrayList getNotificationInfos() 
	{
		return NOTIFICATION_INFOS;
	}

	/**
	 * Must be called exactly once before any notification is sent. A second call throws
	 * IllegalStateException even if it passes the same context. Passing null leaves the field
	 * unset, so a later call is then accepted.
	 */
	static synchronized void init(IComponentContext mfContext)
	{
		// The check runs under the class lock that synchronized takes, so two concurrent init
		// calls cannot both see a null field and both store a context.
		if (m_mfContext != null) 
		{
			// this is a programming error
			throw new IllegalStateException("Context already set");
		}
		m_mfContext = mfContext;
	}

    /**
     * Sends a Connect notification for a client connection. System, session and subscription
     * connect IDs are filtered out, and a trailing connection marker is stripped before the ID is
     * stored as ConnectID.
     */
    public static void sendConnectionConnectNotification(String broker, String user, String connectID, String ipAddr)
    {
        // Reassigning the parameter makes the trimmed ID, not the raw one, reach the ConnectID
        // attribute. For example, "abc$CONNECTION$" is sent as "abc".
        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) return;

        // Category 2 matches CATEGORY_TEXT[2] in the static table. The final argument and the log
        // type differ per notification; connect uses 3 and 3.
        INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, CONNECT_TYPE, 3);
        note.setLogType((short) 3);
        note.setAttribute("Broker", broker);
        // Broker comes from the caller, but Routing is always read from Config at send time.
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        note.setAttribute("User", user);
        note.setAttribute("ConnectID", connectID);
        note.setAttribute("ClientIPAddress", ipAddr);
        m_mfContext.sendNotification(note);
    }

    /**
     * Identical to the connect notification apart from the type. The attribute keys and the 3 and
     * 3 arguments match, so one parser handles both.
     */
    public static void sendConnectionReconnectNotification(String broker, String user, String connectID, String ipAddr) 
    {
        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) return;

        INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, RECONNECT_TYPE, 3);
        note.setLogType((short) 3);
        note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        note.setAttribute("User", user);
        note.setAttribute("ConnectID", connectID);
        note.setAttribute("ClientIPAddress", ipAddr);
        m_mfContext.sendNotification(note);
    }

	/**
	 * Broker is taken from Config rather than from an argument. The ports and the weight are boxed
	 * as Integer, so consumers receive numbers, not strings.
	 */
	public static void sendReplicateConnectionConnectNotification(String connectionName, String primaryAddr, int primaryPort, String backupAddr, int backupPort, int weight)
	{
        // A null connection name suppresses the notification entirely. The other arguments are not
        // checked.
        if (connectionName == null) return;

		INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, REPLICATION_CONNECT_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ConnectionName", connectionName);
		note.setAttribute("PrimaryAddr", primaryAddr);
		note.setAttribute("PrimaryPort", new Integer(primaryPort));
		note.setAttribute("BackupAddr", backupAddr);
		note.setAttribute("BackupPort", new Integer(backupPort));
		note.setAttribute("Weight", new Integer(weight));
		m_mfContext.sendNotification(note);
	}

    /**
     * Follows the connect notification with the same filter and attributes, but sets log type 0
     * instead of 3.
     */
    public static void sendConnectionDisconnectNotification(String broker, String user, String connectID, String ipAddr)
    {
        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) return;

        INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, DISCONNECT_TYPE, 3);
        note.setLogType((short) 0);
        note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        note.setAttribute("User", user);
        note.setAttribute("ConnectID", connectID);
        note.setAttribute("ClientIPAddress", ipAddr);
        m_mfContext.sendNotification(note);
    }

	/**
	 * Has no null guard, so the broker argument is used exactly as given. The channel count and
	 * the retry interval are boxed as Integer attributes.
	 */
	public static void sendReplicationConnectionRetryNotification(String broker, int count, int interval)
	{
		INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, REPLICATION_RETRY_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ChannelCount", new Integer(count));
		note.setAttribute("NextRetryInterval", new Integer(interval));
		m_mfContext.sendNotification(note);
	}

	/**
	 * Reports the switch as two connection names supplied by the caller, and the broker name is
	 * read from Config.
	 */
	public static void sendReplicationConnectionChannelSwitchNotification(String newActive, String oldActive)
	{
		INotification note =  m_mfContext.createNotification((short) 2, STATE_SUBCATEGORY, REPLICATION_CHANNEL_SWITCH_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("NewActive", newActive);
		note.setAttribute("OldActive", oldActive);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The new active name is stored under ConnectionName, the same key the replication connect and
	 * disconnect notifications use.
	 */
	public static void sendReplicationConnectionActivationNotification(String newActive)
	{
		INotification note =  m_mfContext.createNotification((short) 2, STATE_SUBCATEGORY, REPLICATION_ACTIVATE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ConnectionName", newActive);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Uses the same attribute keys as sendReplicateConnectionConnectNotification, so a disconnect
	 * carries the same addresses, ports and weight as the matching connect, with only the type
	 * changed.
	 */
	public static void sendReplicateConnectionDisconnectNotification(String connectionName, String primaryAddr, int primaryPort, String backupAddr, int backupPort, int weight)
	{
        // Same null guard as the replication connect notification.
        if (connectionName == null) return;

		INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, REPLICATION_DISCONNECT_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ConnectionName", connectionName);
		note.setAttribute("PrimaryAddr", primaryAddr);
		note.setAttribute("PrimaryPort", new Integer(primaryPort));
		note.setAttribute("BackupAddr", backupAddr);
		note.setAttribute("BackupPort", new Integer(backupPort));
		note.setAttribute("Weight", new Integer(weight));
		m_mfContext.sendNotification(note);
	}

    /**
     * The old and new states are passed through as strings, and nothing here checks that they
     * differ.
     */
    public static void sendReplicationStateChangeNotification(String broker, String oldState, String newState)
	{
		INotification note =  m_mfContext.createNotification((short) 2, STATE_SUBCATEGORY, REPLICATION_STATE_CHANGE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("OldState", oldState);
		note.setAttribute("NewState", newState);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Rejected attempts go through the same connect ID filter as accepted ones, so a rejected
	 * system or session connection produces no notification at all.
	 */
	public static void sendConnectionRejectNotification(String broker, String user, String connectID, String ipAddr)
	{
        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) return;

		// Reject is the one connection notification created with 2 and log type 4, unlike connect,
		// disconnect and drop.
		INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, REJECT_TYPE, 2);
		note.setLogType((short) 4);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", user);
		note.setAttribute("ConnectID", connectID);
		note.setAttribute("ClientIPAddress", ipAddr);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The xonce flag decides whether the drop is reported as fault tolerant, and reconnectTimeout
	 * is read only when it is set.
	 */
	public static void sendConnectionDropNotification(String broker, String user, String connectID, String ipAddr, boolean xonce, long reconnectTimeout)
	{
        connectID = filterConnectionConnectID(connectID);
        if (connectID == null) return;

        INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, DROP_TYPE, 3);
        note.setLogType((short) 0);
        note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
        note.setAttribute("User", user);
        note.setAttribute("ConnectID", connectID);
        note.setAttribute("ClientIPAddress", ipAddr);

        // ReconnectTimeout appears only for fault-tolerant drops. Consumers must not expect the
        // attribute when FaultTolerant is "false". Both values are sent as strings, not as Boolean
        // or Long.
        if (xonce) 
        {
            note.setAttribute("FaultTolerant", "true");
            note.setAttribute("ReconnectTimeout", Long.toString(reconnectTimeout));
        } 
        else 
        {
            note.setAttribute("FaultTolerant", "false");
            // don't add a reconnect-timeout attribute when not fault tolerant
        }
		
        m_mfContext.sendNotification(note);
	}

	/**
	 * No filtering is done, so a redirect is sent for any connection. Broker is this broker from
	 * Config, while FromBroker and ToURL come from the caller.
	 */
	public static void sendConnectionRedirectNotification(String fromBroker, String toURL, String ipAddr)
	{
		INotification note =  m_mfContext.createNotification((short) 2, CONNECTION_SUBCATEGORY, REDIRECT_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("FromBroker", fromBroker);
		note.setAttribute("ToURL", toURL);
		note.setAttribute("ClientIPAddress", ipAddr);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The routing attribute comes from nodeName rather than Config. The attribute key is spelled
	 * "SubcriptionName"; consumers must use that exact key.
	 */
	public static void sendAcknowledgmentPauseNotification(String broker, String nodeName, String user, String connectID, String clientID, String subscriptionName)
	{
		INotification note =  m_mfContext.createNotification((short) 2, SESSION_SUBCATEGORY, ACKNOWLEDGEMENT_PAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", nodeName);
        note.setAttribute("User", user);
        // ConnectID and ClientID are passed through without filtering or null defaulting, unlike
        // the values that go through createBrokerNotification.
        note.setAttribute("ConnectID", connectID);
        note.setAttribute("ClientID", clientID);
        note.setAttribute("SubcriptionName", subscriptionName);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Describes the publisher and the subscriptions that block it. The six blocking-subscription
	 * attributes are always set; a null array yields empty arrays, never null. The elements of a
	 * non-null array are assumed non-null.
	 */
	public static void sendFlowControlPubPauseNotification(String broker, IClientContext publisher, String connectID, IClientContext[] blockingDurableSubscriptions, IClientContext[] blockingNonDurableSubscriptions)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, PUBPAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		// publisher must be non-null; its user ID and security context are read directly.
		note.setAttribute("User", publisher.getUid());
		note.setAttribute("ConnectID", connectID);
		// When the publisher has no security context, getConnectionMemberLabel returns "n/a" for
		// Session.
		note.setAttribute("Session", getConnectionMemberLabel(publisher));

		// prepare subscription arrays

		String[] users = new String[0];
		// These start empty so that a null durable array still sends zero-length arrays rather
		// than null.
		String[] ids   = new String[0];
		String[] subs  = new String[0];

		if (blockingDurableSubscriptions != null)
		{
			// The three arrays are sized to the input, so index i in each of them describes the
			// same durable subscription.
			users = new String[blockingDurableSubscriptions.length];
			ids   = new String[blockingDurableSubscriptions.length];
			subs  = new String[blockingDurableSubscriptions.length];

			for (int i = 0; i < blockingDurableSubscriptions.length; ++i)
			{
				users[i] = blockingDurableSubscriptions[i].getUid();
				// For durable subscriptions the client ID and subscription name are both derived
				// from the same app ID.
				ids[i]   = SessionConfig.getDurableJMSClientIDFromAppid(blockingDurableSubscriptions[i].getAppid());
				subs[i]  = SessionConfig.getDurableSubNameFromAppid(blockingDurableSubscriptions[i].getAppid());
			}
		}

		note.setAttribute("BlockingDurableUsers", users);
		note.setAttribute("BlockingDurableClientIDs", ids);
		note.setAttribute("BlockingDurableSubscriptionNames", subs);

		// Reset so that a null non-durable array does not resend the durable values.
		users = new String[0];
		ids = new String[0];
		subs = new String[0];

		if (blockingNonDurableSubscriptions != null)
		{
			users = new String[blockingNonDurableSubscriptions.length];
			ids   = new String[blockingNonDurableSubscriptions.length];
			subs  = new String[blockingNonDurableSubscriptions.length];
			
			for (int i = 0; i < blockingNonDurableSubscriptions.length; ++i)
			{
				users[i] = blockingNonDurableSubscriptions[i].getUid();

				// Defaults to the raw app ID. Interbroker subscribers keep it unchanged, and
				// client subscribers keep it if the parse throws.
				String connid = blockingNonDurableSubscriptions[i].getAppid();

				try
				{
					// Only client subscribers have their app ID converted into a connect ID.
					// Interbroker subscribers skip the parse completely.
					if (blockingNonDurableSubscriptions[i].isInterbroker() == false)
					{
						connid = SessionConfig.getConnectIDFromSubscriberAppid(connid);
					}
				}
				catch (IllegalArgumentException iae)
				{
					// keep going, connid is ok
				}

				ids[i]   = connid;

				// Builds a comma-separated topic list, for example "a,b". System subjects are left
				// out unless they are temporary. A subscriber with only such subjects gets an
				// empty string.
				Enumeration subscribedSubjects = blockingNonDurableSubscriptions[i].getSubscriptions().keys();
				StringBuffer buf = new StringBuffer();
				boolean firstSubject = true;
				while (subscribedSubjects.hasMoreElements())
				{
					ISubject subject = (ISubject) subscribedSubjects.nextElement();

					if (SessionConfig.isSystemSubject(subject) && !subject.isTemporary())
					{
						continue;
					}

					// Places the comma before every subject except the first, so the list has no
					// leading or trailing comma.
					if (firstSubject) firstSubject = false;
					else buf.append(',');

					buf.append(subject.getSubjectString());
				}
				
				// Each subscriber contributes one joined topic string, so the users, IDs and
				// topics arrays all keep the length of the input array.
				subs[i]  = buf.toString();
			}
		}
		// Always set, even when the lists are empty, in the same way as the three durable
		// attributes above.
		note.setAttribute("BlockingNonDurableUsers", users);
		note.setAttribute("BlockingNonDurableConnectIDs", ids);
		note.setAttribute("BlockingNonDurableTopics", subs);

		m_mfContext.sendNotification(note);
	}

	/**
	 * Carries only the publisher identity and does not repeat anything about what blocked it.
	 */
	public static void sendFlowControlPubResumeNotification(String broker, IClientContext publisher, String connectID)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, PUBRESUME_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", publisher.getUid());
		note.setAttribute("ConnectID", connectID);
		note.setAttribute("Session", getConnectionMemberLabel(publisher));
		m_mfContext.sendNotification(note);
	}

	/**
	 * blockingQueues is stored exactly as given, so a null array is not replaced with an empty one
	 * the way the publisher pause lists are.
	 */
	public static void sendFlowControlSendPauseNotification(String broker, IClientContext sender, String connectID, String[] blockingQueues)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, SENDPAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", sender.getUid());
		note.setAttribute("ConnectID", connectID);
		note.setAttribute("Session", getConnectionMemberLabel(sender));
		note.setAttribute("BlockingQueues", blockingQueues);
		m_mfContext.sendNotification(note);
	}

	/**
	 * User and broker come from the caller, and the reliable sequence ID is stored under
	 * ReliableSequenceID.
	 */
	public static void sendRMBufferFullNotification(String broker, String user, String RMID)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, RMBUFFERFULL_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", user);
		note.setAttribute("ReliableSequenceID", RMID);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Same attribute keys as the buffer-full notification, so a consumer can pair the two by
	 * ReliableSequenceID.
	 */
	public static void sendRMBufferAvailableNotification(String broker, String user, String RMID)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, RMBUFFERAVAILABLE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", user);
		note.setAttribute("ReliableSequenceID", RMID);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Mirrors sendFlowControlPubResumeNotification, with the sender resume type and the sender's
	 * identity.
	 */
	public static void sendFlowControlSendResumeNotification(String broker, IClientContext sender, String connectID)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, SENDRESUME_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("User", sender.getUid());
		note.setAttribute("ConnectID", connectID);
		note.setAttribute("Session", getConnectionMemberLabel(sender));
		m_mfContext.sendNotification(note);
	}

	/**
	 * FCEvent fields are copied as given, and no null defaulting is done here.
	 */
	public static void sendFlowControlIBConnectionPauseNotification(String broker, FCEvent fcdata)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, CLUSTER_CONNECTION_PAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockedPendingQueue", fcdata.blockedPendingQueue);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		// BlockingType comes from the event's getContentTypes method rather than a field, and the
		// priority is boxed as Integer.
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		note.setAttribute("BlockingPriority", new Integer(fcdata.priority));
		note.setAttribute("BlockingDurableSubscriptionNames", fcdata.blockingDurableSubscriptionNames);
		note.setAttribute("BlockingDurableUsers", fcdata.blockingDurableUsers);
		note.setAttribute("BlockingDurableClientIDs", fcdata.blockingDurableClientIds);
		// For durable subscriptions both client IDs and connect IDs are sent, while the
		// non-durable lists carry connect IDs and topics only.
		note.setAttribute("BlockingDurableConnectIDs", fcdata.blockingDurableConnectIds);
		note.setAttribute("BlockingNonDurableUsers", fcdata.blockingNondurableUsers);
		note.setAttribute("BlockingNonDurableConnectIDs", fcdata.blockingNondurableConnectIds);
		note.setAttribute("BlockingNonDurableTopics", fcdata.blockingNondurableTopics);
		note.setAttribute("BlockingDestinations", fcdata.destinations);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The resume notifications omit the blocking-subscription lists; only the priority and
	 * destination of the resume are added.
	 */
	public static void sendFlowControlIBConnectionResumeNotification(String broker, FCEvent fcdata, int resumePrio, String resumeDest)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, CLUSTER_CONNECTION_RESUME_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		// ResumePriority and ResumeDest come from the method arguments, not from fcdata.
		note.setAttribute("ResumePriority", new Integer(resumePrio));
		note.setAttribute("ResumeDest", resumeDest);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Same as the cluster pause, with the blocked and blocking routing node names added from the
	 * event.
	 */
	public static void sendFlowControlDRAConnectionPauseNotification(String broker, FCEvent fcdata)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_PAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedRoutingNode", fcdata.blockedRoutingNode);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockingRoutingNode", fcdata.blockingRoutingNode);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		note.setAttribute("BlockingPriority", new Integer(fcdata.priority));
		note.setAttribute("BlockingDurableSubscriptionNames", fcdata.blockingDurableSubscriptionNames);
		note.setAttribute("BlockingDurableUsers", fcdata.blockingDurableUsers);
		note.setAttribute("BlockingDurableClientIDs", fcdata.blockingDurableClientIds);
		note.setAttribute("BlockingDurableConnectIDs", fcdata.blockingDurableConnectIds);
		note.setAttribute("BlockingNonDurableUsers", fcdata.blockingNondurableUsers);
		note.setAttribute("BlockingNonDurableConnectIDs", fcdata.blockingNondurableConnectIds);
		note.setAttribute("BlockingNonDurableTopics", fcdata.blockingNondurableTopics);
		note.setAttribute("BlockingDestinations", fcdata.destinations);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Repeats the routing node and broker attributes of the routing pause, but like the cluster
	 * resume it leaves out the blocking lists.
	 */
	public static void sendFlowControlDRAConnectionResumeNotification(String broker, FCEvent fcdata, int resumePrio, String resumeDest)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_RESUME_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedRoutingNode", fcdata.blockedRoutingNode);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockingRoutingNode", fcdata.blockingRoutingNode);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		note.setAttribute("ResumePriority", new Integer(resumePrio));
		note.setAttribute("ResumeDest", resumeDest);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The sender-side pause keeps the routing nodes, brokers, type, priority and destinations, and
	 * omits all blocking subscription lists.
	 */
	public static void sendFlowControlDRAConnectionSenderPauseNotification(String broker, FCEvent fcdata)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_SENDER_PAUSE_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedRoutingNode", fcdata.blockedRoutingNode);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockingRoutingNode", fcdata.blockingRoutingNode);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		note.setAttribute("BlockingPriority", new Integer(fcdata.priority));
		note.setAttribute("BlockingDestinations", fcdata.destinations);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Carries the same attribute keys as the routing resume, and only the type differs.
	 */
	public static void sendFlowControlDRAConnectionSenderResumeNotification(String broker, FCEvent fcdata, int resumePrio, String resumeDest)
	{
		INotification note =  m_mfContext.createNotification((short) 2, FLOWCONTROL_SUBCATEGORY, ROUTING_CONNECTION_SENDER_RESUME_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("BlockedRoutingNode", fcdata.blockedRoutingNode);
		note.setAttribute("BlockedBroker", fcdata.blockedBroker);
		note.setAttribute("BlockingRoutingNode", fcdata.blockingRoutingNode);
		note.setAttribute("BlockingBroker", fcdata.receivingBroker);
		note.setAttribute("BlockingType", fcdata.getContentTypes());
		note.setAttribute("ResumePriority", new Integer(resumePrio));
		note.setAttribute("ResumeDest", resumeDest);
		m_mfContext.sendNotification(note);
	}

	public static void sendStateDMQCapacityNotification(String broker, short percentFull)
	{
		// Severity and log type switch at 100 percent. Below 100 the notification uses 2 and log
		// type 1; at or above 100 it uses 1 and log type 2. For example, 85 gives 2/1 and 100
		// gives 1/2.
		INotification note =  m_mfContext.createNotification((short) 2, STATE_SUBCATEGORY, DMQCAPACITY_TYPE, (percentFull < 100 ? 2 : 1));
		note.setLogType((percentFull < 100 ? (short) 1 : (short) 2));
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		// Boxed as Short, the same width the caller passes, rather than widened to Integer.
		note.setAttribute("PercentFull", new Short(percentFull));
		m_mfContext.sendNotification(note);
	}

	public static void sendStateLogCapacityNotification(String broker, short syncPercent)
	{
		// Same 100 percent threshold as the DMQ capacity notification, applied to syncPercent.
		INotification note =  m_mfContext.createNotification((short) 2, STATE_SUBCATEGORY, LOGCAPACITY_TYPE, (syncPercent < 100 ? 2 : 1));
		note.setLogType((syncPercent < 100 ? (short) 1 : (short) 2));
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("SyncPercent", new Short(syncPercent));
		m_mfContext.sendNotification(note);
	}

	/**
	 * The deleted and expired notifications carry the same two node attributes, and both take
	 * Broker and Routing from Config.
	 */
	public static void sendRemoteSubscriptionsDeletedNotification(String proxyingNode, String remoteNode)
	{
		INotification note =  m_mfContext.createNotification((short) 2, REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONDELETED_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ProxyingNode", proxyingNode);
		note.setAttribute("RemoteNode", remoteNode);
		m_mfContext.sendNotification(note);
	}

	public static void sendRemoteSubscriptionsExpiredNotification(String proxyingNode, String remoteNode)
	{
		// Differs from the deleted notification only in its type and in the last
		// createNotification argument, which is 2 instead of 3.
		INotification note =  m_mfContext.createNotification((short) 2, REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIPTIONEXPIRED_TYPE, 2);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("ProxyingNode", proxyingNode);
		note.setAttribute("RemoteNode", remoteNode);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Reason is the caller's code boxed as Integer. This send uses log type 1, whereas the deleted
	 * and expired sends use 0.
	 */
	public static void sendRemoteSubscribeFailureNotification(String sourceBroker, String sourceNode, String reportingBroker, String remoteNode, String topic, int reasonCode)
	{
		INotification note =  m_mfContext.createNotification((short) 2, REMOTE_SUBSCRIPTION_SUBCATEGORY, SUBSCRIBEFAILURE_TYPE, 2);
		note.setLogType((short) 1);
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("SourceBroker", sourceBroker);
		note.setAttribute("SourceNode", sourceNode);
		note.setAttribute("ReportingBroker", reportingBroker);
		note.setAttribute("RemoteNode", remoteNode);
		note.setAttribute("Topic", topic);
		note.setAttribute("Reason", new Integer(reasonCode));
		m_mfContext.sendNotification(note);
	}

	public static void sendMessageUndeliveredNotification(String broker, String messageID, String destination, int reason, boolean preserved, boolean preservedInQueue, String preservedDestName)
	{
		INotification note =  m_mfContext.createNotification((short) 2, MESSAGE_SUBCATEGORY, UNDELIVERED_TYPE, 3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", broker);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("MessageID", messageID);
		note.setAttribute("Destination", destination);
		note.setAttribute("Reason", new Integer(reason));
		// Preserved is boxed as Boolean, whereas the drop notification sends its FaultTolerant
		// flag as a string.
		note.setAttribute("Preserved", new Boolean(preserved));
		// UndeliveredDestination is always present. When the message was not preserved it holds a
		// single space, not the given name.
		if (preserved)
		{
			note.setAttribute("UndeliveredDestination", preservedDestName);
		}
		else
		{
			note.setAttribute("UndeliveredDestination", " ");
		}
			
		// Set whatever the value of preserved, so the flag is sent even when
		// UndeliveredDestination is the space placeholder.
		note.setAttribute("IsUndeliveredDestinationQueue", new Boolean(preservedInQueue));

		m_mfContext.sendNotification(note);
	}

    /**
     * Null optional fields become empty strings so every attribute is present. topicName is passed
     * through as given.
     */
    public static void sendBrokerSubscribeNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String topicName, String subscriptionName, String remoteNodeName, String remoteBrokerName, String remoteUserName)
    {
        // protect from null values
        if (subscriptionName == null) subscriptionName = "";
        if (remoteNodeName == null) remoteNodeName = "";
        if (remoteBrokerName == null) remoteBrokerName = "";
        if (remoteUserName == null) remoteUserName = "";

        // The helper defaults the user, client and connect IDs to empty strings. With the defaults
        // above, only Broker, Routing and Topic can still be null.
        INotification note = createBrokerNotification(SESSION_SUBCATEGORY, SUBSCRIBE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
        note.setAttribute("Topic", topicName);
        note.setAttribute("SubscriptionName", subscriptionName);
        note.setAttribute("RemoteNode", remoteNodeName);
        note.setAttribute("RemoteBroker", remoteBrokerName);
        note.setAttribute("RemoteUser", remoteUserName);
        m_mfContext.sendNotification(note);
    }

    /**
     * Same attributes and defaults as the subscribe notification, differing only in type, so one
     * parser handles both.
     */
    public static void sendBrokerUnsubscribeNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String topicName, String subscriptionName, String remoteNodeName, String remoteBrokerName, String remoteUserName)
    {
        // protect from null values
        if (subscriptionName == null) subscriptionName = "";
        if (remoteNodeName == null) remoteNodeName = "";
        if (remoteBrokerName == null) remoteBrokerName = "";
        if (remoteUserName == null) remoteUserName = "";

        INotification note = createBrokerNotification(SESSION_SUBCATEGORY, UNSUBSCRIBE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
        note.setAttribute("Topic", topicName);
        note.setAttribute("SubscriptionName", subscriptionName);
        note.setAttribute("RemoteNode", remoteNodeName);
        note.setAttribute("RemoteBroker", remoteBrokerName);
        note.setAttribute("RemoteUser", remoteUserName);
        m_mfContext.sendNotification(note);
    }

	/**
	 * Only the subscription name is defaulted here; the user, client and connect IDs are defaulted
	 * in createBrokerNotification.
	 */
	public static void sendBrokerSubscriberPauseNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String topicName, String subscriptionName)
	{
		// protect from null values
		if (subscriptionName == null) subscriptionName = "";

		// topicName is not defaulted here, so a null topic reaches the attribute unchanged.
		INotification note =  createBrokerNotification(SESSION_SUBCATEGORY, SUBSCRIBER_PAUSE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
		note.setAttribute("Topic", topicName);
		note.setAttribute("SubscriptionName", subscriptionName);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Mirrors the subscriber pause method, with the resume type.
	 */
	public static void sendBrokerSubscriberResumeNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String topicName, String subscriptionName)
	{
		// protect from null values
		if (subscriptionName == null) subscriptionName = "";

		INotification note =  createBrokerNotification(SESSION_SUBCATEGORY, SUBSCRIBER_RESUME_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
		note.setAttribute("Topic", topicName);
		note.setAttribute("SubscriptionName", subscriptionName);
		m_mfContext.sendNotification(note);
	}


	/**
	 * queueName is not defaulted, and the user, client and connect IDs are defaulted in
	 * createBrokerNotification.
	 */
	public static void sendBrokerStartReceiveNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String queueName)
	{
		INotification note =  createBrokerNotification(SESSION_SUBCATEGORY, START_RECEIVE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
		note.setAttribute("Queue", queueName);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Mirrors the start receive method, with the end type.
	 */
	public static void sendBrokerEndReceiveNotification(String brokerName, String nodeName, String userName, String clientID, String connectID, String queueName)
	{
		INotification note =  createBrokerNotification(SESSION_SUBCATEGORY, END_RECEIVE_NOTIFICATION_TYPE, brokerName, nodeName, userName, clientID, connectID);
		note.setAttribute("Queue", queueName);
		m_mfContext.sendNotification(note);
	}

	/**
	 * The flag chooses between the start and end flow-to-disk types within the same subcategory.
	 */
	public static void sendFlowToDiskNotification(String connectID, String user, String durableClientID, String durableSubscriptionName, String topic, boolean ftdStarted)
	{
		INotification note =  m_mfContext.createNotification((short) 2, 
			FLOWCONTROL_SUBCATEGORY, 
			(ftdStarted ? FTDSTART_TYPE : FTDEND_TYPE), 
			3);
		note.setLogType((short) 0);
		// Broker comes from Config. The subscription details are stored under keys with
		// Subscription or Durable prefixes instead of the usual User and ConnectID keys.
		note.setAttribute("Broker", Config.BROKER_NAME);
        note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("SubscriptionConnectID", connectID);
		note.setAttribute("SubscriptionUser", user);
		note.setAttribute("DurableClientID", durableClientID);
		note.setAttribute("DurableSubscriptionName", durableSubscriptionName);
		note.setAttribute("SubscriptionTopic", topic);
		m_mfContext.sendNotification(note);
	}
	/**
	 * The primary flag selects the type. AcceptorUrl is added only when non-null, so consumers
	 * must allow for it being absent.
	 */
	public static void sendAcceptorFailureNotification(String acceptorName, String acceptorUrl, boolean primary)
	{
		INotification note =  m_mfContext.createNotification((short) 2, 
			STATE_SUBCATEGORY, 
			(primary ? PRIMARY_ACCEPTOR_STATUS_TYPE : ACCEPTOR_STATUS_TYPE), 
			2);
		note.setLogType((short) 1);
		note.setAttribute("Broker", Config.BROKER_NAME);
		note.setAttribute("Routing", Config.ROUTING_NODE_NAME);
		note.setAttribute("AcceptorName", acceptorName);
		if (acceptorUrl != null)
		{
			note.setAttribute("AcceptorUrl", acceptorUrl);
		}
		m_mfContext.sendNotification(note);
	}	
    

	/**
	 * creates a broker notification with the required attributes being the
	 * least common denominator for broker security (broker, routing, user, clientid, connectid)
     * 
     * message is not included
     * 
     * attributes not present will be present with an empty value
	 */
    private static INotification createBrokerNotification(String subcategory, String notificationType, String brokerName, String nodeName, String userName, String clientID, String connectID)
    {
        // protect from nulls

        if (userName == null) userName = "";
        if (clientID == null) clientID = "";
        if (connectID == null) connectID = "";

        // Broker and routing names come from the arguments, not from Config. They are not
        // defaulted, so a null reaches the attribute unchanged.
        INotification note =  m_mfContext.createNotification((short) 2, subcategory, notificationType, 3);
        note.setLogType((short) 0);
        note.setAttribute("Broker", brokerName);
        note.setAttribute("Routing", nodeName);
        note.setAttribute("User", userName);
        note.setAttribute("ClientID", clientID);
        note.setAttribute("ConnectID", connectID);
        // The note is returned unsent, so each caller adds its own attributes and then calls
        // sendNotification itself.
        return note;
    }
    
    
    /**
     * Decides whether a connection-level notification is sent and what connect ID it carries.
     * Returns null to suppress the notification; every caller treats null as "send nothing". When
     * the showSystemConns system property is true, the ID passes through unchanged, including
     * null. Otherwise IDs containing any of the marker substrings are dropped. An ID that ends in
     * the connection marker has that suffix removed, so "abc$CONNECTION$" becomes "abc". A null
     * input comes back as null and so also suppresses the notification.
     */
    private static String filterConnectionConnectID(String connectID) 
    {
        if (NOTIFY_SYSTEM_CONNECTIONS) return connectID;
        if (connectID == null) return connectID;
        // These substring checks run before the suffix strip. An ID holding both a filtered marker
        // and the trailing connection marker is therefore dropped, not trimmed.
        if (connectID.indexOf("$SESSION$") >= 0) return null;
        if (connectID.indexOf("$DURABLE$") >= 0) return null;
        if (connectID.indexOf("$NONDURABLE$") >= 0) return null;
        
        // Like the three markers above, these are matched anywhere in the ID. For example,
        // "x$QR$y" is dropped even though the marker is in the middle.
        if (connectID.indexOf("$QR$") >= 0) return null;
        if (connectID.indexOf("$QB$") >= 0) return null;
            
        // The suffix is only cut when the marker is at the very end. lastIndexOf then gives the
        // start of that trailing marker, so an earlier copy of the marker in the ID is kept.
        if (connectID.endsWith("$CONNECTION$")) 
        {
            connectID = connectID.substring(0, connectID.lastIndexOf("$CONNECTION$"));
        }
        
        // An ID with no marker comes back unchanged, so "abc" is sent as "abc".
        return connectID;
    }

	/**
	 * The caller chooses the level. The log type is not set here, unlike the other notifications.
	 * The Exception attribute is added only when a throwable is given, formatted as the class
	 * text, a colon, then the message; a null message shows as "null".
	 */
	public static void sendDbCompactNotification(Integer id, String name, Throwable th, int level)
	{
		INotification note =  m_mfContext.createNotification(
				(short) 2, STATE_SUBCATEGORY, DBCOMPACT_TYPE, level); 
		// State and StateStr are set from the arguments with no boxing or defaulting.
		note.setAttribute("State", id);
		note.setAttribute("StateStr", name);
		
		if (th != null) note.setAttribute("Exception", th.getClass() + ":" + th.getMessage());
		m_mfContext.sendNotification(note);
	}

	/**
	 * The four trim sends share the same six leading attributes, and they differ only in type and
	 * in an extra Reason or Trimmed Count attribute.
	 */
	public static void sendDurSubTrimInitiatedNotification(
		String sentBy, String connectId, 
		String userName, String durSubName, 
		String topic, long trimDate)
	{
		INotification note = m_mfContext.createNotification(
			(short) 2, SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_INITIATED_TYPE, 
			3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
		// sentBy is stored as given. Unlike most sends in this class, the trim notifications add
		// no Routing attribute.
		note.setAttribute("Sent By", sentBy);
		note.setAttribute("SubscriptionConnectID", connectId);
		note.setAttribute("SubscriptionUser", userName);
		note.setAttribute("DurableSubscriptionName", durSubName);
		note.setAttribute("SubscriptionTopic", topic);
		// The epoch milliseconds are shown as Date.toString in the JVM default time zone.
		// Attribute names here contain spaces, unlike most others.
		note.setAttribute("Trim Date", new java.util.Date(trimDate).toString());
		m_mfContext.sendNotification(note);
	}

	/**
	 * Carries the same attributes as the initiated notification, and only the type differs.
	 */
	public static void sendDurSubTrimCompletedNotification(
		String sentBy, String connectId, 
		String userName, String durSubName, 
		String topic, long trimDate)
	{
		INotification note = m_mfContext.createNotification(
			(short) 2, SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_COMPLETED_TYPE, 
			3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
		note.setAttribute("Sent By", sentBy);
		note.setAttribute("SubscriptionConnectID", connectId);
		note.setAttribute("SubscriptionUser", userName);
		note.setAttribute("DurableSubscriptionName", durSubName);
		note.setAttribute("SubscriptionTopic", topic);
		note.setAttribute("Trim Date", new java.util.Date(trimDate).toString());
		m_mfContext.sendNotification(note);
	}

	/**
	 * Adds the cancellation Reason as a string, whereas the other Reason attributes in this class
	 * are Integer codes.
	 */
	public static void sendDurSubTrimCanceledNotification(
		String sentBy, String connectId, 
		String userName, String durSubName, 
		String topic, long trimDate, String reason)
	{
		INotification note = m_mfContext.createNotification(
			(short) 2, SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_OP_CANCELLED_TYPE, 
			3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
		note.setAttribute("Sent By", sentBy);
		note.setAttribute("SubscriptionConnectID", connectId);
		note.setAttribute("SubscriptionUser", userName);
		note.setAttribute("DurableSubscriptionName", durSubName);
		note.setAttribute("SubscriptionTopic", topic);
		note.setAttribute("Trim Date", new java.util.Date(trimDate).toString());
		note.setAttribute("Reason", reason);
		m_mfContext.sendNotification(note);
	}

	/**
	 * Adds the deleted message count, boxed as Long under the key Trimmed Count.
	 */
	public static void sendDurSubTrimDbMsgDeleteDoneNotification(
		String sentBy, String connectId, 
		String userName, String durSubName, 
		String topic, long trimDate, long trimmedCount)
	{
		INotification note = m_mfContext.createNotification(
			(short) 2, SESSION_SUBCATEGORY, SUBSCRIPTION_TRIM_DB_MESSAGES_DELETED_TYPE, 
			3);
		note.setLogType((short) 0);
		note.setAttribute("Broker", Config.BROKER_NAME);
		note.setAttribute("Sent By", sentBy);
		note.setAttribute("SubscriptionConnectID", connectId);
		note.setAttribute("SubscriptionUser", userName);
		note.setAttribute("DurableSubscriptionName", durSubName);
		note.setAttribute("SubscriptionTopic", topic);
		note.setAttribute("Trim Date", new java.util.Date(trimDate).toString());
		note.setAttribute("Trimmed Count", new Long(trimmedCount));
		m_mfContext.sendNotification(note);
	}
    
    /**
     * Labels the session by its security context display name. It falls back to "n/a" when the
     * client has no security context. cc itself must be non-null.
     */
    private static String getConnectionMemberLabel(IClientContext cc)
    {
        // Starting from the fallback means the label changes only when a security context is
        // present.
        String result = "n/a";

        ClientSecurityContext csc = cc.getCSC();

        if (csc != null)
        {
            // Once a security context exists, its display info is read without a null check, so it
            // must be present.
            result = csc.getDisplayInfo().getName();
        }

        return result;
    }
}
