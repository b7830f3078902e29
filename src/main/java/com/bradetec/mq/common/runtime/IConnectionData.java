package com.bradetec.mq.common.runtime;

/**
 * One connection to a broker, as listed by the management API: an application connection (its
 * connect ID), a cluster connection (the peer broker) or a routing connection (the remote node and
 * broker).
 */
public interface IConnectionData
{
    /**
     * The user of the connection, as the broker reports it.
     */
    public String getUser();

    public String getHost();

    /**
     * The type flags are tested one by one. Which of the ID getters below return non-null depends
     * on these three answers.
     */
    public boolean isApplicationConnection();

    public boolean isClusterConnection();

    public boolean isRoutingConnection();

    /**
     * @return the connect ID of an application connection, else null
     */
    public String getConnectID();

    /**
     * @return the remote node of a routing connection, else null
     */
    public String getNode();

    /**
     * @return the peer broker of a cluster connection, or the remote broker of a routing
     * connection, else null
     */
    public String getBroker();

    /**
     * @return the reference of the connection's member on the broker (its client ID there)
     */
    public Long getConnectionMemberRef();
}
