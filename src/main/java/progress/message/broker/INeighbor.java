/*
 * Describes a broker neighbor: name, addresses, redirect URLs, collective, weight and connection
 * state, plus its client context, a remote-broker view and a way to send mgrams through it.
 */
package progress.message.broker;

import progress.message.msg.IMgram;

/**
 * Represents a broker neighbor.
 */
public interface INeighbor {

    public String getName();
    
    public String getHostPort();
    
    public String getDefaultHostPort();
    
    public String getRedirectURLs(String HostPort);
   
    public String getCollectiveName();
    
    public int getWeight();
    
    public boolean isConnected();
    
    public IClientContext getClient();
    
    public void sendThrough(IMgram mgram);
    
    public IRemoteBroker getAsRemoteBroker();

}
