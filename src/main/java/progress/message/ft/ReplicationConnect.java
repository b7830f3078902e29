/*
 * Opens a client-style connection to the paired FT broker and, in convert, hands its socket over
 * to a ReplicationChannel. convert sends a CONVERT request with the local role and state, reads a
 * token plus the peer's application id and state from the reply, and then calls pauseListener so
 * this connection's listener thread stops before the socket is taken. pauseListener, pauseIfMark
 * and connDroppedIBHook coordinate through m_mark under this object's monitor. Once the channel
 * owns the socket, convert registers the remote connection, starts the channel listener and sends
 * the final convert mgram through the registered client.
 */
package progress.message.ft;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.client.Credentials;
import progress.message.client.EBrokerVersionMismatch;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENotConnected;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.Connection;
import progress.message.zclient.Envelope;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.ProgressSecureRandom;

/*****************************************************************************
 * The ReplicationConnect class connects to the paired FT peer on behalf of the
 * ConnectionManager and converts the connection into a replication channel.
 *****************************************************************************/
final class ReplicationConnect extends Connection 
{		
    /**
     * Pause handshake state: 0 at start, 1 once pauseListener requests a pause, 2 once pauseIfMark
     * reaches the pause point, -1 after connDroppedIBHook reports a drop. It is only read or
     * changed while holding this object's monitor.
     */
    private byte m_mark;
    private ConnectionManager  m_connMgr   = null;
    private ReplicationChannel m_channel   = null;
    /**
     * Set from checkDebugFlags(64) in the constructor; it gates only the extra version log in
     * convert.
     */
    private boolean DEBUG1 = false;
    ReplicationConnect(ReplicationChannel channel, ConnectionManager cm) throws EGeneralException{      	
        super("FailoverBroker connect", new Credentials(Config.BROKER_NAME, Config.BROKER_PWD), new TempMessageHandler());
        m_connMgr  = cm;
        m_channel  = channel;
        if (DebugState.GLOBAL_DEBUG_ON) {
            debugName("ReplicationConnect " + m_channel.getName());
        }
        DEBUG1 = checkDebugFlags(64);
        // The properties taken from Config are applied to this connection and are also passed to
        // ReplicationChannel.setConnectionProperties.
        Hashtable properties = new Hashtable();
        Config.getConnectionProperties(properties);
        setProperties(properties);
        ReplicationChannel.setConnectionProperties(properties);
        setStandbyBrokerConnectAllowed(true);
        // The socket timeout and the connect timeout both come from Config.FT_CONNECT_TIMEOUT; the
        // connect timeout is narrowed to int.
        super.setSocketConnectTimeout(Config.FT_CONNECT_TIMEOUT);
        super.setConnectTimeout((int)Config.FT_CONNECT_TIMEOUT);        
    }
    
    public String toString(){
        return "ReplicationConnect " + m_connMgr;
    }
	
    /**
     * Pause the client listener thread. Pass in the token.
     * 
     * Block until listener thread reaches pause
     * point.
     */	
    void pauseListener(long token) throws ENotConnected, InterruptedException{		
        if(DEBUG) {
            debug("ReplicationConnect: Pause Listening, token = "+token);
        }
        IMgram request = m_connMgr.buildInitConvertRequest(getChannel(), token);
        synchronized(this){
            // If the connection has already dropped, fail before anything is sent.
            if(m_mark == -1){
                throw new ENotConnected();
            }
            // Set before sending, so the pause is already pending when the listener thread next
            // runs pauseIfMark.
            m_mark = 1;
        }
        if(DEBUG) {
            debug("sending mgram of type " +request.getType()+ ", length of request is " +request.networkLength() );
        }
        getSender().send(request);		
        if(DEBUG){
            debug("sent FT_CONVERT mgram to initiate passive convert on the paired FT broker");
        }            
        synchronized(this){
            // Looping guards against spurious wakeups; only pauseIfMark (2) or a drop (-1) ends
            // the wait.
            while(m_mark == 1){
                wait();
            }	
            if(m_mark == -1){
                throw new ENotConnected();
            }
        }
        if(DEBUG) {
            debug("ReplicationConnect: ClientListener paused");
        }
    }
	
    /**
     * Runs on the listener thread and does nothing unless a pause is pending. It sets the mark to
     * 2 and wakes pauseListener, then ends its own thread.
     */
    protected void pauseIfMark(){
        synchronized(this){
            if(m_mark != 1){
                return;
            }
            if(DEBUG) {
                debug("ReplicationConnect: About to pause the listener");
            }
            m_mark = 2;
            notifyAll();
        }
        // Called after leaving the synchronized block, so the monitor is released and
        // pauseListener can return; the ThreadDeath this raises ends the listener, which then
        // reads no more from the socket.
        Thread.currentThread().stop();
    }
	
    protected synchronized void connDroppedIBHook(){
        if(DEBUG) {
            debug("ReplicationConnect: connection dropped by " + 
                Thread.currentThread() + ", setting m_mark to -1");
        }	 
        // Setting -1 and notifying makes a waiting pauseListener throw ENotConnected instead of
        // waiting forever.
        m_mark = -1;	
        notifyAll();
    }
	
    /**
     * Returns true only when every step succeeds, from connect through sending the final convert.
     * A null channel, a rejected or malformed reply, a version mismatch, a missing security
     * principal or a refused channel attach all give false after cleanUp. Interruption becomes
     * EInterrupted.
     */
    boolean convert() throws EGeneralException
    {
        AgentRegistrar reg         = AgentRegistrar.getAgentRegistrar();
        long           token       = 0;
        String         remoteAppID = null;
        String         peerURL = null;		
        if (m_channel==null) return false;
        peerURL = m_channel.getRemoteURL();
        try{
            if(DEBUG) {
                debug("ReplicationConnect: Connecting to "+peerURL +
                    " using id = "+m_connMgr.getConnectID());
            }
            connect(peerURL);
            if (DEBUG1){
                debug("ReplicationConnect.convert: " + "Connected " + peerURL + " " + "partnerSessionVer= " + getBrokerSessionVer() + " "  + "partnerProductVer= " + getPartnerProductVersion());
            }
            Label local = new Label();
            local.setRouteLimit(1);
            //request the token from the paired broker, sending the local broker state along
            Message msg = new Message(FailoverConfig.addPrefix("CONVERT"));
            // Request body order: byte 1, local active flag, recovered state int,
            // received-connections flag. The reply is read as a long token, an int app id, then a
            // boolean, an int and a boolean for the remote state.
            msg.write((byte) 1);	
            // The local broker counts as active if replication asserts active, the broker state
            // manager reports active, or the replication broker state equals 6. The result is
            // recorded as the local role and also sent to the peer.
            boolean isLocalActive = m_connMgr.getReplicationManager().isAssertingActive() || 
            BrokerStateManager.getBrokerStateManager().isActive() || 
            m_connMgr.getReplicationManager().getBrokerState() == 6;
            m_connMgr.getReplicationManager().setLocalBrokerRole(isLocalActive);
            msg.writeBoolean(isLocalActive);
            msg.writeInt(m_connMgr.getReplicationManager().getRecoveredState());
            msg.writeBoolean(m_connMgr.getReplicationManager().hasReceivedConnections());
            msg   = getDefaultSession().request(new Envelope(msg, local));
            if(DEBUG) {
                debug("ReplicationConnect: Received reply for the GET_TOKEN convert request");
            }				
            try{						
                token = msg.readLong();
                remoteAppID = m_connMgr.setRemoteAppID(msg.readInt());
                m_connMgr.setRemoteBrokerState(msg.readBoolean(), msg.readInt(), msg.readBoolean());
                // validateDirectionOfReplication can throw EBrokerVersionMismatch, which the first
                // handler below turns into false.
                m_connMgr.validateDirectionOfReplication(getBrokerSessionVer(), getPartnerProductVersion());
            }
            catch(EBrokerVersionMismatch e){
                if(DEBUG){
                    debug("ReplicationConnect: BrokerVersionMismatch from the paired FT broker : " +e);
                    e.printStackTrace();
                }
                cleanUp();
                return false;
            }
            catch(EOFException e){
                //this means the other process rejected the GET_TOKEN request;
                if(DEBUG) {
                    debug("ReplicationConnect: Paired FT broker rejected convert request: no token returned");
                }
                cleanUp();
                return false;
            }
            catch(IOException e){
                if(DEBUG) {
                    debug("ReplicationConnect: Error reading convert reply from the paired FT broker : "+e);
                    e.printStackTrace();
                }
                cleanUp();
                return false;
            }
            if(DEBUG) {
                debug("ReplicationConnect: Received token from the paired FT broker, token = "+token);
            }	
            // The listener must be paused only after the token arrives, because the reply above is
            // read through it.
            pauseListener(token);
            if(DEBUG) {
                debug("ReplicationConnect: Listener paused");
            }
        } 
        catch (EGeneralException e){
            cleanUp();			
            throw e;
        }catch (InterruptedException e){
            cleanUp();			
            throw new EInterrupted();
        }catch (Exception e) {
            cleanUp();
            e.printStackTrace();
            return false;
        }
        //we don't need the active connect sender any more
        getClientSender().kill(true, getChannel(), false);
		
        // The security context is cloned so that setting the broker name as uid and the peer's app
        // id leaves this connection's own context unchanged.
        ClientSecurityContext csc = (ClientSecurityContext)getSecurityContext().clone();
        String uid                = Config.BROKER_NAME;
        csc.setUidAppid(uid, remoteAppID);			
        // With security enabled, the principal is looked up by the broker name; a null principal
        // stops the conversion.
        if(Config.ENABLE_SECURITY){
            csc.setPrincipal(reg.getSecurityBean().getUser(uid)); 
            if(csc.getPrincipal() == null){
                if(DEBUG){
                    debug("Conversion stop due to principal is not set in the client security context");
                }
                cleanUp();
                return false; //user not present in the broker's security db
            }
        }
        // The session context carries the token, the negotiated session version, the cloned
        // security context and the partner product version into the channel.
        ReplicationSessionContext sc = new ReplicationSessionContext(token, getBrokerSessionVer(), csc, getPartnerProductVersion());
        //attach the new connection to channel
        if (!m_channel.connect(getSocket(), ProgressSecureRandom.theSecureRandom().nextLong(), sc, true)){
             cleanUp();
            return false;
        }
        m_state = 1;
        //now cleanup the connection
        cleanUp();
        // Once the channel owns the socket, a registration or activation failure closes the
        // channel. EClientNotRegistered becomes ENotConnected, and every other failure becomes
        // EInterrupted.
        try {
            reg.connect(m_connMgr.getRemoteID(), m_connMgr.getConnection(), false);
            m_connMgr.activate();
        } catch (EClientNotRegistered e) {
            m_channel.close();
            throw new ENotConnected();
        } catch (EGeneralException e) {
            m_channel.close();
            throw new EInterrupted();
        } catch (IOException e) {
            m_channel.close();
            throw new EInterrupted();
        } catch (InterruptedException e) {
            m_channel.close();
            throw new EInterrupted();
        }        
        // The channel listener is started before the final FT_CONVERT mgram goes out.
        m_channel.startListener();
        //Let the recipient know that it can start listening for this one
        IMgram request = m_connMgr.buildFinalConvertRequest(getChannel(), token);
        if(DEBUG){
            debug("ReplicationConnect: Sending FT_CONVERT mgram to complete passive convert on the paired FT broker");
        }
        //now send the final convert mgram
        try{
            // This connection's client sender was killed above, so the final mgram goes through
            // the registered client for the remote id. If sending fails, false is returned and
            // postConnect is skipped.
            reg.getClient(m_connMgr.getRemoteID()).sendThrough(request);
        }catch(Exception ex){
            ex.printStackTrace();
            return false;
        }
        m_connMgr.postConnect();
        if(DEBUG) {
            debug("ReplicationConnect: Connected!!!!!!!!!!!!!!!");
        }
        return true;
    }
	 
    /**
     * Delegates the selection of the session version
     * to the connection manager.
     */
     public byte selectSessionVer(byte defaultSessionVer, byte ServerSessionVer) {
         return m_connMgr.selectSessionVer(defaultSessionVer,  ServerSessionVer);
     }
}
