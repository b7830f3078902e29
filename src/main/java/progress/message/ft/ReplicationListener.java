/*
 * Listener bound to one ReplicationChannel that reads mgrams from the paired FT broker and routes
 * them. Requests and replies go to the base handling; other normal mgrams, acks and selected
 * unexpected types go to the ConnectionManager. preconnectLoop optionally sends a new-channel
 * request, then accepts only a convert mgram, which the channel handles, while the
 * challenge/response and sender connection steps are skipped. m_id records the channel's socket id
 * at construction, so the error paths can tell whether the channel has since moved to another
 * socket.
 */
package progress.message.ft;

import java.io.IOException;

import progress.message.broker.AgentConnection;
import progress.message.broker.AgentListener;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.AgentSender;
import progress.message.broker.Config;
import progress.message.client.EIntegrityCompromised;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.zclient.BrokerConnectHandshaker;
import progress.message.zclient.EMgramFormatError;
import progress.message.zclient.EUnexpectedMgram;
import progress.message.zclient.IStateEvent;
import progress.message.zclient.Sender;
import progress.message.zclient.SessionConfig;

/**
 *  This class extends the standard Broker listener to handle
 *  replication traffic from the paired FT broker.
 *
 */
final class ReplicationListener extends AgentListener
{
    private ReplicationManager    m_rm;
    private ConnectionManager     m_cm;
    private long                  m_adminClientId;
    private String                m_collective                 = null;
    private String                m_adminClientDirectedAddr    = null;
    private ReplicationChannel    m_channel = null;
    /**
     * Compared with the channel's current socket id in the preconnectLoop error handlers and in
     * fatalError; a mismatch means this listener belongs to an older socket.
     */
    private long                  m_id = -1;
	
    ReplicationListener(AgentConnection con, ReplicationManager rm) throws IOException {
        super("ReplicationListener of", con);	    
        m_rm = rm;	    
        m_cm = m_rm.getConnectionMgr();
        m_channel = (ReplicationChannel)con;
        m_id = con.getSocketId();
        AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();	
        m_adminClientId = reg.getAdminConnection().getClientId();	
        m_adminClientDirectedAddr = SessionConfig.getDirectedSubject(
            reg.getAdminConnection().getEffectiveUid(), 
            reg.getAdminConnection().getApplicationId(),
            reg.getCollective(),
            Config.BROKER_UID,
            "Swizzle");		
    }    	
	
    protected void setClientSessionVer(byte clientSessionVer)
    {
        super.setClientSessionVer(clientSessionVer);
    }	
	
    /**
     * Handle pings, they are directed at the entire 
     * Broker.
     */
    protected void handlePing(IMgram m) throws EUnexpectedMgram
    {	
        //let the ReplicationChannel see the ping before the default handling
        m_channel.handlePing(m);
        super.handlePing(m);	
    }
	
    /**
     * Received ack from paired FT broker.
     * Pass the ack to ConnectionManager.
     */
    protected void handleAck(IMgram m)
    {
        // Acks go only to the ConnectionManager; the base ack handling is not called.
        m_cm.rcvdReplicationAck(m);		
    }
	
    protected void handleNormal(IMgram m) throws EIntegrityCompromised
    {	
        //Received replication mgram, pass it to ConnectionManager.
        if (m.isRequest() || m.isReply()) {
            try {
                super.handleNormal(m);
            } catch (InterruptedException e) {
                throw new EAssertFailure("queueMsg() interrupted in deliverToQueues()");
            }		
        } else {		   	    
            m_cm.rcvdReplicationMgram(m);	   	   		
        }	    
    }	
         
    /**
     * When true, preconnectLoop first sends a new-channel request carrying the session id and
     * socket id before it reads anything.
     */
    private boolean m_activeConnect = false;
    
    void setActiveConnect(boolean b) {
        m_activeConnect = b;
    }
    
    protected void preconnectLoop(BrokerConnectHandshaker handshaker)
        throws IOException, EMgramFormatError, EUnexpectedMgram
    {
        if(DEBUG){
            debug("entering preconnectLoop()...");
        }
        try {
            if (m_activeConnect) {
                AgentSender as = m_channel.getAgentSender();
                // A missing agent sender is reported as an IOException so that it takes the same
                // failure path as a read error below.
                if (as == null)
                    throw new IOException();
                as.send(m_rm.getConnectionMgr().buildNewChannelRequest(
                    0, m_channel.getSessionContext().getSessionId(),
                    m_channel.getSocketId()));
            }
            // Exactly one mgram is read here. Types 1 and 4, which the debug message describes as
            // a new-session attempt, and any type other than 22 are rejected; 22 is passed to the
            // channel as a convert.
            IMgram m = m_converter.createMgram(m_is);
            switch(m.getType()){
                case 1:
                case 4:
                if(DEBUG){
                    debug("Peer is attempting to establish a new session.");
                }
                throw new EUnexpectedMgram(m);
            case 22:
                {
                m_channel.handleConvert(m);
                break;
                }		    
            default:
                throw new EUnexpectedMgram(m);
            }
        }catch(IOException ioe){
            // If the channel now has a different socket id, for example 5 at construction but 6
            // now, this listener drops its connection reference. Otherwise it marks a failed
            // connect attempt. Either way the error is rethrown; the same rule applies in the two
            // handlers below.
            if (m_id != m_channel.getSocketId())
                m_connection = null;
            else
                m_failedConnectAttempt = true;
            throw ioe;
        }catch(EMgramFormatError mfe){
            if (m_id != m_channel.getSocketId())
                m_connection = null;
            else
                m_failedConnectAttempt = true;
            throw mfe;
        }catch(EUnexpectedMgram ume){
            if (m_id != m_channel.getSocketId())
                m_connection = null;
            else
                m_failedConnectAttempt = true;
            throw ume;
        }
        if(DEBUG){
            debug("exiting preconnectLoop()...");
        }
    }
	
    protected void connectLoop(BrokerConnectHandshaker handshaker)
    {
        //As this is a broker to broker connection there is no need for the 
        //challenge / response that is run on client connections
        if(DEBUG) {
            debug("connectLoop(): skipping C/R handshake");
        }
    }
	
    /**
     * Set the thread name
     */
    protected void setThreadName()
    {	
        String name = m_threadNamePrefix;
        // The channel and socket id are added only while the connection reference is set;
        // preconnectLoop may have cleared it.
        if (null != m_connection) {
            name +=  " " + (ReplicationChannel)m_connection;
            name +=  ", socketId=" + m_connection.getSocketId();
        }
        setThreadName(name);
    }
	
    /**
     * Intentionally does not connect the sender
     * on the connection.
     */
    protected void connectSender() throws Exception {}
	
    protected boolean handleUnexpectedMgramType(IMgram m, int phase)
    {	    
        // Only phase 2 is handled here; false in any other phase leaves the mgram to the base
        // class as unexpected.
        if (phase != 2)
            return false;
        // Types 24, 25 and 29 break out to rcvdReplicationMgram, with 24 also logged under DEBUG.
        // Type 34 goes to rcvdReplicationRequest, and any other type returns false.
        switch(m.getType()){
        case 24:
            if(DEBUG){
                IStateEvent evt = m.getStateEventHandle().getStateEvent();
                debug("Evt Received: "+evt);    
            }
            break;
        case 25:
        case 29:
            break;
        case 34:
            {
            if(DEBUG){
                debug("Replication request/reply mgram received.");
            }
            m_cm.rcvdReplicationRequest(m);
            return true;
            }
	default:
            return false;
	}
        m_cm.rcvdReplicationMgram(m);
        return true;
    }
	
    protected void fatalError(IMgram m, int c)
    {
        // A nonzero channel number is only logged; the handling is the same as the single-argument
        // overload.
        if(DEBUG && (c != 0)){
            debug("fatalError() - message received on non-existent channel "+c);
        }
        fatalError(m);
    }

    protected void fatalError(IMgram m)
    {	    
        // Acts only when the channel is not shutting down and still uses this listener's socket.
        // When reset returns true and replication is not shutting down, it reports the disconnect,
        // and it restarts connecting only if ReplicationChannel.getActiveChannelCount is above 0.
        if (!m_channel.isShuttingDown() && m_id == m_channel.getSocketId()) {
            if (m_channel.reset()) {
                if (!m_rm.isShuttingDown()) {
                    m_rm.onDisconnect(m_channel);
                    if (ReplicationChannel.getActiveChannelCount() > 0)
                        m_channel.startConnectThread();
                }
            }   
        }   
    }
	
    /**
     * Stop the sender for this listener
     */
    protected void stopSender()
    {
        // The sender is the channel's own, since connectSender never connects one for this
        // listener; it is interrupted only if it is still alive.
        Sender sender = m_channel.getSender();
        if (sender != null && sender.isAlive()) {
            sender.interrupt();
        }
    }
}
