package progress.message.jclient;

import javax.jms.JMSException;

/**
 * A connection to the broker, with the product's additions to javax.jms.Connection (reconnect URLs,
 * state listener, rejection listener, recoverable channels). Implemented by
 * progress.message.jimpl.Connection.
 */
public interface Connection extends javax.jms.Connection
{
    public javax.jms.Session createSession(boolean transacted, int acknowledgeMode, String sessionName) throws JMSException;

    public String getBrokerURL();

    public String[] getStandbyBrokerReconnectURLs();

    public String[] getBrokerReconnectURLs();

    public String getRoutingNodeName();

    public String getConnectID();

    public String getUsername();

    public boolean isFaultTolerant();

    public boolean isSecure();

    public int getConnectionState();

    public void setConnectionStateChangeListener(ConnectionStateChangeListener listener);

    public ConnectionStateChangeListener getConnectionStateChangeListener();

    public void setPingInterval(long interval);

    public void setRejectionListener(RejectionListener listener) throws JMSException;

    public Channel getChannel(String channelID) throws JMSException, java.io.IOException;

    public java.util.Enumeration getUnfinishedChannels() throws JMSException, java.io.IOException;

    public java.util.Enumeration getUnfinishedChannelIDs() throws JMSException, java.io.IOException;

    public boolean hasUnfinishedChannel(String channelID) throws JMSException;

    public boolean hasUnfinishedChannels() throws JMSException;
}
