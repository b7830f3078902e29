package progress.message.broker;

import progress.message.broker.loadbalancing.IConnectionContext;

/**
 * Holds the client details of one connection. Every field stays null until its setter is called,
 * except the port, which stays 0.
 */
public class ConnectionContext implements IConnectionContext
{
    private String JMSclientID = null;
    private String clientData = null;

    private String clientHost = null;
    private int clientPort = 0;

    private String newBrokerURL = null;
    private String acceptorName = null;

    /**
     * Get the client data string of this connection.
     * @return client data, or null
     */
    public String getClientData()
    {
        return clientData;
    }

    /**
     * @return JMS client ID if set, otherwise null.
     */
    public String getJMSClientID()
    {
        return JMSclientID;
    }

    /**
     * @return client IP address/host, or null.
     */
    public String getClientHost()
    {
        return clientHost;
    }

    public int getClientPort()
    {
        return clientPort;
    }

    public String getAcceptorName()
    {
        return acceptorName;
    }

    /**
     * Set the new broker URL for this connection.
     * @param brokerURL the new broker URL.  Can be null.
     */
    public void setNewBrokerURL( String brokerURL )
    {
        newBrokerURL = brokerURL;
    }

    public void setAcceptorName( String acceptor )
    {
        acceptorName = acceptor;
    }

    public void setJMSClientID( String cid )
    {
        JMSclientID = cid;
    }

    public void setClientData( String cd )
    {
        clientData = cd;
    }

    public void setClientHost( String h )
    {
        clientHost = h;
    }

    public void setClientPort( int p )
    {
        clientPort = p;
    }

    /**
     * Package-private, unlike the other accessors. It returns whatever setNewBrokerURL last
     * stored, which may be null.
     */
    String getNewBrokerURL()
    {
        return newBrokerURL;
    }
}
