package progress.message.broker.loadbalancing;

/**
 * Read-only view of one incoming connection plus a single output, the redirect target. The client
 * data and JMS client id are specified as empty strings, never null, when absent. setNewBrokerURL
 * performs no validation, so the load balancer must check the URL against the acceptor's allowed
 * redirect URLs.
 */
public interface IConnectionContext
{
    /**
     * Returns the client tag data string.
     * Returns empty string if client tag data is not specified
     * @return The client tag data string. 
     */
    public String getClientData();

    /**
     * Returns the JMSClientID associated with the connection.
     * This can never be null.
     * For ZMQ or SOAP requests this returns the empty string.
     * @return The client id if the connection is for JMS requests, otherwise returns the empty string
     */
    public String getJMSClientID();

    /**
     * Returns the client host as a string
     * @return The client host
     */
    public String getClientHost();

    /**
     * Returns the client port.
     * @return The client port
     */
    public int getClientPort();

    /**
     * Returns the name of the connector on which the client is trying to access the broker.
     * @return The name of the connector 
     */
    public String getAcceptorName();

    /**
     * Sets the broker to which the client should be redirected.
     * Note that the load balancer should do the verification
     * if this broker URL is valid for a particular connector
     * @param newBroker The new broker
     */
    public void setNewBrokerURL(String newBroker);
}
