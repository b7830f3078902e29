/*
 * Static factory methods that build the concrete runtime-data classes of this package and return
 * them through their interfaces, plus static accessors that take such an interface back, cast it
 * to the concrete class and read one field from it. Callers never name the implementation classes,
 * but the accessors and createMessageHeader assume their argument was made here; any other
 * implementation of the interface makes the cast throw ClassCastException.
 * createMessageHeaderFromDurableHeader chains two of these factory methods and then copies the JMS
 * fields of a durable header record into the new header.
 */
package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionData;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;
import com.bradetec.mq.common.runtime.IDestination;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import com.bradetec.mq.common.runtime.IPreparedXABranchData;
import com.bradetec.mq.common.runtime.IQueueData;
import com.bradetec.mq.common.runtime.IReliableSequenceData;
import com.bradetec.mq.common.runtime.IRemoteSubscriptionSummary;
import com.bradetec.mq.common.runtime.ISubscriberData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.broker.durable.IDurableHeaderInfo;
import progress.message.jimpl.Message;

/**
 * Factory used to create runtime data objects
 */
public class RuntimeDataFactory
{
	/**
	 * Format version constants; CURRENT_VERSION is defined as VERSION_7_0_0 and so holds 1. None
	 * of the methods in this class read them.
	 */
	public static final short VERSION_6_1_0 = 0; 
	public static final short VERSION_7_0_0 = 1;

	public static final short CURRENT_VERSION =  VERSION_7_0_0;


	public static IQueueData createQueueData(String queueName,
	                                         int queueTypeMask,
	                                         int messageCount,
                                             long messagesSize)
	{
		// The QueueData constructor stamps its own CURRENT_VERSION (1), which is at least
		// VERSION_TOTALSIZE, so the result reports hasTotalMessageSize() as true and writes
		// messagesSize when serialized.
		return new QueueData(queueName, queueTypeMask, messageCount, messagesSize);
	}

	public static IConnectionData createConnectionData(String user, 
									                   String id[],
									                   String host,
									                   int connectionTypeMask,
									                   long connectionMemberRef)
	{
		return new ConnectionData(user, id, host, connectionTypeMask, connectionMemberRef);
	}

	public static IConnectionMemberInfo createConnectionMemberInfo(String id,
									    	                       short memberType,
									        	                   Long ref,
									            	               Long parentRef,
									                	           ArrayList children)
	{
		return new ConnectionMemberInfo(id, memberType, ref, parentRef, children);
	}
	
    public static IConnectionMemberDetails createConnectionMemberDetails(
    	IConnectionMemberInfo connMemberInfo,
    	int ccState,
    	long timeConnected,
    	long timeOfLastStateChange, 
    	IDestination destination)
    {
        return new ConnectionMemberDetails(connMemberInfo, ccState, timeConnected, 
        	timeOfLastStateChange, destination);
    }

	public static IConnectionTreeNode createConnectionTreeNode(IConnectionMemberInfo info,
	                                                           IConnectionTreeNode parent)
	{
		return new ConnectionTreeNode(info, parent);
	}
	
	public static IDurableSubscriptionData createDurableSubscriptionData(
		String userID, 
		String clientID,
		String subscriptionName,
		byte[] topicName,
		String selectorExpr,
		boolean attemptsToLookupSelectorAtBroker,
		boolean isBroughtTo,
		long messageCount,
        long messageSize,
        long lastConnectedTime)
	{
		return new DurableSubscriptionData(userID, clientID, subscriptionName, topicName, 
			selectorExpr, attemptsToLookupSelectorAtBroker, isBroughtTo, messageCount, 
            messageSize, lastConnectedTime);
	}

	public static ISubscriberData createSubscriberData(
		String clientID,
		String subscriptionName,
		byte[] topicName,
		boolean isDurable,
		boolean isBroughtTo,
		long messageCount,
        long messageSize,
        long connectionMemberRef)
	{
		return new SubscriberData(clientID, subscriptionName, topicName, 
			isDurable, isBroughtTo, messageCount, messageSize, connectionMemberRef);
	}

	public static IRemoteSubscriptionSummary createRemoteSubscriptionSummary(
	    String nodeName, long messageCount, long messageSize)
	{
	    // This three-argument form leaves hasRemoteSubscription at the class default of true; use
	    // the four-argument overload to record false.
	    return new RemoteSubscriptionSummary(nodeName, messageCount, messageSize);
	}

    public static IRemoteSubscriptionSummary createRemoteSubscriptionSummary(
        String nodeName, long messageCount, long messageSize, boolean hasRemoteSubscription)
    {
        return new RemoteSubscriptionSummary(nodeName, messageCount, messageSize,
                hasRemoteSubscription);
    }

	public static IPreparedXABranchData createPreparedXABranchData(String user,
	                                                               String appID,
	                                                               String branchXID,
	                                                               int tid)
	{
	    return new PreparedXABranchData(user, appID, branchXID, tid);
	}
	
	public static IGlobalQueueRouteData createGlobalQueueRouteData(String routingNode,
	                                                               String qSpecifier)
	{
	    return new GlobalQueueRouteData(routingNode, qSpecifier);
	}
	
	public static IMessageHeader createMessageHeader(IMessageHeaderToken foreignMht,
	                                                 Hashtable jmsProperties)
	{
	    // The token must come from createMessageHeaderToken; the downcast throws
	    // ClassCastException for any other IMessageHeaderToken implementation.
	    return new MessageHeader((MessageHeaderToken)foreignMht, jmsProperties);
	}
	
	public static IMessageHeaderToken createMessageHeaderToken(String messageID,
	                                                           long clientId,
	                                                           String originationBroker)
	{
	    return new MessageHeaderToken(messageID, clientId, originationBroker);
	}
	
	public static String getMHTJMSMessageID(IMessageHeaderToken mht)
	{
	    // Reads through the concrete MessageHeaderToken, so mht must have been made by
	    // createMessageHeaderToken or the cast fails; the same holds for the two accessors below.
	    return ((MessageHeaderToken)mht).getJMSMessageID();
	}
	
	public static long getMHTClientId(IMessageHeaderToken mht)
	{
	    return ((MessageHeaderToken)mht).getClientId();
	}

	public static String getMHTOriginationBroker(IMessageHeaderToken mht)
	{
	    return ((MessageHeaderToken)mht).getOriginationBroker();
	}
	
	public static IBrowseToken createBrowseToken(long clientId,
                                                 String tracking)
	{
	    return new BrowseToken(clientId, tracking);  
	}
	
	public static long getBrowseTokenClientId(IBrowseToken bt)
	{
		// Same rule as the token accessors: bt must have been made by createBrowseToken, otherwise
		// the cast to BrowseToken throws.
		return ((BrowseToken)bt).getClientId();
	}
	
	public static String getBrowseTokenTracking(IBrowseToken bt)
	{
		return ((BrowseToken)bt).getTracking();
	}

	public static IMessage createBrowseMessage(byte[] mgram)
	{
		return new BrowseMessage(mgram);
	}
	
	public static IMessageHeader createMessageHeaderFromDurableHeader(IDurableHeaderInfo hdr)
	{
	    // The token is built first from the durable header's message ID, client ID and origination
	    // broker, and the header is then created around it with the user properties table.
	    IMessageHeaderToken mht = createMessageHeaderToken(hdr.getJMSMessageID(), 
	                                                       hdr.getClientId(),
	                                                       hdr.getOriginationBroker());

	    // createMessageHeader always returns a MessageHeader, so this cast cannot fail and gives
	    // the concrete type whose setters are called below.
	    MessageHeader mh = (MessageHeader)createMessageHeader(mht, hdr.getUserProperties());
	    
    	// Delivery mode is one value derived from three flags taken together (persistent,
    	// discardable, non-persistent replicated) by Message.getJMSDeliveryMode.
    	mh.setJMSDeliveryMode(
            Message.getJMSDeliveryMode(hdr.isJMSPersistent(),
                                       hdr.isDiscardable(),
                                       hdr.isNonPersistentReplicated()));
       	mh.setJMSCorrelationID(hdr.getCorrelationID());
    	mh.setJMSMessageID(hdr.getJMSMessageID());
    	// Message ID and origination broker were already put into the token above; they are set on
    	// the header as well so it carries them directly.
    	mh.setBrokerName(hdr.getOriginationBroker());
    	// The destination combines the routing string with the raw subject bytes; getSubject()
    	// must return a non-null value here or toByteArray() throws NullPointerException.
    	mh.setJMSDestination(new Destination(hdr.getRouting(), hdr.getSubject().toByteArray()));
    	// Reply-to is optional: with no reply subject JMSReplyTo is left unset, otherwise the
    	// subject is first resolved against the full routing list and then wrapped in a
    	// Destination.
    	String rt = hdr.getReplyToSubject();
    	if (rt != null)
        {
        	Vector allRouting = hdr.getAllRouting();
        	rt = Message.getJMSReplyToInternal(rt, allRouting);
        	mh.setJMSReplyTo(new Destination(rt));
        }
        mh.setJMSTimestamp(hdr.getJMSTimeStamp());
        mh.setJMSType(hdr.getJMSType());
    	mh.setJMSExpiration(hdr.getJMSExpiration());

    	return mh;
	}

	/**
	 * Returns the concrete RoutingStatistic rather than IRoutingStatistic so callers can call
	 * addMessageCount; the count starts at 0, the int field default.
	 */
	public static RoutingStatistic createRoutingStat(String nodeName)
	{
	    return new RoutingStatistic(nodeName);
	}

    public static IReliableSequenceData createReliableSequenceData(String id,
                                                                   long outstandingMessageCount)
    {
        return new ReliableSequenceData(id, outstandingMessageCount);
    }
}
