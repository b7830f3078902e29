package com.bradetec.mq.mgmtapi.runtime;

import com.bradetec.mf.common.metrics.IAlert;
import com.bradetec.mf.common.metrics.IMetricIdentity;
import com.bradetec.mf.common.metrics.IMetricInfo;
import com.bradetec.mf.common.metrics.IMetricsData;
import com.bradetec.mq.common.runtime.IBrowseToken;
import com.bradetec.mq.common.runtime.IConnectionMemberDetails;
import com.bradetec.mq.common.runtime.IDurableSubscriptionData;
import com.bradetec.mq.common.runtime.IMessage;
import com.bradetec.mq.common.runtime.IMessageHeader;
import com.bradetec.mq.common.runtime.IMessageHeaderToken;
import java.util.ArrayList;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Runtime proxy for a broker component: its attributes, metrics and alerts, its queues, connections, subscriptions and messages, and its operations.
 */
public interface IBrokerProxy
{
    public AttributeList getAttributes(String attributes[]);

    /**
     * The attributes go through the JMX AttributeList type, as in getAttributes.
     */
    public AttributeList setAttributes(AttributeList attributes);

    public String getBrokerName();

    public String getClassname();

    public String getClasspath();

    public String getClusterName();

    public String getConfigID();

    /**
     * The value is one of the ICompactStatusConstants values.
     */
    public Integer getDBCompactState();

    public String getDBCompactStateString();

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public Integer getMetricsCollectionInterval();

    public Integer getMetricsRefreshInterval();

    public String getReleaseVersion();

    public Boolean getRepeatMetricAlerts();

    public Integer getReplicationState();

    public String getReplicationStateString();

    public String getReplicationType();

    public String getRoutingNodeName();

    public Boolean getSecurityEnabled();

    public Short getState();

    public String getStateString();

    public Integer getTraceMask();

    public String getTraceMaskValues();

    public Long getUptime();

    public void setMetricsCollectionInterval(Integer iMetricsCollectionInterval);

    public void setMetricsRefreshInterval(Integer iMetricsRefreshInterval);

    public void setRepeatMetricAlerts(Boolean bRepeatMetricAlerts);

    public void setTraceMask(Integer sTraceMask);

    public void activateWaitingBroker();

    public void cancelReliableSequences(ArrayList cehList);

    public void clearDuplicateDetectionData();

    public void clearError();

    /**
     * IBrowseToken is what createDurableBrowseToken and createDurableBrowseTokenFromDSD return.
     * getBrowseMessages, setBrowseInactiveTimeout, trimMessages and closeBrowser take it.
     */
    public void closeBrowser(IBrowseToken browser);

    public void commitPreparedXABranches(Integer transactionIds[]);

    public IBrowseToken createDurableBrowseToken(java.lang.String userId, java.lang.String clientId, java.lang.String subscriptionId, java.lang.Boolean refreshRequired, java.lang.Boolean isConnectionConsumer);

    /**
     * This takes the subscription as one IDurableSubscriptionData instead of separate user, client
     * and subscription ids.
     */
    public IBrowseToken createDurableBrowseTokenFromDSD(IDurableSubscriptionData subscriptionData, java.lang.Boolean refreshDurable);

    public IMessageHeaderToken createDurableMessageHeaderToken(java.lang.String userId, java.lang.String clientId, java.lang.String subscriptionId, java.lang.Boolean refreshRequired, java.lang.String jmsMessageId);

    public IMessageHeaderToken createDurableMessageHeaderTokenDSD(IDurableSubscriptionData subscriptionData, java.lang.String jmsMessageId);

    /**
     * The raw ArrayList parameters and results here and below do not state their element types.
     */
    public void deleteDurableSubscriptions(String userId, ArrayList subscriptionIDList);

    public void deleteGlobalQueueAdvertisements(ArrayList queueList);

    public void deleteQueueMessages(ArrayList queueList);

    public void deleteRemoteSubscriptions(ArrayList topicList);

    public void disableAlerts(IAlert alerts[]);

    public void disableMetrics(IMetricIdentity ids[]);

    public void dropConnections(ArrayList list);

    public void enableAlerts(IAlert alerts[]);

    public void enableMetrics(IMetricIdentity ids[]);

    public void forceCRLUpdate(String distributionPoint);

    public IMetricIdentity[] getActiveMetrics(IMetricIdentity ids[]);

    public ArrayList getBrowseMessages(IBrowseToken ibt, java.lang.Integer numMessages);

    public ArrayList getConnectionMemberDetails(ArrayList ids);

    /**
     * A plain null argument does not compile because the ArrayList and Long overloads are equally
     * specific. Cast it to pick one.
     */
    public IConnectionMemberDetails getConnectionMemberDetails(java.lang.Long id);

    public ArrayList getConnections(java.lang.String pattern);

    public ArrayList getConnectionTree(ArrayList connIds, java.lang.Integer maxLevel);

    public String[] getCRLList();

    public ArrayList getDurableSubscriptions(java.lang.String userId);

    public IAlert[] getEnabledAlerts(IMetricIdentity ids[]);

    public IMetricIdentity[] getEnabledMetrics(IMetricIdentity ids[]);

    public String[] getExternalUsers(java.lang.String refDN);

    public ArrayList getGlobalQueueAdvertisements(java.lang.String pattern);

    public String[] getInstanceMetricNames(IMetricIdentity identity);

    /**
     * IMessageHeaderToken is what the createDurableMessageHeaderToken methods return. getMessage,
     * removeMessage and searchMessage take it.
     */
    public IMessage getMessage(IMessageHeaderToken messageHeaderToken);

    public IMetricsData getMetricsData(IMetricIdentity ids[], java.lang.Boolean resetAfterFetch);

    public IMetricInfo[] getMetricsInfo();

    public ArrayList getPreparedXABranches();

    public ArrayList getQueues(java.lang.String pattern);

    public ArrayList getReliableReceiveSequences();

    public ArrayList getReliableSendSequences();

    public ArrayList getRemoteSubscriptionSummary(java.lang.String pool, java.lang.Boolean includeSubTopics);

    /**
     * This is the same call without the includeSubTopics argument.
     */
    public ArrayList getRemoteSubscriptionSummary(java.lang.String pool);

    public ArrayList getRemoteSubscriptionTopics(java.lang.String pool, java.lang.String topic);

    public String[] getReplicationConnections();

    public Integer getReplicationConnectionState(String connectionId);

    public String getReplicationConnectionStateString(java.lang.String connectionId);

    public ArrayList getRoutingStatistics(java.lang.String pool);

    public ArrayList getSubscribers(java.lang.String connectId, java.lang.String topicPattern);

    public ArrayList getSubscribers(ArrayList topics);

    /**
     * As with getConnectionMemberDetails, a bare null is ambiguous between the ArrayList and Long
     * overloads.
     */
    public ArrayList getSubscribers(java.lang.Long connId);

    public ArrayList getUsersWithDurableSubscriptions(java.lang.String pattern);

    public void initDuplicateDetectionStore(final java.lang.Short sourceType);

    public void initMessageStore(final java.lang.Short sourceType);

    public void reconcileRemoteSubscriptions(ArrayList remoteSubs);

    public Boolean refreshSecurity(java.lang.String user);

    /**
     * The getter and setter names above suggest MBean attributes, while the remaining methods map
     * to MBean operations.
     */
    public void reload();

    public void removeMessage(IMessageHeaderToken messageHeaderToken);

    public void resetMetrics();

    public void rollbackPreparedXABranches(Integer transactionIds[]);

    public IMessageHeader searchMessage(IMessageHeaderToken token);

    public void setBrowseInactiveTimeout(IBrowseToken ibt, java.lang.Integer timeout);

    public void start();

    public void startDBCompact();

    public void startDBCompactWorkdir(java.lang.String targetHome);

    public void stop();

    public void stopDBCompact();

    public void syncMessageStore(java.lang.String sourceWorkingDir);

    public void trimMessages(IBrowseToken ibt, java.lang.Long timeout);

    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);

    /**
     * This takes no filter or handback, so there is no way to remove just one of several
     * registrations of the same listener.
     */
    public void removeNotificationListener(NotificationListener listener);
}
