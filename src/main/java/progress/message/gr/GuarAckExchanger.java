/*
 * Runs one exchange of guaranteed-delivery acknowledgements with a peer broker over a shared
 * Session. The constructor registers a request handler bound to GUAR_REQ_SUBJ, registers an
 * unbound reply handler and starts an inactivity monitor thread. doExchange sends the first
 * solicit on the client side, then waits on this object's monitor. handleRequest answers a
 * matching peer request with batches of tracking numbers. On the broker side it first sends its
 * own solicit, so each side holds a request from the other. handleReply marks the remote side done
 * on a final reply, or applies ack batches and answers the stored remote request with our final
 * reply; the exchange ends when both done flags are set, the connection drops or abort runs.
 */
package progress.message.gr;

import com.bradetec.mq.components.BrokerComponent;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.client.EGeneralException;
import progress.message.client.EInterrupted;
import progress.message.client.ENetworkFailure;
import progress.message.util.ArrayUtil;
import progress.message.util.DebugState;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.DebugThread;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.Message;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.Solicitation;

/**
 *
 * <P> This class exchanges guaranteed delivery ack info
 * with a DRA peer.
 *
 */

final class GuarAckExchanger extends DebugObject
{
    /**
     * Cap on tracking numbers in one reply: 4500 acks go out as replies of 2000, 2000 and 500,
     * with the more flag true, true and false.
     */
    private static final int MAX_ACKS_PER_MSG = 2000; // Max acks per msg
    /**
     * Subject the request handler binds to and both solicit methods address, so each side's
     * requests reach the other's handleRequest.
     */
    public static final String GUAR_REQ_SUBJ = "$ISYS.GR.ACK_EXCHANGE";
    private static final int TYPE_PUBSUB = 1;
    /**
     * Type byte written after the two flags of every non-final reply; handleReply reads tracking
     * numbers only when the byte equals this value.
     */
    private static final int TYPE_QUEUE = 2;

    /**
     * Used by the monitor thread both as its sleep period and as the allowed gap since
     * m_lastAccessTime; both are in milliseconds, since they go to sleep and are compared with
     * currentTimeMillis differences.
     */
    private  long GAX_TIMEOUT = Config.ACKEXCHANGE_TIMEOUT;

    /**
     * m_localId and m_token go into our solicit body; an incoming request must carry m_remoteId
     * and m_token or handleRequest discards it.
     */
    private long m_localId;
    private long m_remoteId;
    private long m_token;

    /**
     * Supplies the tracking numbers we send and receives the acknowledgements and completion calls
     * from handleReply.
     */
    private RemoteBroker m_remoteBroker;
    private Connection m_con;
    private Session m_ssn;

    private MessageHandler m_reqMH;
    private MessageHandler m_repMH;

    /**
     * True when this side starts the exchange in doExchange; otherwise our solicit is sent only
     * after the peer's request arrives.
     */
    private boolean m_isClient;

    /**
     * Set after our final reply has been sent; m_remoteReqDone is set when the peer's final reply
     * arrives, and doExchange waits for both.
     */
    private boolean m_localReqDone;
    private boolean m_remoteReqDone;

    /**
     * Our outgoing solicit; cancelled by cleanUp and by whichever handler sets the second done
     * flag.
     */
    private Solicitation m_localReq;
    /**
     * The peer's request, kept so handleReply can answer it with our final reply; handleReply
     * waits until handleRequest sets it.
     */
    private Envelope m_remoteReq;

    /**
     * Last failure recorded by a handler or by doExchange; doExchange rethrows it after cleanUp.
     */
    private EGeneralException m_err;

    /**
     * True while a handler runs, so abort can wait for both handlers before it forces completion.
     */
    private boolean m_repHandlerRunning;
    private boolean m_reqHandlerRunning;


    private boolean DEBUG1;

    /**
     * Refreshed under the monitor by both handlers; the monitor thread aborts when it falls more
     * than GAX_TIMEOUT behind.
     */
    private long m_lastAccessTime;

    private GAXMonitorThread m_activityMonitorThread;

    /**
     * Set by notifyConnDropped so doExchange stops waiting even if the done flags are unset.
     */
    private boolean m_connDropped;

    GuarAckExchanger(Session ssn, long localId,
                     long remoteId, long token,
                     boolean localIsClient, RemoteBroker parent)
        throws EGeneralException
    {
        super( null);
        if( DebugState.GLOBAL_DEBUG_ON)
            debugName( "GuarAckExchanger " + this.hashCode());
        // Verbose tracing is enabled by bit 0x40 of debugFlags.
        DEBUG1 = (debugFlags & 0x40) > 0;
        if (DEBUG1)
            {
                debug("Constructor: localId= " + localId);
                debug("Constructor: remoteId= " + remoteId);
                debug("Constructor: localIsClient= " + localIsClient);
                debug("Constructor: token= " + token);
            }
        try {
            m_localId = localId;
            m_remoteId = remoteId;
            m_token = token;
            m_isClient = localIsClient;
            m_ssn = ssn;
            m_con = ssn.getConnection();
            m_remoteBroker = parent;

            if( DebugState.GLOBAL_DEBUG_ON)
            {
                debugName("GuarAckExchanger " + m_remoteBroker.getNodeName() + " " +
                    hashCode());
            }

            if(DEBUG1)
                debug("m_remoteBroker= " + m_remoteBroker.hashCode());

            // Set before the monitor starts, so its first check measures from construction.
            m_lastAccessTime = System.currentTimeMillis();

            m_activityMonitorThread = new GAXMonitorThread( "GuarAckExchanger Thread "+hashCode()+" RB"+m_remoteBroker.hashCode());
            m_activityMonitorThread.start();

            // Wraps handleRequest so an InterruptedException restores the thread's interrupt flag
            // instead of escaping the callback.
            m_reqMH = new MessageHandler(new IMessageHandler() {
                    public void handleMessage(Session ssn, Envelope req) {
                        try {
                            handleRequest(req);
                        }
                        catch(InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });

            m_reqMH.setName("DRA GuarAck request handler");
            // Only the request handler is bound to the subject; the reply handler receives replies
            // because both solicit methods pass m_repMH.
            m_reqMH.bind(GUAR_REQ_SUBJ);
            m_con.addMessageHandler(m_reqMH);

            if( DEBUG)
                debug("Session= " + m_ssn + " Binding to " + GUAR_REQ_SUBJ);

            m_repMH = new MessageHandler(new IMessageHandler() {
                    public void handleMessage(Session ssn, Envelope resp) {
                        try {
                            handleReply(resp);
                        }
                        catch(InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                });

            m_repMH.setName("DRA GuarAck reply handler");
            m_con.addMessageHandler(m_repMH);
        }
        catch (EGeneralException e) {
            // On failure both flags are set so nothing waits, handlers and the monitor thread are
            // removed, then the error is rethrown.
            m_remoteReqDone = true;
            m_localReqDone = true;
            m_err = e;
            cleanUp();
            throw e;
        }

        if (DEBUG1)
            debug("Created GuarAckExchanger; token= " + m_token);

    }

    //****************************************************************
    // This method kicks off a guar ack sync up with the
    // remote broker.  On the client side it sends a request as soon
    // as this method is invoked.  On the broker side it does nothing
    // untill a request is received from the remote broker.
    //
    //****************************************************************

    void doExchange() throws EGeneralException
    {

        synchronized( this) {
            try {
                if(DEBUG)
                    debug("doExchange: starting exchange");

                // Only the client solicits first; the broker side solicits from handleRequest when
                // the client's request arrives.
                if (m_isClient)
                    sendClientSolicit();

                if(DEBUG)
                    debug("doExchange: waiting for exchange");

                while (!(m_localReqDone && m_remoteReqDone) && !m_connDropped) {
                    try {
                        // The interrupt flag is checked before each wait; an interrupt becomes
                        // EInterrupted, which the outer catch stores in m_err.
                        if(Thread.interrupted())
                            throw new InterruptedException();
                        wait();
                        if(DEBUG)
                            debug("doExchange: m_localReqDone= " + m_localReqDone
                                  + " m_remoteReqDone= " + m_remoteReqDone);
                    }
                    catch (InterruptedException e) {
                        throw new EInterrupted();
                    }
                }
            }
            catch (EGeneralException e) {
                // Storing instead of throwing lets cleanUp run, outside the lock, before the error
                // is rethrown below.
                m_err = e;
            }
        }

        cleanUp();

        if( DEBUG)
            debug("doExchange: Exchange Complete");


        if (m_err != null)
            throw m_err;

    }


    /**
     * Wakes doExchange so it can finish without both done flags.
     */
    synchronized void notifyConnDropped()
    {
        m_connDropped = true;
        notifyAll();
    }

    //****************************************************************
    // This method cancels the local request, removes the MessageHandler
    // instances and stops the activity monitor thread.
    //****************************************************************

    void cleanUp()
    {
        if (DEBUG)
            debug("CleanUp: cleaning up");

        // Cancelling stops further replies to our solicit from reaching m_repMH.
        if (m_localReq != null)
            m_localReq.cancel();

        try {
            if (m_reqMH != null)
                 m_con.removeMessageHandler(m_reqMH);
        }
        catch (EGeneralException e) {}

        try {
            if (m_repMH != null)
                 m_con.removeMessageHandler(m_repMH);
        }
        catch (EGeneralException e) {}

        // The interrupt is skipped on the monitor thread itself, which reaches here through abort
        // and is already exiting.
        if( Thread.currentThread() != m_activityMonitorThread
            && m_activityMonitorThread.isAlive())
            m_activityMonitorThread.interrupt();

        if(DEBUG1)
          debug("cleanup: token= " + m_token + " GAX handlers have been shut down");

        if (DEBUG1)
            debug("cleanup: m_localReqDone= " + m_localReqDone + " m_remoteReqDone= " + m_remoteReqDone);

    }


    void abort()
    {

        if(DEBUG)
            debug("aborting");

        synchronized(this) {

            boolean interrupted = false;
            // Waits until no handler is running or the thread is interrupted; an
            // InterruptedException from wait is remembered and the flag restored afterwards.
            while (!Thread.interrupted() &&
                   (m_reqHandlerRunning || m_repHandlerRunning))
            {
              try {
                  wait();
              }
              catch(InterruptedException e) {
                  interrupted = true;
              }
            }

            if (interrupted)
                Thread.currentThread().interrupt();

            // Forcing both flags ends doExchange's wait even though the exchange did not complete.
            m_remoteReqDone = true;
            m_localReqDone = true;

            // We notify waiters of completion
            notifyAll();
        }

        cleanUp();             // shutdown message handlers etc.
        if (DEBUG1)
            debug("abort complete: m_localReqDone= " + m_localReqDone + " m_remoteReqDone= " + m_remoteReqDone);


    }

    //****************************************************************
    // Processes an ack exchange request received from a remote broker.
    // This method expects the body of the message to contain two longs,
    // one containing the broker ID of the remote broker that send the
    // request (the receipient of the reply), the other containing the
    // request token.  In response to a valid request it sends one or
    // more replies to the the remote broker.  The replies contain
    // the tracking numbers of all of the in doubt-messages that
    // this broker is currently holding.
    //****************************************************************

    void handleRequest(Envelope req)
        throws InterruptedException
    {
        synchronized( this)
        {
            // Marked running so abort waits for this handler to finish.
            m_reqHandlerRunning = true;
        }
        try {
            Message m = req.getMessage();

            byte[] body = m.getBody();

            // Body layout written by the peer's solicit: its broker id at offset 0 and the token
            // at offset 8.
            long remoteId = ArrayUtil.readLong(body, 0);
            long token = ArrayUtil.readLong(body, 8);

            if (DEBUG) debug("handleRequest: got remote request token= " + token);

            // A request whose id or token differs, such as one from an older exchange, is ignored
            // without touching state.
            if (remoteId != m_remoteId || token != m_token) {
                if(DEBUG1)
                  debug("handleRequest: discarding remote request for Id " + remoteId + " token = " + token + "; Expecting " + m_remoteId + " " + m_token);
                return;
            }

            synchronized (this) {
                m_lastAccessTime = System.currentTimeMillis();
                // Storing the request and notifying releases handleReply, which waits for it
                // before sending our final reply.
                m_remoteReq = req;
                notifyAll();
            }


            // The broker side answers the client's request with its own solicit, so the client
            // also gets a request to send its final reply to.
            if (!m_isClient) {
               sendBrokerSolicit();
            }

//====================================================================
// This call ensure that all the messages have been processed and
// their acks written to the log file.

            AgentRegistrar.getAgentRegistrar().getLogManager().flush();

//====================================================================

            int numAcks = m_remoteBroker.getNumXOnceQMsgs();
            // numAcks counts down as batches are sent; the enumeration must yield at least this
            // many elements.
            if (DEBUG) debug("handleRequest: sending replies: numAcks to send= " + numAcks);

            Enumeration enu = m_remoteBroker.getXOnceQMsgTrackNums();

            // The loop runs at least once, so with zero acks one reply with no tracking numbers
            // and more=false is still sent, letting the peer finish.
            for (;;) {
                int numInMsg = Math.min(numAcks, MAX_ACKS_PER_MSG);

                boolean more = (numInMsg < numAcks);

                // Reply layout: final flag false, more flag, type byte, then one long per tracking
                // number.
                Message rep = new Message();

                // Final reply flag
                rep.writeBoolean(false);

                // More flag
                rep.writeBoolean(more);

                rep.writeByte(TYPE_QUEUE);

                for (int i = 0; i < numInMsg; i++) {
                    long inDoubtId = ((Long)enu.nextElement()).longValue();
                    rep.writeLong(inDoubtId);
                }

                // Sent as a reply to the peer's request, so it arrives at the peer's reply
                // handler.
                m_ssn.reply(rep, req);
                numAcks -= numInMsg;

                if( DEBUG) debug("handleRequest: sending replies: sent 1 reply; more= " + more);

                if (numAcks <= 0)
                    break;
            }

            if (DEBUG) debug("handleRequest: all acks sent");

        }
        catch (IOException e)
        {
            if (DEBUG)
                {
                    debug("handleRequest: Exception in request handler, aborting: " + e);
                    if( DEBUG)
                        BrokerComponent.getComponentContext().logMessage( e, 2);
                }

            // Any IOException that is not an EGeneralException is wrapped as ENetworkFailure 151.
            // The running flag is cleared before abort, so abort does not wait on this thread.
            synchronized (this) {
                if (e instanceof EGeneralException)
                    m_err = (EGeneralException)e;
                else
                {
                    if( DEBUG)
                        BrokerComponent.getComponentContext().logMessage( e, 2);
                    m_err = new ENetworkFailure(151, e.toString());
                }

                m_reqHandlerRunning = false;
            }
            abort();
        }
        finally
        {
            synchronized( this)
            {
                // Runs on every path, so abort and doExchange are always woken once this handler
                // stops.
                m_reqHandlerRunning = false;
                notifyAll();
            }
        }

    }


    //****************************************************************
    // Processes a message from the remote broker.
    //****************************************************************
    void handleReply(Envelope resp)
        throws InterruptedException
    {
        // Records an interrupt so the thread's flag can be restored after the finally block.
        boolean interrupted = false;  // true if method was interrupted

        synchronized( this)
        {
            m_repHandlerRunning = true;
            m_lastAccessTime = System.currentTimeMillis();
        }
        try {
            Message m = resp.getMessage();

            // The first boolean separates the peer's final reply from a batch of acknowledged
            // tracking numbers.
            boolean finalReply = m.readBoolean();
            if (finalReply)
            {
                if (DEBUG)
                    debug("handleReply: got final reply; remote has completed processing our acks");

                m_remoteBroker.allXOnceQAcksDone();

                synchronized (this) {
                    // If our final reply is already sent, this reply completes the exchange, so
                    // our solicit is cancelled.
                    if (m_localReqDone)
                        m_localReq.cancel();

                    m_remoteReqDone = true;

                    if (DEBUG)
                        debug("handleReply: Remote Request Done");

                    notifyAll();
                }

                if (DEBUG) debug("handleReply: done processing final reply");
            }
            else
            {
                if (DEBUG) debug("handleReply: got reply to our request");

                boolean more = m.readBoolean();
                // For a TYPE_QUEUE batch, the more flag says whether further batches follow.
                int type = m.readByte();

                int ct = 0;
                try
                {
                   // A type byte other than TYPE_QUEUE reads no tracking numbers, but the more
                   // flag is still acted on below.
                   switch( type)
                   {
                       case TYPE_QUEUE:
                           // Reads longs until the body runs out; the EOFException caught after
                           // the switch ends the loop normally.
                           while (true)
                           {
                               long tracking = m.readLong();
                               m_remoteBroker.inDoubtQMsgAcknowledged(tracking);
                               ct++;
                           }
                   } // switch
                }
                catch (EOFException e) {}
                if( DEBUG) debug("handleReply: finished processing reply; " + ct + " messages acknowledged");


                // After the last batch, the remote broker is told all acks arrived, then our final
                // reply goes out.
                if (!more)
                {
                    if( DEBUG) debug("handleReply: no more (nonfinal) replies");

                    // don't handle interrupts for the next call
                    m_repMH.setOkToInterrupt(false);
                    m_remoteBroker.allInDoubtQAcksReceived();
                    m_repMH.setOkToInterrupt(true);
                    if (m_repMH.wasInterrupted())
                    {
                        interrupted = true;
                        m_repMH.setInterrupted(false);
                        throw new EInterrupted();
                    }
                    else
                    {
                        synchronized(this) {
                            // The peer's request may not have arrived yet when its last batch
                            // does, so this waits until handleRequest stores it.
                            while(!Thread.interrupted() && m_remoteReq == null)
                            {
                                try {
                                    wait();
                                }
                                catch (InterruptedException e) {
                                    interrupted = true;
                                    throw new EInterrupted();
                                }
                            }
                        }

                        if( DEBUG) debug("handleReply: sending our final reply; completed processing of acks");

                        Message rep = new Message();

                        // Final reply flag
                        rep.writeBoolean(true);

                        // The peer's handleReply reads this true flag as our final reply.
                        m_ssn.reply(rep, m_remoteReq);

                        synchronized(this) {
                            // If the peer's final reply is already in, this step completes the
                            // exchange, so the solicit is cancelled.
                            if (m_remoteReqDone)
                                m_localReq.cancel();
                            m_localReqDone = true;
                            if (DEBUG)
                                debug("handleReply: Local Request Done");
                            notifyAll();
                        }
                        if( DEBUG) debug("handleReply: final reply sent");
                    }
                }
            }
        }
        catch (IOException e)
        {
            if (DEBUG)
            {
                debug("Exception in reply handler, aborting: " + e);
                if( DEBUG)
                    BrokerComponent.getComponentContext().logMessage(e, 2);
            }

            synchronized(this) {
                if (e instanceof EGeneralException)
                    m_err = (EGeneralException)e;
                else
                {
                    if( DEBUG)
                        BrokerComponent.getComponentContext().logMessage(e, 2);

                    m_err = new ENetworkFailure(151, e.toString());
                }
                m_repHandlerRunning = false;
            }

            abort();
        }
        finally
        {
            synchronized(this)
            {
                m_repHandlerRunning = false;
                notifyAll();
            }
        // Restores the interrupt flag after the running flag is cleared and waiters are notified.
        if (interrupted)
            Thread.currentThread().interrupt();
        }
    }

    //****************************************************************
    // Sends the client side request solicitation.
    //****************************************************************

    private void sendClientSolicit() throws EGeneralException
    {
        if( DEBUG) debug("sendClientSolicit: sending client side solicit");

        // Create a Label with a route limit of 1.
        Label local = new Label();
        local.setRouteLimit(1);

        // Create and send the request solicitation
        Message req = new Message(GUAR_REQ_SUBJ);
        // Body layout the peer's handleRequest reads: our broker id at offset 0 and the token at
        // offset 8.
        req.writeLong(m_localId);
        req.writeLong(m_token);

        // Replies to this solicit are delivered to m_repMH.
        m_localReq = m_ssn.solicit(new Envelope(req, local), m_repMH);
    }


    private void sendBrokerSolicit()
        throws EGeneralException
    {
        if( DEBUG) debug("sendBrokerSolicit: sending broker side solicit");

        // Create and send the request solicitation
        Message req = new Message(GUAR_REQ_SUBJ);
        req.writeLong(m_localId);
        req.writeLong(m_token);

        if (DEBUG) debug("Soliciting to " + m_remoteBroker.getClientID());

        // The broker side addresses the peer by client id through RouterSession, so m_ssn must be
        // a RouterSession here.
        m_localReq = ((RouterSession)m_ssn).solicit(m_remoteBroker.getClientID(), req, m_repMH, 0);
    }


  /*package*/ class GAXMonitorThread extends DebugThread
    {
        /*package*/ GAXMonitorThread( String name)
        {
            super( name);
        }
        public void threadMain()
        {
            if( DEBUG1)
                debug( "Thread starting; timeout= " + GAX_TIMEOUT);
            boolean abort = false;
            // interrupted() is the static Thread method, so it checks and clears this thread's
            // flag; an interrupt from cleanUp ends the loop.
            while( !this.interrupted())
            {
                try {
                    sleep(GAX_TIMEOUT);
                } catch (InterruptedException ex) {
                    if( DEBUG1)
                        debug("GAX Monitor thread has been interrupted ");
                    break;
                }
                long currentTime = System.currentTimeMillis();
                synchronized (GuarAckExchanger.this)
                {
                    // With a 60000 ms timeout, an exchange last active 70000 ms ago fails this
                    // check and causes an abort; 50000 ms keeps it running.
                    if(currentTime - GuarAckExchanger.this.m_lastAccessTime <= GAX_TIMEOUT) continue;

                    // exchange connection should be torn down
                    // because it hasn't been used in a long time.
                    abort = true; break;
                }
            }
            if(abort) {
                if( DEBUG1)
                    debug("GAX Monitor thread calling GAX abort ");
                // abort is called outside the lock, since it takes the monitor itself; its cleanUp
                // skips interrupting this thread.
                GuarAckExchanger.this.abort();
            }
            if( DEBUG1)
                debug("GAX Monitor thread exiting ");
        }
    }

}
