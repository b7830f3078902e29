/*
 * Keeps each durable subscriber's broker roles (active, previous and restoring broker) consistent
 * with neighboring brokers. Incoming events reach handleMessage. okToApplyEvent decides whether
 * the remote view or the local view wins. compareAndUpdateCC merges a remote description into the
 * local client context by registering, disconnecting, resubscribing and reconnecting it under the
 * context lock and a registry-update mark. The same merge step is reused for ping replies and for
 * both phases of the neighbor handshake, where lists of durables are exchanged and leftovers are
 * unsubscribed. The send methods broadcast the matching events through InterbrokerHook, and the
 * handle*Notification methods adjust the proxying handle's inbound-proxy sets. In local state, a
 * context whose own id fills a broker role stands for this broker; in remote info, the pair
 * Config.BROKER_UID/"Broker" does.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import progress.message.broker.durable.CWADSInfo;
import progress.message.broker.durable.CWADSInfoOp;
import progress.message.broker.durable.CWADSListXferOp;
import progress.message.broker.durable.CWADSListXferReplyOp;
import progress.message.broker.durable.CWADSPingOp;
import progress.message.broker.durable.CWADSPingReplyOp;
import progress.message.broker.durable.EDurableOperationException;
import progress.message.broker.durable.ESubscriptionNotFound;
import progress.message.broker.durable.ICWADSInfo;
import progress.message.broker.parser.ParseException;
import progress.message.broker.parser.TokenMgrError;
import progress.message.client.EConnectFailure;
import progress.message.client.EGeneralException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.client.EUserAlreadyConnected;
import progress.message.client.Username;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.net.ISocket;
import progress.message.resources.prMessageFormat;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ClientSecurityContext;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Message;
import progress.message.zclient.Session;

public final class CWADSMessageHandler
    extends DebugObject
    implements IMessageHandler
{
    private static int nextSubscriptionId = 1;



    // constants for various event types that we handle here
    public static final int CWADS_UPDATE 					= 100;
    /**
     * The codes are not contiguous. isStateEventType treats DISCONNECT, STARTDELIVERY and
     * STOPDELIVERY as state events, and for those a match on the local previous broker does not
     * make the local side defer in okToApplyEvent.
     */
    public static final int CWADS_NEW_PREVIOUS_NOTIFICATION                = 104;
    public static final int CWADS_UNSUBSCRIBE				= 102;
    public static final int CWADS_DISCONNECT				= 103;
    public static final int CWADS_STARTDELIVERY            = 111; 
    public static final int CWADS_STOPDELIVERY             = 113;  

    // reply codes
    public static final int CWADS_SUCCESS = 0;
    /**
     * handleMessage passes these two codes to sendReply, and also passes -10, -22 and -24 directly
     * for particular exceptions.
     */
    public static final int CWADS_FAILURE = - 1; 

    /**
     * Sentinel uid and appid in remote info meaning that no broker holds the role. It is compared
     * case-sensitively in most places but with equalsIgnoreCase in compareAndUpdateCC and
     * getSenderPreviousCC.
     */
    public static final String CWADS_INACTIVE = "$INACTIVE";

    //Reconcile debugging.
    private boolean DEBUG_RECONCILE = false;
    /**
     * Flag mask handed to checkDebugFlags in the constructor; DEBUG_RECONCILE gates the handshake
     * and list-transfer traces separately from DEBUG.
     */
    private int DEBUG_RECONCILE_MASK = 512;

    /**
     * Registrar used for every lookup, lock, connect, disconnect and subscribe below; the
     * constructor registers this handler with it.
     */
    private AgentRegistrar m_reg;
    /**
     * Single request buffer that handleMessage reloads at the start of each call and reads
     * throughout the call, so concurrent handleMessage calls on one instance would overwrite each
     * other's request.
     */
    private final CWADSInfo    m_currentRequest = new CWADSInfo();

    /**
     * Creates the handler and registers it with the registrar.
     * @param reg the agent registrar.
     */
    public CWADSMessageHandler(AgentRegistrar reg) 
    {
        // A debug name is passed only when global debugging is on; otherwise the superclass gets
        // null.
        super(DebugState.GLOBAL_DEBUG_ON ? "CWADSMessageHandler" : null);
        m_reg = reg;
        // Gives the registrar a reference back to this handler before any message can arrive.
        m_reg.setCWADSMsgHandler(this);
        DEBUG_RECONCILE = checkDebugFlags(DEBUG_RECONCILE_MASK);
    }


    /**
     * This is the handler for a CWADS Subscription request.
     */
    public final void handleMessage(Session s, Envelope env)
    {
        // This outer try only catches IOException, which is logged at level 2 with no reply; every
        // other checked exception is mapped to a reply code by the inner catches.
        try { 
            Message req = env.getMessage(); 
            // Everything below reads the type, ids, timestamps and roles from m_currentRequest
            // rather than from req.
            m_currentRequest.loadFromRequest(req);
            
            if (DEBUG) 
            { 
                debug("handling request: " + m_currentRequest);  
            }

            
            //Lookup the client related to this event
            IClientContext senderCC = null;
            // A sender that is not registered here leaves senderCC null; it is then only skipped
            // where delivery-finished mgrams would be sent back to it.
            try { senderCC = m_reg.getClient(m_currentRequest.calcSenderClientId()); }
            catch (EClientNotRegistered ecnr) { }
            
            // Computed before the UPDATE branch, although UPDATE does not use it:
            // compareAndUpdateCC takes the id from the info itself.
            long targetID   = m_currentRequest.calcTargetClientId();
            IClientContext targetcc = null;

            try
            {
                // Handle the CWADS_UPDATE events first -- these
                // have different processing since we might not
                // have a local context for the target at this
                // point in time.
                if (m_currentRequest.getType() == CWADS_UPDATE)
                {
                    // UPDATE skips lockContext because the target may not exist locally yet;
                    // compareAndUpdateCC registers new "$DURABLE$" contexts itself and manages its
                    // own locking. targetcc stays null, so the finally block unlocks nothing on
                    // this path.
                    if (!compareAndUpdateCC(null, m_currentRequest))
                        sendReply(env, CWADS_FAILURE);

                    return;
                }

                // Fetch and lock the target connection context.
                targetcc = m_reg.lockContext(targetID);

                // Ignore targets that are not durable
                if (targetcc != null && !targetcc.isDurable()) 
                {
                    if (DEBUG) 
                    {
                        debug("invalid CWADS event: -" + "\n" + m_currentRequest);
                    }
                    
                    // A non-durable target is unlocked and then treated exactly like a missing one
                    // in the switch below.
                    targetcc.unlock();
                    targetcc = null;
                }

                // okToApplyEvent determines whether or not the contents of the
                // event are OK to apply. The target can be null here; the
                // handling below treats a null target as an event that is not
                // applied.
                if (targetcc != null && !okToApplyEvent(targetcc, m_currentRequest, m_currentRequest.getType()))
                {
                    if (DEBUG) 
                    {
                        debug("The okToApplyEvent method determined that this CWADSEvent cannot"
                                        + " be applied" + " targetcc.getId(): " 
                                        + targetcc.getId() + " eventType: " 
                                        + m_currentRequest.getType()
                                        + " durableSMO: " 
                                        + m_currentRequest.getType() );
                    }

                    // For rejected DISCONNECT and STARTDELIVERY events, the known sender is sent a
                    // delivery-finished mgram for targetID. The sender therefore still gets an
                    // end-of-delivery signal even though nothing was applied here.
                    switch (m_currentRequest.getType()) 
                    {
                        case CWADSMessageHandler.CWADS_DISCONNECT:
                        case CWADSMessageHandler.CWADS_STARTDELIVERY:
                        {                           
                            if (senderCC != null)
                            {
                                if (DEBUG) 
                                {
                                    debug("Sending delivery finished as a result of" + 
                                                    " innapliccable event: " + m_currentRequest);
                                }

                                senderCC.sendThrough( MgramFactory.getMgramFactory().buildDeliveryFinished(targetID) );
                            }
                        }
                        // The case block above falls through into default, which only breaks, so
                        // the failure reply below follows in every case.
                        default: 
                            break;
                    }

                    sendReply(env, CWADS_FAILURE);
                    return;                
                }
                
                
                switch (m_currentRequest.getType()) 
                {
                    
                    // Unsubscribe succeeds even when the target is unknown here, so repeated or
                    // late unsubscribe events are harmless.
                    case CWADS_UNSUBSCRIBE:
                    {
                        if (DEBUG) 
                            debug("processing CWADSMessageHandler.CWADS_UNSUBSCRIBE targetcc: " 
                                            + targetcc 
                                            + " durableSMO: " 
                                            + m_currentRequest.getDurableSMO());

                        if(targetcc != null) 
                        {
                            try
                            {
                                // cc keeps the reference after targetcc is nulled, so the outer
                                // finally does not unlock a lock that forceDisconnect or the
                                // explicit unlock has already released.
                                IClientContext cc = targetcc;

                                // If the cc is connected, then we need
                                // to disconnect the subscriber clients.
                                // forceDisconnect releases the lock itself.
                                if (targetcc.isConnected()) 
                                {    
                                    // forceDisconnect requires the lock on entry and releases it
                                    // on every path.
                                    targetcc = null;
                                    forceDisconnect(cc);                            	
                                } 
                                else 
                                {
                                    targetcc.unlock();
                                    targetcc = null;
                                }
                                // Runs with no lock held; it acts only if a durable subscription
                                // still exists, cancelling the disconnect timer before the
                                // registrar disconnect and unsubscribe.
                                unsubscribe(cc);
                                // Diagnostic only: it reports a disconnect timer that is still
                                // running after the unsubscribe.
                                assertNoTimer(cc);
                            }
                            catch (EClientNotRegistered ecnr) {}
                        }
                        
                        sendReply(env, CWADS_SUCCESS);
                        break;
                    }

                    case CWADS_NEW_PREVIOUS_NOTIFICATION:
                    {
                        if (DEBUG) 
                        {
                            debug("processing CWADSMessageHandler.CWADS_NEW_PREVIOUS_NOTIFICATION calling targetcc: " 
                                            + targetcc 
                                            + " durableSMO: " 
                                            + m_currentRequest.getDurableSMO());
                        }
                    	
                        // The target may already have been unregistered.
                        if (targetcc != null) 
                        {
                            // okToApplyEvent always allows this type.
                            // handleNewPreviousBrokerNotification takes the lock again around the
                            // context call, the finally block releases the lockContext lock, and
                            // no reply is sent for this type.
                            handleNewPreviousBrokerNotification(targetcc, senderCC.getId());
                        }
                        break;
                    }


                    case CWADS_DISCONNECT:
                    {
                        if (DEBUG) 
                        {
                            debug("processing CWADSMessageHandler.CWADS_DISCONNECT targetcc: " 
                                            + targetcc
                                            + " durableSMO: " 
                                            + m_currentRequest.getDurableSMO());
                        }
                    	
                        // The target may already have been unregistered.
                        if (targetcc == null)
                        {
                            // The target is missing or non-durable, so there is nothing to
                            // disconnect.
                            sendReply(env,CWADS_FAILURE);
                            break;
                        }
                        
                        // The registrar is prepared while the lock is still held. The lock is then
                        // released before disconnect, which does its own proxy freezing and
                        // syncObj locking.
                        m_reg.prepareDisconnect(targetcc.getId());
                        targetcc.unlock();
                        try
                        {
                            // True makes the disconnect sensitive to a remote restore. If this
                            // broker is restoring the durable, disconnect only sets the
                            // deferred-disconnect flag and returns.
                            disconnect(targetcc, true);
                        }
                        finally
                        {
                            // Nulling targetcc here, even when disconnect throws, keeps the outer
                            // finally from unlocking a second time.
                            assertNoTimer(targetcc);
                            targetcc = null;
                        }
                        sendReply(env, CWADS_SUCCESS);
                        break;
                    }

                    case CWADS_STARTDELIVERY:
                    {
                        // Queue a remote restore for the target.
                        if (DEBUG) 
                        {
                            debug("processing CWADSMessageHandler.CWADS_STARTDELIVERY targetcc: " 
                                            + targetcc 
                                            + " durableSMO: " 
                                            + m_currentRequest.getDurableSMO() 
                                            + " activecc: " 
                                            + (targetcc != null ? targetcc.getCWADSActiveBroker() : null));
                        }         	
                    	
                        // With no durable target, the sender still gets a delivery-finished mgram,
                        // matching the rejection path above.
                        if (targetcc == null)
                        {
                            if (senderCC != null)
                                senderCC.sendThrough( 
                                                		MgramFactory.getMgramFactory().buildDeliveryFinished(targetID) );

                            sendReply(env,CWADS_FAILURE);
                            break;
                        }
                        // Enqueued while the target is still locked; the finally block releases
                        // the lock after the success reply.
                        m_reg.getRemoteRestoreManager().enqueueRemoteRestore(targetcc);
                        sendReply(env,CWADS_SUCCESS);
                        break;    
                    } 

                    case CWADS_STOPDELIVERY:
                    {
                        if (DEBUG) 
                        {
                            debug("processing CWADSMessageHandler.CWADS_STOPDELIVERY targetcc: " 
                                            + targetcc 
                                            + " durableSMO: " 
                                            + m_currentRequest.getDurableSMO());
                        }

                        if (targetcc == null)
                        {
                            sendReply(env, CWADS_FAILURE);
                            break;    
                        }

                        boolean inSMORestore = false;
                        // The restore check applies only when the durable SMO flag is set in the
                        // request.
                        if (m_currentRequest.getDurableSMO())
                        {
                            IClientContext restoring = targetcc.getCWADSRestoringBroker();  
                            // The restoring-broker role holding the target's own id means this
                            // broker is running the remote restore. Stopping delivery then would
                            // interrupt it, so the stop is skipped but still answered with
                            // success.
                            if (restoring != null && restoring.getId() == targetcc.getId())
                            {
                                if (DEBUG) 
                                { 
                                    debug("Ignoring STOP_DELIVERY while in the middle of " 
                                                    + "remote restore for targetcc.getId(): " 
                                                    + targetcc.getId());
                                }
                                inSMORestore = true;
                            }
                        }

                        if (!inSMORestore)
                        {
                            targetcc.stopDelivery(); 
                        }

                        sendReply(env,CWADS_SUCCESS);
                        break;
                    }

                    
                    default:
                    {
                        // Unknown types are logged as an exception at level 2 and answered with
                        // failure; the message body prints the type twice.
                        Exception e = new Exception( "CWADSMessageHandler received unknown type event.  type = " 
                                        + m_currentRequest.getType() 
                                        + " durableSMO: "
                                        + m_currentRequest.getType());                        
                        BrokerComponent.getComponentContext().logMessage(e, 2);
                        sendReply(env, CWADS_FAILURE);
                        break;
                    }
                }
            }
            catch (EInvalidSubjectSyntax e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);               
                sendReply(env, CWADS_FAILURE);
            } 
            catch (EClientNotRegistered e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);                
                // A client missing at any lookup that throws, such as getClient inside
                // compareAndUpdateCC, ends the request with reply code -10.
                sendReply(env, -10);
                return; 
            }
            catch (EInvalidTTLException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);               
                // TTL problems map to -24, while parse, token and assertion errors below all map
                // to -22.
                sendReply(env, -24);
                return;
            }
            catch (ParseException e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);               
                sendReply(env, -22);
                return;
            }
            catch (InterruptedException e)
            {
                sendReply(env, CWADS_FAILURE);
                
                if (DEBUG) { debug("CWADSMessageHandler interrupted...see below trace for more details"); }
                if (DEBUG) { e.printStackTrace(); }
                
                // The interrupt is re-asserted after replying, so the calling thread still sees
                // it.
                Thread.currentThread().interrupt();
                return;
            }
            catch (TokenMgrError e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);                         
                sendReply(env, -22);
                return;
            }
            catch (EAssertFailure e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);                         
                sendReply(env, -22);
                return;
            }
            catch (EConnectFailure e)
            {
                BrokerComponent.getComponentContext().logMessage(e, 2);
                sendReply(env, CWADS_FAILURE);
                return;
            }
            finally
            {
                // be sure to release any target client's lock
                if (targetcc != null)
                {
                    // Releases the lockContext lock on every exit path that still owns it,
                    // including the early returns in the catches.
                    targetcc.unlock();
                }
                
            }
        }
        catch (IOException e) 
        {
            // Reached only by IOException, for example from createClientSecurityContext inside
            // compareAndUpdateCC; it is logged and no reply is sent.
            BrokerComponent.getComponentContext().logMessage(e, 2);
        }
    }


    
    /**
     * Returns at once on null. Otherwise it holds the target's lock only around the context's own
     * notification handling, and the finally block releases the lock even when that call throws.
     */
    private final void handleNewPreviousBrokerNotification(IClientContext targetcc, long senderID) throws InterruptedException
    {
        if (targetcc == null)
            return;

        targetcc.lock();
        try
        {
            targetcc.handleNewPreviousBrokerNotification(senderID);
        }
        finally
        {
            targetcc.unlock();
        }
    }


    /**
     * Replies to CWADS requests are currently not sent.
     * @param req Envelope 
     * @param retcode int
     */
    private static final void sendReply(Envelope req, int retcode)
    {
    }

    


    /**
     * Does nothing unless the context still has a durable broker subscription. Otherwise it
     * cancels the disconnect timer, disconnects through the registrar with false, and unsubscribes
     * with CWADS propagation suppressed, so the removal is not broadcast to neighbors again.
     */
    private void unsubscribe(IClientContext targetcc)
    throws 
    EClientNotRegistered,
    EOldVirtualClockException,
    InterruptedException
    {
        if (targetcc != null)
        {
            // A null subscription means the durable is already unsubscribed here; this check keeps
            // repeated remote unsubscribes idempotent.
            BrokerSubscription bs = targetcc.getDurableBrokerSubscription();
            if (bs != null)
            {
                if (DEBUG) 
                {
                    debug("executing CWADS_UNSUBSCRIBE for " + "\n subject = " + bs.getSubject() 
                                    + "\n timestamp = "       + bs.getCreationTime() 
                                    + "\n user = "            + targetcc.getUid() + "/" + targetcc.getAppid());
                           
                }

                // The timer is cancelled before the disconnect so that it cannot fire against a
                // context that is being removed.
                m_reg.cancelDisconnectTimer(targetcc);
                m_reg.disconnect(targetcc.getId(), false);

                // A null envelope is used because the event is not a reply to any client request.
                UnsubscribeEvt evt = new UnsubscribeEvt(null, targetcc.getId(), bs.getSubject());              
                evt.setSuppressCWADSPropagation(true);

                m_reg.unsubscribe(evt);
                // Checks that the timer cancelled above did not start again during the disconnect
                // and unsubscribe.
                assertNoTimer(targetcc);
            } 
        }
    }

    /**
     * Expects cc to be unlocked. If cc is not connected, it returns. If durableSMOSensitive is
     * true and this broker is restoring the durable, it only sets the deferred-disconnect flag.
     * Otherwise it prepares the registrar, cancels the disconnect timer and disconnects with true.
     * An unregistered context is ignored.
     */
    private void disconnect(IClientContext targetcc, boolean durableSMOSensitive)
    {
        try 
        {
            // Nothing to do if it is no longer connected.
            if (!targetcc.isConnected())
            {
                // isConnected is read without a lock, so this is only an early exit; the registrar
                // calls below still handle a context that is already gone.
                return;
            }

            // The inner try/finally unfreezes the proxy on every path, including the deferral
            // return inside the synchronized block.
            try 
            {
                // Freeze the proxy while inspecting the restore state.
                targetcc.getProxyingHandle().freezeProxy();

    
                // The restore check runs while holding syncObj with the proxy frozen, so the
                // restoring role cannot change between the check and setting the flag.
                synchronized (targetcc.getSyncObj())
                {
                    // A remote restore to this broker is in progress: defer the
                    // disconnect until the final remote restore is done.
                    if (durableSMOSensitive && 
                                    targetcc.getCWADSRestoringBroker() != null && 
                                    targetcc.getCWADSRestoringBroker().getId() == targetcc.getId())
                    {
                        if (DEBUG) 
                        {
                            debug("setDisconnectAfterFinalRemoteRestore for targetcc.getId(): " 
                                            + targetcc.getId());
                        }

                        // compareToLocalInfo accepts an inactive remote active broker while this
                        // flag is set. The disconnect itself happens after the final remote
                        // restore, not in this handler.
                        targetcc.setDisconnectAfterFinalRemoteRestore(true);    
                        return;
                            
                    }
                }    
            }
            finally
            {
                // Unfreezes before the registrar disconnect, so the proxy is not left frozen while
                // the context is torn down.
                targetcc.getProxyingHandle().unfreezeProxy();
            }

            // Same sequence as the DISCONNECT branch in handleMessage: prepare, cancel the timer,
            // then disconnect with true.
            m_reg.prepareDisconnect(targetcc.getId());    
            m_reg.cancelDisconnectTimer(targetcc);

            // Any EClientNotRegistered from the steps above is swallowed by the catch below.
            m_reg.disconnect(targetcc.getId(), true);
        } 
        catch(EClientNotRegistered ecnr) 
        {
            // Already unregistered; nothing left to disconnect.
        }
    }


    /**
     * Builds a subscribe event from remote info with a single-element selector array, the remote
     * timestamp as creation time, the durable SMO flag and TTE. Every caller shown passes null for
     * req.
     */
    private final SubscribeEvtForSelector createSubscribeEvtFromInfo(Envelope req, ICWADSInfo info)
    {
        SubscribeEvtForSelector evt = 
            new SubscribeEvtForSelector(req, 
                                        info.getId(), 
                                        info.getSubject(), 
                                        info.getLabel(), 
                                        new String[] {info.getSelector()}, 
                                        info.getSelectorAtBroker());
        
        evt.setCreationTime(info.getTimestamp());
        evt.setDurableStrictMessageOrder(info.getDurableSMO());
        evt.setTTE(info.getTTE());
        // Both suppressions keep a subscribe that was driven by remote state from producing local
        // notifications or CWADS broadcasts of its own.
        evt.setSuppressNotification(true);
        evt.setSuppressCWADSPropagation(true);
        
        return evt;
    }


    /**
     * Creates the security context for a durable subscriber.
     * @param uid String
     * @param appid String
     * @param targetccid long
     * @return ClientSecurityContext
     */
    private ClientSecurityContext createClientSecurityContext(String uid, 
                                                              String appid, 
                                                              long   targetccid)
    throws IOException
    {  
        // Without security, build the principal from the uid.
        Principal principal = null;
        // Without security, the principal is just a Username built from the uid, so no lookup can
        // fail.
        if (!Config.ENABLE_SECURITY)
        {
            principal = new Username(uid);
        }
        else
        {
            // With security, a null result means the user is not known to the security bean yet;
            // the block below handles that case.
            principal = m_reg.getSecurityBean().getUser(uid); 
        }
        

        // The user is not known yet: try refreshing the external users.
        if (Config.ENABLE_SECURITY && principal == null)
        {
            // One refresh is attempted: the external users are updated for this single uid, then
            // the bean is asked again. For example, an unknown uid "u1" is first looked up as
            // null, then refreshed, then looked up again.
            try 
            {
                if (Config.ENABLE_SECURITY)
                {
                    String user[] = new String[] { uid };
                    Broker.getBroker().getSecurityCache().updateExternalUsers(user);

                    principal = m_reg.getSecurityBean().getUser(uid);
                }
            }
            catch (Throwable e)
            {
                // Any Throwable from the refresh is logged with message STR363 and does not stop
                // the security context from being built.
                Object[] obj = { uid }; 
                String   s   = prMessageFormat.format(prAccessor.getString("STR363"), obj);
                
                BrokerComponent.getComponentContext().logMessage(s, 1);
            }

            // Logged a second time if the user is still unknown; the context is then built with a
            // null principal.
            if (principal == null)
            {
                Object[]  obj     = { uid }; 
                String    s       = prMessageFormat.format(prAccessor.getString("STR363"), obj);
                
                BrokerComponent.getComponentContext().logMessage(s, 1);
            }
        }

        // No credential byte arrays are supplied, and -1 is passed as the last argument; the
        // security and QOP flags come straight from Config.
        ClientSecurityContext csc = new ClientSecurityContext(principal,
                                                              uid,
                                                              appid,
                                                              targetccid,
                                                              Config.ENABLE_SECURITY,
                                                              Config.ENABLE_QOPSECURITY,
                                                              (byte[])null,
                                                              (byte[])null,
                                                              -1);

        return csc;
    }


    /**
     *Registers a started inbound proxy for each active neighbor and
     *broadcasts a CWADS start delivery event for cc.
     *@param cc - the recovering durable subscriber's IClientContext.
     */
    final void sendCWADSStartDelivery (IClientContext cc)
    {
        // Before the broadcast, each active neighbor whose client context is in a state other than
        // -1 or 0 is recorded as a started inbound proxy for cc.
        INeighbor[] neighbors = InterbrokerHook.getActiveNeighbors();
        
        for (int n = 0; n < neighbors.length; n++) 
        {
            
            
            // The neigbhor that should get the start delivery.
            IClientContext ncc = neighbors[n].getClient();
            // A neighbor without a client context is skipped.
            if (ncc != null)
            {
                try
                {
                    ncc.lock();
                    // Each neighbor is locked while its state is read and the proxy is added, and
                    // unlocked in the finally block even if the proxy call throws.
                    switch (ncc.getState())
                    {
                        						
                        // States -1 and 0 get no started inbound proxy; every other state value
                        // falls into default.
                        case -1:
                        case 0:
                            break;
                        default:
                            if (DEBUG) 
                            { 
                                debug("Sending start delivery to: " + CWADSInfoHelper.getUidAppid(ncc) 
                                                + " for: " + CWADSInfoHelper.getUidAppid(cc));
                            }
                            // handleDeliveryFinishedNotification removes this entry again when the
                            // neighbor reports that delivery has finished.
                            cc.getProxyingHandle().addStartedInboundProxy(ncc.getId()); 
            
                    } 
                } 
                finally 
                { 
                    ncc.unlock();
                }
            } 
        }

        // The proxies above are added even when InterbrokerHook is not set; only the broadcast
        // depends on it, and a durable without a subscription is not announced.
        if (InterbrokerHook.isSet()) 
        {
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null)
            {
                return;
            }

            InterbrokerHook.notifyCWADSEvent(CWADS_STARTDELIVERY, cc, bs);
        }
    }

    /**
     * Broadcasts STOPDELIVERY only when the hook is set and cc still has a durable subscription;
     * unlike the start variant, no proxy state changes here.
     */
    final void sendCWADSStopDelivery (IClientContext cc)
    {
        if (InterbrokerHook.isSet()) 
        {
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null)
            {
                return;
            }

            InterbrokerHook.notifyCWADSEvent(CWADS_STOPDELIVERY, cc, bs);
        }    
    }


    /**
     * Tells target that the remote restore phases are done for durable by a priority push built
     * from durable's id. The numeric arguments 0 and 9 are passed through as they stand, and
     * nothing is sent when the hook is not set.
     */
    final void sendRemoteRestorePhasesDone(IClientContext target, IClientContext durable)
    {
        if (!InterbrokerHook.isSet())
        {
            return;
        }

        if (DEBUG) 
        {
            debug("Sending remote restore done to:" + CWADSInfoHelper.getUidAppid(target) 
                            + " for: " + CWADSInfoHelper.getUidAppid(durable));
        }

        target.sendPriorityPush( MgramFactory.getMgramFactory().
                                 buildRemoteRestorePhasesDoneMgram(durable.getId()), 0, 9 );
    }


    /**
     * Broadcasts NEW_PREVIOUS_NOTIFICATION for durable. On the receiving broker, okToApplyEvent
     * always lets this type through.
     */
    final void sendNewPreviousBrokerNotification (IClientContext durable)
    {
        if (InterbrokerHook.isSet()) 
        {
            try
            {
                // The lock is held while the subscription is read and the broadcast is made, so
                // the subscription cannot be removed in between.
                durable.lock();

                BrokerSubscription bs = durable.getDurableBrokerSubscription();
                if (bs != null)
                {
                    if (DEBUG) 
                    {
                        debug("Broadcasting CWADS_NEW_PREVIOUS_NOTIFICATION for: " 
                                        + CWADSInfoHelper.getUidAppid(durable));
                    }

                    InterbrokerHook.notifyCWADSEvent(CWADS_NEW_PREVIOUS_NOTIFICATION, durable, bs);
                }
            }
            finally
            {
                durable.unlock();
            }
        }
    }


    /**
     * Same pattern as the new-previous broadcast, but for UPDATE. The receiving side handles
     * UPDATE through compareAndUpdateCC.
     */
    final void sendCWADSUpdate (IClientContext durable)
    {
        if (InterbrokerHook.isSet()) 
        {
            try
            {
                durable.lock();

                BrokerSubscription bs = durable.getDurableBrokerSubscription();
                if (bs != null)
                {
                    if (DEBUG) 
                    {
                        debug("Broadcasting CWADS_UPDATE for " + CWADSInfoHelper.getUidAppid(durable));
                    }
                 
                    InterbrokerHook.notifyCWADSEvent(CWADS_UPDATE, durable, bs);
                }
            }
            finally
            {
                durable.unlock();
            }
        }
    }

    /**
     * Unlike the other senders, this one does not check InterbrokerHook.isSet(), and it takes the
     * subscription from the caller instead of reading it from durable.
     */
    final void sendCWADUnsubscribe (IClientContext durable, BrokerSubscription bs)
    {
    	if (DEBUG)
        {
            debug("Broadcasting CWADS_UNSUBSCRIBE for " + CWADSInfoHelper.getUidAppid(durable));
        }
        // Sent without locking durable.
        InterbrokerHook.notifyCWADSEvent(CWADS_UNSUBSCRIBE, durable, bs);               
    }


    /**
     * Broadcasts DISCONNECT only when the hook is set and cc still has a durable subscription. It
     * takes no lock and does not throw for a missing subscription.
     */
    final void sendCWADSDisconnect(IClientContext cc)
    throws EGeneralCWADSException
    {
        if (InterbrokerHook.isSet())
        {
            BrokerSubscription bs = cc.getDurableBrokerSubscription();
            if (bs == null)
            {
                return;
            }
        
            if (DEBUG) 
            {
                debug("Sending CWADS Disconnect for: " + CWADSInfoHelper.getUidAppid(cc));
            }

            InterbrokerHook.notifyCWADSEvent(CWADS_DISCONNECT, cc, bs);
        }
    }


    /**
     * Pings target about durable id and merges the single reply into local state with
     * compareAndUpdateCC. Any failure surfaces as EGeneralCWADSException, and nothing happens when
     * the hook is unset.
     */
    final void sendCWADSPingRequest(long id, IClientContext target, long preemptingRootId)
    throws EGeneralCWADSException
    {
        if (!InterbrokerHook.isSet())
            return;
        
        CWADSPingReplyOp returnResult = null;
        try
        {
            // Throws EGeneralCWADSException itself for a missing reply or a nonzero error code;
            // only the interruption needs converting here.
            returnResult = pingInternal(target, id, preemptingRootId);
        }
        catch (InterruptedException e)
        {
            throw new EGeneralCWADSException( "CWADS PING CANCELLED " + e.toString() );
        }
        
        // Update the local state from the ping reply.
        try
        {
            if (DEBUG)
            {
                debug("Comparing and updating as result of ping.");
            }
            // The boolean result is ignored. A reply that does not apply, or that names an unknown
            // broker, is silently left out.
            compareAndUpdateCC(null, returnResult);
        }
        catch (Exception e)
        {
            // Wraps any merge failure with the original cause attached, so the underlying
            // exception stays visible.
            EGeneralCWADSException ex = 
                new EGeneralCWADSException( "Failed to update durable subscription information: " + e.getMessage());
            ex.initCause(e);
            throw ex;
        }
    }
    
    /**
     * Sends a ping mgram through the durable manager to the target broker's uid. It requires every
     * reply to carry error code 0 and returns the last reply.
     */
    private final CWADSPingReplyOp pingInternal(IClientContext target, long durableId, long preemptingRootClientId)
    throws EGeneralCWADSException, InterruptedException
    {
        DurableManager durmgr = AgentRegistrar.getAgentRegistrar().getDurableManager();
        if (DEBUG)
        {
            debug("sending ping to " + target.getUid() + "/" + target.getAppid() 
                            + "for: " + CWADSInfoHelper.getUidAppid(durableId));
            
        }
        
        Collection result = null;
        try
        {
            // The preempting root client id travels inside the ping so the remote side can
            // consider it.
            IMgram pingOp = CWADSPingOp.makeMgram(durableId, preemptingRootClientId);
            // sync is called on the mgram before it is handed to the durable manager.
            pingOp.sync();
            // Blocks until the durable manager returns a collection of replies or throws.
            result = durmgr.performCWADSRequest(target.getUid(), pingOp);
        }
        catch (EDurableOperationException e)
        {
            throw new EGeneralCWADSException( "CWADS PING CANCELLED " + e.toString() );
        }
        finally
        {
            if (result == null)
            {
                throw new EGeneralCWADSException( "CWADS PING CANCELLED 100" );
            }
        }
        
        // An empty collection falls through to "PING FAILED 3", and a null one to "CANCELLED 100"
        // in the finally block above.
        Iterator iter = result.iterator();
        
        // Presumably there is only one.
        CWADSPingReplyOp returnResult = null;
        while (iter.hasNext())
        {
            CWADSPingReplyOp reply = (CWADSPingReplyOp)iter.next();
            // A single nonzero error code aborts the whole ping, even if other replies were
            // successful.
            if (reply.getErrorCode() != 0)
            {
                if (DEBUG) 
                { 
                    debug("ping failed " + reply.getErrorCode());
                }
                throw new EGeneralCWADSException( "CWADS PING FAILED " + reply.getErrorCode() );
            }

            if (DEBUG)
            {
                debug("ping reply received " + reply.toString());
            }
            // If several replies arrive, the last successful one is the one returned.
            returnResult = reply;
        }
        if (returnResult == null)
        {
            throw new EGeneralCWADSException( "CWADS PING FAILED 3" );

        }
        
        return returnResult;
    }


    /**
     * Returns true only when the remote info describes exactly the local state: the same creation
     * timestamp, unchanged subscription fields, and matching active and previous roles. Because
     * hasSubscriptionChanged returns true for unsubscribe infos, those never match.
     */
    private final boolean compareToLocalInfo(ICWADSInfo info, IClientContext cc)
    {
        // The subscription is read without locking here; the callers shown hold cc's lock when
        // they call this method.
        BrokerSubscription bs = cc.getDurableBrokerSubscription();

        // Without a local durable subscription there is nothing to compare.
        if (bs == null)
        {
            if (DEBUG) 
            {
                debug("CWADSListXferOp found no durable subscription for this cc");
            }
            return false;
        }
        
        
        if (DEBUG)
        {
            debug("CWADSInfo cc's active is " + cc.getCWADSActiveBroker() + "\n" + "previous is " + cc.getCWADSPreviousBroker()); 
        }


        if (info.getTimestamp() != bs.getCreationTime())
        {
            if (DEBUG) 
            {
                debug("CWADSInfo creation times do not match " + info.getTimestamp() + " vs. " +  bs.getCreationTime()); 
            }
            return false;
        }
        // Now determine if the actual data has changed
        if (hasSubscriptionChanged(info, bs)) 
        {
            // A subscription change means the remote view differs from the local one even when the
            // roles agree.
            return false;
        }
        
        // Local role semantics: null means no broker; an interbroker context is a neighbor; any
        // other context means this broker.
        IClientContext activecc   = cc.getCWADSActiveBroker();    
        IClientContext previouscc = cc.getCWADSPreviousBroker();           
        // Locally inactive only matches a remote "$INACTIVE" active uid; the appid is not checked
        // in this case.
        if (activecc == null && 
                        !info.getActiveUid().equals(CWADS_INACTIVE))
        {
            if (DEBUG) 
            {
                debug("CWADSInfo active's do not match, local is inactive, but remote is not"); 
            }
            return false;
        } 
        else if (activecc != null)
        {
            // A neighbor as active must match the remote active uid and appid exactly. For
            // example, local active "B2"/"X" matches remote "B2"/"X".
            if (activecc.isInterbroker())
            {
                // Exception: during a deferred disconnect, the remote side may already report
                // inactive while this broker still records the neighbor as active.
                if (cc.getDisconnectAfterFinalRemoteRestore() && 
                                info.getActiveUid().equals(CWADS_INACTIVE)) 
                {
                    if (DEBUG) 
                    {
                        debug("CWADSInfo: Remote restore in progress with deferred disconnect:"
                                        + " Mismatch active cc ok from previous.");
                    }
                } 
                else if (!info.getActiveUid().equals(activecc.getUid()) || 
                                !info.getActiveAppid().equals(activecc.getAppid())) 
                {
                    if (DEBUG) 
                    {
                        debug("CWADSInfo active ccs do not match"); 
                    }
                    return false;
                }
            } 
            else 
            {
                // This broker as active must appear in the remote info as Config.BROKER_UID with
                // appid "Broker", since that is how the remote side names this broker.
                if (!info.getActiveUid().equals(Config.BROKER_UID) || 
                                !info.getActiveAppid().equals("Broker")) 
                {
                    if (DEBUG) 
                    {
                        debug("CWADSInfo active ccs do not match"); 
                    }
                    return false;
                }    
            }        
        }
        
        // Previous roles are checked with the same rules as active, but without the
        // deferred-disconnect exception.
        if (previouscc == null && !info.getPreviousUid().equals(CWADS_INACTIVE))
        {
            if (DEBUG) 
            {
                debug("CWADSInfo previous cs do not match, local is null, but remote is not."); 
            }    
            return false;  
        }
        else if (previouscc != null)
        {
            if (previouscc.isInterbroker())
            {
                if (!info.getPreviousUid().equals(previouscc.getUid()) ||
                                !info.getPreviousAppid().equals(previouscc.getAppid()))
                {
                    if (DEBUG) 
                    {
                        debug("CWADSInfo previous ccs do not match"); 
                    }
                    return false;
                }
            }
            else
            {
                if (!info.getPreviousUid().equals(Config.BROKER_UID) ||
                                !info.getPreviousAppid().equals("Broker"))
                {
                    if (DEBUG) 
                    {
                        debug("CWADSInfo previous ccs do not match"); 
                    }
                    return false;    
                }    
            }
        }
        // Only reached when every check above agreed.
        return true;     
    }
    


    /**
     * Merges remote info into the local durable context. Returns false when a named broker is
     * unknown, the target is not durable and not "$DURABLE$", or okToApplyEvent rejects the event.
     * Returns true when nothing needed to change or after the update was applied. The retry loop
     * ends holding the target's lock and a started registry update, which the last finally ends.
     */
    private final boolean compareAndUpdateCC (Envelope req, ICWADSInfo info)
    throws EClientNotRegistered, EConnectFailure, EInvalidSubjectSyntax,
    InterruptedException, IOException, ESecurityPolicyViolation, ParseException
    {
        if (DEBUG) { debug("Comparing and updating cc: Remote info: " + info); }
        
        // Make sure the active and previous clients exist.
        IClientContext targetcc = null;
        
        // Every non-local broker named as active or previous must already be registered here.
        // Otherwise the method returns false before anything is locked or registered.
        try
        {
            long activeid;
            // activeid is only used for this existence check; the getClient call throws
            // EClientNotRegistered when the broker is unknown.
            if (!info.getActiveUid().equalsIgnoreCase(CWADS_INACTIVE))
            {
                String activeUid   = info.getActiveUid();
                String activeAppid = info.getActiveAppid();
                if (!activeUid.equals(Config.BROKER_UID) || 
                                !activeAppid.equals("Broker"))
                {
                    // This broker itself is skipped because it is named as BROKER_UID/"Broker" and
                    // is never a registered client here.
                    activeid = AddrUtil.stringToClientId(activeUid, activeAppid);
                    m_reg.getClient(activeid);
                }
            }
        
            long previousid;
            // The inactive sentinel is matched ignoring case in this method.
            if (!info.getPreviousUid().equalsIgnoreCase(CWADS_INACTIVE))
            {
                String previousUid   = info.getPreviousUid();
                String previousAppid = info.getPreviousAppid();
                
                if (!previousUid.equals(Config.BROKER_UID) || 
                                !previousAppid.equals("Broker"))
                {
                    previousid = AddrUtil.stringToClientId(previousUid, previousAppid);
                    m_reg.getClient(previousid);
                }
            }
        }
        catch (EClientNotRegistered ecnr)
        {
            // Returning false here makes handleMessage's UPDATE branch send a failure reply.
            return false;
        }
        
        // Hold the lock up to the point where the registry update begins.
        boolean needsUnlock = false;
        // needsUnlock tracks whether the lock is believed to be held, and lockingError limits the
        // finally cleanup to exception paths.
        boolean lockingError = false;
        
        try
        {
            // Retried until the registry update can begin.
            while (true) 
            { 
                // Every pass starts from a fresh lockContext, because each retry path below
                // releases or hands off the lock before it continues.
                needsUnlock = false;
                // An existing non-durable context, or an unknown id whose appid does not start
                // with "$DURABLE$", is logged as a warning and rejected. Only "$DURABLE$" ids may
                // be created by a remote update.
                targetcc = m_reg.lockContext(info.getId());
            
                // Only durable contexts, or new "$DURABLE$" ones, can be updated
                if ((targetcc != null && !targetcc.isDurable()) || 
                                (targetcc == null && !info.getAppid().startsWith("$DURABLE$"))) 
                {
                    // issue a warning and return
                    BrokerComponent.logMessage("Invalid CWADS UPDATE event -" + "\n" + info,
                                               BrokerComponent.getLevelWarning());

                    if (targetcc != null)
                    {
                        targetcc.unlock();
                    }
                    
                    // Rejected without registering anything; the lock, if one was taken, has been
                    // released.
                    return false;
                }
            
                if (targetcc == null)
                {
                    if (DEBUG) 
                    { 
                        debug("Registering new cc for: " + info); 
                    }
                    // Unknown "$DURABLE$" subscribers are registered here with a security context
                    // built from the remote uid, appid and id.
                    ClientSecurityContext csc = createClientSecurityContext(info.getUid(), info.getAppid(),info.getId());
                    // registerAndLock returns the new context already locked, so both branches
                    // continue holding the lock.
                    targetcc = m_reg.registerAndLock(info.getId(), csc, null);
                }

                if (DEBUG) 
                {
                    try
                    {
                        CWADSInfo localInfo = new CWADSInfo(targetcc);
                        debug("Comparing and updating local info is: " + localInfo);
                    }
                    catch(ESubscriptionNotFound esnf)
                    {
                        debug("Comparing and updating locally has null subscription: " + targetcc);
                    }
                }
                
                needsUnlock = true;
                 
                // Block until any registry update in progress completes, then start over.
                needsUnlock = false;
                // A true return means another registry update was in progress and this call waited
                // for it. The code treats the lock as no longer held after a true return and
                // restarts the loop from lockContext.
                if (targetcc.waitForRegistryUpdate())
                {
                    if (DEBUG)
                    {
                        debug("compareAndUpdate waited for registry update to complete ... starting over");
                    }
                    // Restarts so that the state the other update left behind is compared afresh.
                    continue;    
                }
                needsUnlock = true;
                
                // Already consistent, so no reconnect is needed and no registry update is started.
                if (compareToLocalInfo(info, targetcc))
                {
                    if (DEBUG)
                    {
                        debug("Local and remote info agree returning without connecting: info= " + info);
                    }
                    
                    // we are done - also notice we have to unlock the targetcc
                    targetcc.unlock();
                    needsUnlock = false;
                    // Returns true with the lock released and no registry update started, so the
                    // final finally block is never reached on this path.
                    return true;
                }           

                // Active at the sender but locally active elsewhere: ping the
                // locally known active broker first and compare again.
                if (CWADSInfoHelper.activeAtSender(info) && 
                                targetcc.getCWADSActiveBroker() != null &&
                                !CWADSInfoHelper.locallyActiveOnSender(targetcc, info) && 
                                targetcc.isActivelyConnected())
                {
                    // Runs when the sender claims to be active, the local view has a different
                    // active broker, and the context is actively connected. Local state is
                    // snapshotted, the lock is dropped for pingIfIdle, the lock is taken again,
                    // and the registry-update wait is repeated.
                    try
                    {
                        // make a copy of current data
                        CWADSInfo currentInfo = new CWADSInfo(targetcc);
                        // Read only for the debug trace; the ping itself goes through
                        // targetcc.pingIfIdle.
                        IClientContext activecc = targetcc.getCWADSActiveBroker();
                        if (DEBUG)
                        {
                            debug("sending ping to " + activecc.getUid() + "/" + activecc.getAppid());
                        }
                        
                        // Let go of target right away
                        targetcc.unlock();
                        needsUnlock = false;
                        
                        // The ping runs unlocked, and it may change this context through a merge
                        // of its own reply.
                        targetcc.pingIfIdle(info.getRootClientId());
                        
                        targetcc.lock();
                        needsUnlock = true;
                      
                        needsUnlock = false;   
                        // The same wait-and-restart rule as above applies after reacquiring the
                        // lock.
                        if (targetcc.waitForRegistryUpdate())
                        {
                            continue;    
                        }
                        needsUnlock = true;          
                        
                        // If the local state changed meanwhile, start over.
                        if (!compareToLocalInfo(currentInfo, targetcc))
                        {
                            targetcc.unlock();
                            needsUnlock = false;
                            // The snapshot no longer matches, which means the ping or another
                            // thread changed the state. Start over with fresh local state.
                            continue;
                        }
                    }
                    catch (ESubscriptionNotFound esnf)
                    {
                        // Without a local subscription there is nothing to snapshot, so the ping
                        // is skipped and the decision below proceeds.
                        if (DEBUG) 
                        { 
                            debug("Skipping durable ping because durable subscription not found" + esnf); 
                        }
                    }
                }

                // The event type is always UPDATE here, whatever type the info carries, because
                // this path applies full state.
                if (!okToApplyEvent(targetcc, info, CWADS_UPDATE))
                {
                    if (DEBUG) 
                    {    
                        debug("Not ok to apply event. info" + info);
                    }
                    
                    // We are done, unlock the target
                    targetcc.unlock();
                    needsUnlock = false;
                    return false;
                }
                
                // Not connected and not active anywhere: prepare the connect
                if (!targetcc.isConnected() && 
                                targetcc.getCWADSActiveBroker() == null)
                {
                    // The loop only breaks on this path: the context is unconnected and has no
                    // active broker, the connect is prepared and the registry update has started.
                    try
                    {
                        // A false result, meaning the connect could not be prepared this time,
                        // simply retries the whole pass.
                        if ( !m_reg.prepareConnect(targetcc, info.getRootClientId()) )
                        {
                            if (DEBUG) 
                            {
                                debug("Prepared connect with AgentRegistrar failed: " + info); 
                            }

                            // Retries from the top of the loop, which calls lockContext again.
                            continue;
                        }
                    }
                    catch (EUserAlreadyConnected euac)
                    {
                        if (DEBUG) 
                        {   
                            debug("Prepared connect with registrar, forcing disconnect");
                        }
                        
                        // The lock is taken again because forceDisconnect expects to own it and
                        // releases it on every path.
                        targetcc.lock();
                        needsUnlock = false;
                        // Disconnects the existing user so that the next pass can prepare the
                        // connect.
                        forceDisconnect(targetcc);
                        assertNoTimer(targetcc);
                        continue;
                    } 
                    catch (InterruptedException ie) 
                    {
                        //We don't need to unlock
                        needsUnlock = false;
                        Thread.currentThread().interrupt();
                        // needsUnlock is cleared first, so the finally cleanup below does not
                        // unlock after an interrupted prepareConnect.
                        throw ie;
                    }
                    
                    // Breaking out holds the lock with the registry update started; the finally
                    // block at the end calls endRegistryUpdate.
                    if (targetcc.beginRegistryUpdate())
                    {
                        break;
                    }
                    else
                    {
                        // someone else holds the registry update
                        needsUnlock = false;
                        Thread.currentThread();
                        // Thread.interrupted() clears the flag while checking it, and a pending
                        // interrupt ends the retry loop as InterruptedException.
                        if (Thread.interrupted())
                        {
                            throw new InterruptedException();
                        }
                        debug("Registry Update lock not aquired for: " + info);
                        continue;
                    }
                }    
                
                if (DEBUG) { debug("OK to apply event, forcing disconnect of the active durable and checking if it still ok."); }
                
                // The sender is active, so any local subscriber is forced off; the next pass then
                // finds the context unconnected and goes down the connect path.
                if (CWADSInfoHelper.activeAtSender(info))
                {
                    needsUnlock = false;
                    
                    // forceDisconnect releases the lock, which is why needsUnlock is cleared
                    // first.
                    forceDisconnect(targetcc);
                    assertNoTimer(targetcc);
                    continue;
                }
                
                // Not active at the sender: the context is marked for disconnect while locked,
                // then disconnected unlocked. Passing false means a local restore does not defer
                // this disconnect.
                targetcc.prepareDisconnect(7);                    
                targetcc.unlock();
                needsUnlock = false;
                    
                // After this the loop repeats, and the connect path above is expected on the next
                // pass.
                disconnect(targetcc, false);
                assertNoTimer(targetcc);
            } 
        }
        catch (IOException ioe) 
        {
            BrokerComponent.logMessage(ioe, BrokerComponent.getLevelSevere());
            lockingError = true;
            throw ioe;
        }
        catch (InterruptedException ie)
        {
            lockingError = true;
            Thread.currentThread().interrupt();
            throw ie;
        }
        catch (RuntimeException re)
        {
            BrokerComponent.logMessage(re, BrokerComponent.getLevelSevere());
            lockingError = true;
            throw re;
        }
        finally 
        {
            // Release the lock if it is still held after an error.
            if (lockingError && needsUnlock && targetcc != null)
            {
                // Only unlocks on error paths where the lock was still recorded as held; normal
                // exits through break keep the lock for the update phase.
                targetcc.unlock();
            }
        }

        try
        {
            // targetcc is locked and marked as updating
            BrokerSubscription bs = targetcc.getDurableBrokerSubscription();
            
            // The subscribe event is built up front so that prepareForResubscribe can compare it
            // with the existing subscription.
            SubscribeEvtForSelector subscribeEvt = createSubscribeEvtFromInfo(req, info);
            // A false result means the existing subscription cannot simply be replaced. It is
            // removed first, with the lock dropped around the registrar unsubscribe and taken
            // again afterwards.
            if (bs != null && !bs.prepareForResubscribe(subscribeEvt))
            {
                if (DEBUG)
                {
                    debug("compareAndUpdateCC prepareForResubscribe needs unsubscriber for: " + info);
                }
            
                // Propagation is suppressed so that removing the subscription on a remote's behalf
                // is not broadcast back out.
                UnsubscribeEvt unsubscribeEvt = new UnsubscribeEvt(null, targetcc.getId(), bs.getSubject());
                unsubscribeEvt.setSuppressCWADSPropagation(true);
                targetcc.unlock();
                needsUnlock = false;
                
                // Unlike the other steps, this unsubscribe does not end the registry update, which
                // stays open until the final finally block.
                m_reg.unsubscribe(unsubscribeEvt);
                
                // relock
                targetcc.lock();
                needsUnlock = true;
            }
        
            // May throw EClientNotRegistered if the sender names an active broker that is unknown
            // here. The final finally still ends the registry update and unlocks.
            IClientContext activecc = CWADSInfoHelper.getSenderActiveCC(targetcc, info);
            
            try
            {
                // The proxy is locked so that the active, previous and restoring roles change
                // together and no proxying work sees a mix of old and new roles.
                targetcc.getProxyingHandle().lockProxy();
                
                // The helpers map this broker to targetcc itself and unknown brokers to null; only
                // the active lookup throws for an unknown broker.
                targetcc.setCWADSActiveBroker(activecc, false);
                targetcc.setCWADSPreviousBroker(CWADSInfoHelper.getSenderPreviousCC(targetcc, info));
                targetcc.setCWADSRestoringBroker(CWADSInfoHelper.getSenderRestoringBrokerCC(targetcc, info));
                
                IClientContext previous = targetcc.getCWADSPreviousBroker();
                if (previous != null)
                {
                    // The subscribe event carries the new previous and restoring broker ids, so
                    // the subscription is created with the roles that were just set.
                    subscribeEvt.setPreviousBrokerCID(previous.getId());
                } 
                IClientContext restoring = targetcc.getCWADSRestoringBroker();
                if (restoring != null)
                {
                    subscribeEvt.setRestoreToBrokerCID(restoring.getId());
                }
            }
            finally
            {
                targetcc.getProxyingHandle().unlockProxy();
            }
            
            // Connect failures are recorded instead of thrown, so the subscription is still
            // recreated and the state is settled by the disconnect step below.
            boolean connectFailure = false;
            
            try
            {
                needsUnlock = false;
                // preparedConnect may return a different context object, which replaces targetcc
                // for the rest of the method.
                targetcc = m_reg.preparedConnect(null, 
                                                 targetcc.getCSC(),
                                                 targetcc,
                                                 false, 
                                                 (short) 0, 
                                                 true, 
                                                 info.getRootClientId());
            }
            catch (EConnectFailure ex)
            {
                if (DEBUG) { debug("ERROR compareAndUpdateCC connect for: " + info); }
                // A failed connect still goes on to subscribe, so the durable's subscription
                // exists even when no connection does.
                connectFailure = true;
            }
            catch (InterruptedException ie)
            {
                Thread.currentThread().interrupt();
                connectFailure = true;
            }
           
            try 
            {
                // Any Throwable from subscribe is treated as a connect failure, so the context is
                // disconnected below instead of left half-connected.
                m_reg.subscribe(subscribeEvt, false, true, null );
                
            } catch (Throwable thrown) {
                if (DEBUG) 
                { 
                    debug("Caught Exception during subscribe");
                    Config.logMessage(thrown, 3);
                }
                connectFailure = true;
                
            }
            
            // Read after preparedConnect, from the possibly replaced context.
            IClientContext restoring = targetcc.getCWADSRestoringBroker();

            
            // The restoring role holding the target's own id means this broker is the one
            // restoring, so the message restorer is started here, but only after a successful
            // connect and subscribe.
            if (!connectFailure && restoring != null && restoring.getId() == targetcc.getId()) 
            {
                if (DEBUG) 
                {
                    debug("Starting restoring broker remote restore cycle for targetcc + " 
                                    + targetcc);
                }
                
                // Start the recovery 
                targetcc.createMsgRestorerAndStart(true, 
                                                   true, 
                                                   true);
            }
            
            // The context stays connected only if both connect and subscribe succeeded and the
            // active broker is known and connected; otherwise it is disconnected.
            if (connectFailure ||
                activecc == null ||
                !activecc.isConnected())
            {
                if (DEBUG) 
                {
                    debug("DISCONNECTING cc after subscribe because update indicates it is inactive: " + targetcc);     
                }
                
                // Example: connect succeeded and the active broker is connected, so the first
                // argument is true and a local restore can defer the disconnect. After a failure
                // it is false and the disconnect happens at once.
                boolean activeConnected = activecc != null && 
                                          activecc.isConnected();

                // The context is unlocked at this point; needsUnlock was cleared before
                // preparedConnect.
                disconnect(targetcc, !connectFailure && 
                                     activeConnected);
                assertNoTimer(targetcc);
            }
            
        }
        catch (RuntimeException re)
        {
            BrokerComponent.logMessage(re, BrokerComponent.getLevelSevere());
            throw re; 
        }
        finally
        {
            // ensure locked
            if (!needsUnlock)
            {
                // The lock is retaken if needed, so that endRegistryUpdate and the final unlock
                // always run under the lock. This pairs with beginRegistryUpdate in the retry
                // loop.
                targetcc.lock();
            }
            if (DEBUG)
            {
                try
                {
                    CWADSInfo updated = new CWADSInfo(targetcc);
                    debug("compareAndUpdateCC: ending registry update: " + updated);
                }
                catch(ESubscriptionNotFound esnf)
                {
                    debug("compareAndUpdateCC: ending registry update: " + esnf.getMessage());
                }
            }
            // always end the registry update and unlock the target cc
            targetcc.endRegistryUpdate();
            targetcc.unlock();
        }
        
        // Reached after any applied update, even if the connect or subscribe failed and the
        // context was disconnected.
        return true;
    }
    

    
    
    /**
    * Determines whether or not the CWADS event should be applied to the durable
    * subscription represented by cc. The decision is based on:
    *
    * 1. which side the local and remote views consider active or previous
    * 2. whether the subscriber is active and resumable on either side
    * 3. remote timestamp vs. local timestamp
    *
    * When both sides are active and the event is not applied, an update is
    * sent back to the sender.
    */
    private final boolean okToApplyEvent (IClientContext cc, ICWADSInfo info, int eventType)
    {
        // Returns true when the remote view should be applied to cc. localShouldDefer votes for
        // the remote view and remoteShouldDefer votes for the local view. Exactly one vote
        // decides; otherwise unchanged states are skipped, and finally the event type and creation
        // timestamps decide. When both sides are active and the local view wins, the local state
        // is sent back.
        if (eventType == CWADS_NEW_PREVIOUS_NOTIFICATION)
        {
            // New-previous notifications are always applied, before any subscription or role
            // checks.
            return true;
        }
      
        // Stuff we get from the CWADS event
        long   eventTimestamp    = info.getTimestamp();
        // Remote roles arrive as uid/appid pairs, where "$INACTIVE" means no broker holds the
        // role.
        String remoteActiveUid   = info.getActiveUid();
        String remoteActiveAppid = info.getActiveAppid();
        String remotePreviousUid   = info.getPreviousUid();
        String remotePreviousAppid = info.getPreviousAppid();


        // The sender pair identifies the broker that sent this event, which can differ from the
        // broker it names as active.
        String senderUid   = info.getSenderUid();
        String senderAppid = info.getSenderAppid();
     
        if (DEBUG)
        {
            debug("checking okToApplyEvent for " + info 
                            + "\n" + " local broker id = " + AddrUtil.stringToClientId(Config.BROKER_UID, "Broker")); 
        }
      
        // The ACTIVE broker is where the subscriber is running; the PREVIOUS
        // broker is the one that was active before.
        BrokerSubscription bs = cc.getDurableBrokerSubscription();

        // With no local durable subscription there is no local view to defend, so the event is
        // applied.
        if (bs != null)
        {
            // Stays null until a rule decides. Every path through the rules below assigns it
            // before it is unboxed.
            Boolean eventShouldBeApplied = null;
            // Creation timestamps order competing subscriptions in the fallback rules below.
            long    localTimestamp       = bs.getCreationTime();
            IClientContext localActiveCC = cc.getCWADSActiveBroker();
            IClientContext localPreviousCC = cc.getCWADSPreviousBroker();
            
            // The two votes below are collected independently, and the pair of values decides.
            boolean localShouldDefer = false;
            boolean remoteShouldDefer = false;
            
            
            // The id of the eventual remote authority
            long remoteAuthority = -1;
    
            // Handle the case where the local broker disagrees with the
            // remote broker on what broker has an active subscriber (if at all).
            if (localActiveCC != null)
            {
                // The local view says the sender is active, so the sender's event is trusted.
                if (localActiveCC.getUid().equalsIgnoreCase(senderUid) &&
                                localActiveCC.getAppid().equalsIgnoreCase(senderAppid))
                {
                    // local broker thinks the sender has an active subscriber
                    localShouldDefer = true;
                    
                    if (DEBUG)
                    {
                    	debug(" okToApplyEvent local authority is based on activecc " + localActiveCC.getUid() + "/" + localActiveCC.getAppid());
                    }
                }
            }
            else if (localActiveCC == null)
            {
                // Locally inactive, but the sender says it is itself active: the remote view wins.
                if (remoteActiveUid.equals(senderUid) &&
                                remoteActiveAppid.equals(senderAppid))
                {
                    localShouldDefer = true;
                    if (DEBUG)
                    {
                        debug(" okToApplyEvent remote broker has locally active subscriber, local broker doesn't: local should defer");
                    }
                }
                else if (localPreviousCC != null && 
                                localPreviousCC.getUid().equalsIgnoreCase(senderUid) &&
                                localPreviousCC.getAppid().equalsIgnoreCase(senderAppid))
                {
                    // The previous broker only counts for non-state events
                    if (!isStateEventType(eventType))
                    {
                        // The local previous broker being the sender only counts for non-state
                        // events such as UPDATE or UNSUBSCRIBE, not for disconnect or delivery
                        // events.
                        localShouldDefer = true;
                    
                        if (DEBUG)
                        {
                            debug("okToApplyEvent local authority is based on previouscc" + localPreviousCC.getUid() + "/" + localPreviousCC.getAppid()); } 
                    }
                }
            }
      
      
            // Now determine what the remote broker thinks
            if (!remoteActiveUid.equals(CWADS_INACTIVE))
            {
                // remoteAuthority is computed from the remote roles here, but the decision below
                // does not read it.
                remoteAuthority = AddrUtil.stringToClientId(remoteActiveUid, remoteActiveAppid);
                // The remote side naming this broker as active means the local view is the
                // authority.
                if (remoteActiveUid.equalsIgnoreCase(Config.BROKER_UID) && 
                                remoteActiveAppid.equalsIgnoreCase("Broker")) 
                {
                    remoteShouldDefer = true;
                }
                if (DEBUG)
                {
                    debug(" okToApplyEvent remote authority is active " + remoteActiveUid + "/" + remoteActiveAppid + " " + remoteAuthority);
                }
            }
            else if (remoteActiveUid.equals(CWADS_INACTIVE) && localActiveCC != null) 
            {
                // local broker thinks an active subscriber exists, remote broker doesn't
                if (localActiveCC.getId() == cc.getId())
                {
                    // The remote side says inactive while this broker holds the active subscriber,
                    // so the local view wins.
                    remoteShouldDefer = true;
                    if (DEBUG)
                    {
                        debug(" okToApplyEvent local broker has locally active subscriber, remote broker doesn't: remote should defer");
                    }
                }
                else if (!localActiveCC.getUid().equalsIgnoreCase(senderUid) ||
                         !localActiveCC.getAppid().equalsIgnoreCase(senderAppid))
                {
                    // local broker thinks the active subscriber is located at another remote broker -- but not that remote broker
                    remoteShouldDefer = true;
                    if (DEBUG)
                    {
                        debug(" okToApplyEvent local broker has remotely active subscriber, remote broker doesn't: remote should defer");
                    }
                }
            }
            else if (!remotePreviousUid.equals(CWADS_INACTIVE))
            {
                // remote broker thinks an inactive subscriber exists locally
                remoteAuthority = AddrUtil.stringToClientId(remotePreviousUid, remotePreviousAppid);
                // The remote side names this broker as previous, so the local view wins, except
                // for unsubscribe events.
                if (remotePreviousUid.equalsIgnoreCase(Config.BROKER_UID) && 
                    remotePreviousAppid.equalsIgnoreCase("Broker") &&
                              eventType != CWADS_UNSUBSCRIBE)
                {
                    remoteShouldDefer = true;
                    if (DEBUG)
                    {
                        debug("okToApplyEvent remote authority is previous " + remotePreviousUid + "/" + remotePreviousAppid + " " + remoteAuthority);
                    }
                }
            }
            
            // Active locally means the active role holds cc's own id; active at the sender means
            // the sender names itself as active.
            boolean activeLocally = CWADSInfoHelper.locallyActiveLocally(cc);
            boolean activeAtSender = CWADSInfoHelper.activeAtSender(info);
            // Both sides claim an active subscriber; this case may trigger the reply-with-update
            // step at the end.
            boolean activeAtBoth = activeLocally && activeAtSender;
            
            if (activeAtBoth)
            {
                // Check if id match
                
                long localRootId = -1;;
                // A context that is no longer registered keeps -1 as its root id, which only
                // matches an info carrying -1.
                try 
                { 
                    localRootId  = cc.getRootId(); 
                }
                catch (EClientNotRegistered ecnr) { }
                
                // Resumability only breaks the tie when both sides describe the same root client,
                // or when the local root is an internal appid.
                if (localRootId  == info.getRootClientId() || m_reg.isInternalAppid(localRootId))
                {
                    // same id, try resumable ...
                    if (cc.isResumable() && !info.getIsResumable() ) 
                    {
                        // Example: locally resumable, not resumable at the sender, so the sender's
                        // live subscriber wins.
                        localShouldDefer = true;
                        if (DEBUG)
                        {
                            debug("Durable active on sender but resumable locally, local will defer for: " + info);
                        }
                    }
                    else if (info.getIsResumable() && !cc.isResumable()) 
                    {
                        // The reverse case: resumable at the sender, not here, so the local live
                        // subscriber wins.
                        remoteShouldDefer = true;
                        if (DEBUG)
                        {
                            debug("Durable resumable on sender but active locally, remote will defer for: " + info);
                        }
                    }
                }
            }
            else if (activeAtSender && info.getIsResumable())
            {
                // A subscriber that is only resumable at the sender does not override a durable
                // that is active on a third broker.
                if (!activeLocally && localActiveCC != null) 
                {
                    remoteShouldDefer = true;
                    if (DEBUG)
                    {
                        debug("Durable resumable on sender but locally connected elsewhere, remote will defer for: " + info);
                    }
                }
            }
            
            // Locally resumable while the sender is inactive: this rule overrides any earlier
            // local vote unless the event is an unsubscribe.
            if (CWADSInfoHelper.inactiveOnSender(info) && cc.isResumable() && 
                            cc.getCWADSActiveBroker() == null && 
                            eventType != CWADSMessageHandler.CWADS_UNSUBSCRIBE) 
            {
                // inactive on the sender but resumable locally
                remoteShouldDefer = true;
                // Clearing the local vote guarantees that the next step decides "not applied".
                localShouldDefer = false; // let this preempt anything else right now.
                
                if (DEBUG)
                {
                    debug("okToApplyEvent: inactive on remote but resumable locally remote should defer: " 
                                    + info);
                }
            }
          
            // If exactly one side should defer, that decides.
            if (DEBUG) { debug("okToApplyEvent localShouldDefer = " + localShouldDefer + " remoteShouldDefer + " + remoteShouldDefer); }
            
            // Exactly one side defers, so that side's opposite wins without comparing timestamps.
            if (localShouldDefer && !remoteShouldDefer)
            {
                if (DEBUG) 
                { 
                    debug ("CWADS_DEBUG - okToApplyEvent - localShouldDefer and not remoteShouldDefer so we ARE applying event"); 
                }

                eventShouldBeApplied = Boolean.TRUE;
            }
            else if (!localShouldDefer && remoteShouldDefer)
            {
                if (DEBUG) 
                { 
                    debug ("CWADS_DEBUG - okToApplyEvent - not localShouldDefer and remoteShouldDefer so we are NOT applying event"); 
                }

                // Not applied. If both sides are active this leads to the update being sent back
                // below.
                eventShouldBeApplied = Boolean.FALSE;
            }
            // Same timestamp and subscription: skip the event if nothing has changed
            else if (eventTimestamp == localTimestamp && !hasSubscriptionChanged(info, bs))
            {
                // Both votes are equal, and the timestamp and subscription agree. If the roles
                // also agree under one of the four patterns below, the event changes nothing and
                // is skipped. Any other role combination falls through.
                if (localActiveCC != null && localPreviousCC != null &&
                    localActiveCC.getId() == AddrUtil.stringToClientId(remoteActiveUid, remoteActiveAppid) && 
                    localPreviousCC.getId() == AddrUtil.stringToClientId(remotePreviousUid, remotePreviousAppid) ) 
                {
                    eventShouldBeApplied = Boolean.FALSE;
                    
                    if (DEBUG) 
                    { 
                        debug ("CWADS_DEBUG - okToApplyEvent - Active, but nothing has changed, no need to apply event." 
                                        + localShouldDefer + remoteShouldDefer); 
                    }  
                }     
                else if (localActiveCC == null && localPreviousCC == null && remoteActiveUid.equals(CWADS_INACTIVE) && remotePreviousUid.equals(CWADS_INACTIVE) )
                {
                    // they are both inactive
                    eventShouldBeApplied = Boolean.FALSE;
                    
                    if (DEBUG) { debug ("CWADS_DEBUG - okToApplyEvent - Inactive, and nothing has changed, no need to apply event."); }  
                }
                else if (localActiveCC != null && localPreviousCC == null &&
                         localActiveCC.getId() == AddrUtil.stringToClientId(remoteActiveUid, remoteActiveAppid) &&
                         remotePreviousUid.equals(CWADS_INACTIVE))
                {
                    // same active on both sides and no previous broker
                    eventShouldBeApplied = Boolean.FALSE;

                    if (DEBUG) { debug ("CWADS_DEBUG - okToApplyEvent - Active no Previous, and nothing else has changed, no need to apply event."); }  
                }
                else if (localActiveCC == null &&
                         localPreviousCC != null &&
                         remoteActiveUid.equals(CWADS_INACTIVE) &&
                         localPreviousCC.getId() == AddrUtil.stringToClientId(remotePreviousUid, remotePreviousAppid))
                {
                    // inactive on both sides with the same previous broker
                    eventShouldBeApplied = Boolean.FALSE;
                    if (DEBUG) { debug (" CWADS_DEBUG - okToApplyEvent - Inactive with matching previouscc, and nothing else has changed, no need to apply event."); }  
                }
            }
            
            // Otherwise decide by event type and timestamps
            if (eventShouldBeApplied == null)
            {

                // Fallback when nothing has decided yet. With no local active broker, unsubscribes
                // always apply, and other events apply only with a strictly newer creation
                // timestamp.
                if (localActiveCC == null)
                {
                    // An unsubscribe is applied whatever its timestamp.
                    if (eventType == CWADS_UNSUBSCRIBE)
                    {
                        if (DEBUG)
                        {
                            debug(" okToApplyEvent - activecc == null and event type is CWADS_UNSUBSCRIBE so we are applying event"); 
                        }
                        
                        eventShouldBeApplied = Boolean.TRUE;    
                    }
                    else 
                    {
                        // Example: event timestamp 200 against local 100 applies; 100 against 200,
                        // or equal values, do not.
                        if (eventTimestamp < localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug(" okToApplyEvent - activecc == null and event timestamp is older, so we are NOT applying event"); 
                            }
                            eventShouldBeApplied = Boolean.FALSE;
                        }
                        else if (eventTimestamp > localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug(" okToApplyEvent - activecc == null and event timestamp is newer, so we ARE applying event"); 
                            }
                            eventShouldBeApplied = Boolean.TRUE;
                        }
                        else 
                        {
                            eventShouldBeApplied = Boolean.FALSE;
                        }
                    }
                }
                // If both local and remote are active
                else
                {
                    if (DEBUG)
                    {
                        debug ("CWADS_DEBUG - okToApplyEvent - comparing timestamps" 
                                        + " event = " 
                                        + eventTimestamp 
                                        + " local = " 
                                        + localTimestamp);
                    }
                
                    // With a local active broker, an UPDATE wins only if its subscription is
                    // older. Example: event 100 against local 200 applies; 300 against 200 does
                    // not.
                    if (eventType == CWADS_UPDATE)
                    {
                        if (eventTimestamp < localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug (" CWADS_DEBUG - okToApplyEvent (UPDATE) - they both have active and event timestamp is " 
                                                + "older, so we ARE applying event");
                            }
                            eventShouldBeApplied = Boolean.TRUE;
                        }
                        else if (eventTimestamp > localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug (" CWADS_DEBUG - okToApplyEvent (UPDATE) - they both have active and event timestamp is " 
                                                + "newer, so we ARE NOT applying event");
                            }
                            eventShouldBeApplied = Boolean.FALSE;
                        }
                        else 
                        {
                            eventShouldBeApplied = Boolean.FALSE;
                        }
                    }
                    else // not an update
                    {
                        // Other event types with a local active broker apply when their timestamp
                        // is newer or equal, the opposite direction from UPDATE.
                        if (eventTimestamp < localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug (" CWADS_DEBUG - okToApplyEvent " + eventType + " - they both have active and event timestamp is " 
                                                + "older, so we ARE NOT applying event");
                            }
                            eventShouldBeApplied = Boolean.FALSE;
                        }
                        else if (eventTimestamp >= localTimestamp)
                        {
                            if (DEBUG)
                            {
                                debug (" CWADS_DEBUG - okToApplyEvent " + eventType + " - they both have active and event timestamp is " 
                                                + "newer, so we ARE applying event");
                            }
                            eventShouldBeApplied = Boolean.TRUE;
                        }
                    }
                }
            }
            
            // Active on both sides and not applied: send our state back to the sender
            if (activeAtBoth && !eventShouldBeApplied)
            {
                if (DEBUG)
                {
                    debug ("CWADS_DEBUG okToApplyEvent - send CWADS_UPDATE back to sender, because our data is \"better\" ");
                }
                
                // The local state is sent back only when the sender names itself as active, so the
                // correction goes to the broker that disagreed.
                long senderid = AddrUtil.stringToClientId(senderUid, senderAppid);
                long activeid = AddrUtil.stringToClientId(remoteActiveUid, remoteActiveAppid);
                
                if (senderid == activeid)
                {
                    try
                    {
                        if (DEBUG)
                        {
                            debug("okToApplyEvent decided it needed to send a CWADS update to senderid: " + senderid);
                        }
                        // A failure to send the correction is logged and does not change the
                        // result.
                        InterbrokerHook.sendCWADSEvent(CWADS_UPDATE, cc, senderid);
                    }
                    catch (EGeneralCWADSException e)
                    {
                        BrokerComponent.getComponentContext().logMessage(e, 2);
                    } 
                }
            }
        
            // Every path above assigns a value before this unboxing.
            return eventShouldBeApplied.booleanValue();
        }//end if (bs != null)
        else
        {
            // Matches the early check: without a local subscription the event is applied.
            return true;
        }
    }
    

    /**
     * Returns true for DISCONNECT, STARTDELIVERY and STOPDELIVERY, and false for every other type
     * including unknown ones.
     */
    private final boolean isStateEventType(int eventType)
    {
        switch (eventType)
        {
            case CWADS_DISCONNECT:
            case CWADS_STARTDELIVERY:
            case CWADS_STOPDELIVERY:
                return true;
            default:
                return false; 
        }
    }
    
    /**
    * Returns true if the remote info describes a different subscription
    * than bs, or the event is an unsubscribe.
    */
    private final boolean hasSubscriptionChanged(ICWADSInfo info, BrokerSubscription bs)
    {
        // Returns true on the first field that differs: type UNSUBSCRIBE, label, TTE,
        // selector-at-broker flag, selector, subject, then the durable SMO flag. Because of the
        // first check, unsubscribes always count as changed.
        if (info.getType() == CWADS_UNSUBSCRIBE)
        {
            return true;
        }
        
        // The info's values call equals, so null label, selector or subject values from the info
        // would throw here.
        if (!info.getLabel().equals(bs.getLabel()))
        {
            if (DEBUG) 
            {
                debug("CWADSInfo labels do not match "); 
            }
            return true;
        }

        if (info.getTTE() != bs.getTTE())
        {
            if (DEBUG) 
            {
                debug("CWADSInfo times to expire do not match " + info.getTTE() + " vs. " + bs.getTTE()); 
            }
            return true;
        }
                            
        // Compared by value with !=, as with TTE and the SMO flag.
        if (info.getSelectorAtBroker() != bs.getSelectorAtBroker())
        {
            if (DEBUG) 
            {
               debug("CWADSInfo SelectorAtBroker  do not match " + info.getSelectorAtBroker() + " vs. " + bs.getSelectorAtBroker()); 
            }
            return true;
        }
                         
        if (!info.getSelector().equals(bs.getSelectorString()))
        {
            if (DEBUG) 
            {
                debug("CWADSInfo selectors do not match " + info.getSelector() + " vs. " + bs.getSelectorString()); 
            }
            return true;
        }  

        if (!info.getSubject().equals(bs.getSubject()))
        {
            if (DEBUG) 
            {
                debug("CWADSInfo subjects do not match " + info.getSubject() + " vs. " + bs.getSubject()); 
            }
            return true;
        }
        
        // Also compared by value. A mismatch here alone forces resubscription in
        // compareAndUpdateCC.
        if (info.getDurableSMO() != bs.getDurableStrictMessageOrder())
        {
            if (DEBUG) 
            { 
                debug("CWADSInfo SMO doesn't match " + info.getDurableSMO() + " vs. " + bs.getDurableStrictMessageOrder()); 
            }
            return true;
        }
        
        // All compared fields agree.
        return false;
    }
    
    

    // Expects cc to be locked; the lock is released here.
    private void forceDisconnect(IClientContext cc)
    {
        // Requires cc to be locked and releases the lock on every path. When the subscriber is
        // active here, the connection is also prepared, told to disconnect and closed.
        if (CWADSInfoHelper.locallyActiveLocally(cc))
        {
            // The connection is read while cc is still locked, before the lock is released below.
            AgentConnection connection = cc.getConnection();
        
            try 
            {
                if (connection != null) 
                {
                    // The connection is prepared while locked; the finally block then releases the
                    // lock even if preparation throws.
                    connection.prepareDisconnect(7);
                }
            } 
            finally 
            {
                // Release the target agent lock
                cc.unlock(); 
            }
                    
            // Send the disconnect reply to the client
            try 
            {
                // Failures to send the disconnect reply are ignored, so the disconnect and socket
                // close still happen.
                if (connection != null) 
                {
                    connection.getAgentSender().sendThrough( 
                                                        MgramFactory.getMgramFactory().buildDisconnectReply(cc.getChannel(), false)
                                                        ); 
                }
            } 
            catch (Exception e) 
            {
                // ignored
            }
        
            // False means a remote restore does not defer this forced disconnect.
            disconnect(cc, false);
            
            if (connection != null) 
            {
                try 
                {
                    // The socket is closed first, and the connection is closed in the finally
                    // block even if closing the socket fails.
                    ISocket socket = connection.getSocket();
                            
                    if (socket != null) 
                    {
                        socket.close();
                    }
                } 
                catch (IOException e) 
                {
                    BrokerComponent.getComponentContext().logMessage(e, 2);
                } 
                finally 
                { 
                    connection.close(); 
                }
            }
        }
        else
        {
            // Not active here, so there is no client connection to tear down; the context is only
            // marked and disconnected.
            cc.prepareDisconnect(1);
            cc.unlock();
            disconnect(cc, false);
        }
    }

    
    /**
     * Static lock that allows only one neighbor handshake at a time across every handler instance.
     */
    static Object s_handshakeSync = new Object();
    /**
     * Phase numbers carried in the list-transfer mgram; handleCWADSListXferOp treats phase 2
     * differently for unknown durables.
     */
    private static byte HANDSHAKE_PHASE_1 = 1;
    private static byte HANDSHAKE_PHASE_2 = 2;
    
    public final void CWADSNeighborHandshake(
                    IClientContext neighborcc) 
    throws EGeneralCWADSException
    {
        if (DEBUG_RECONCILE) 
        {
            debug("CWADSMessageHandler.CWADSNeighborHandshake " + neighborcc.getUid() 
                            + "/" + neighborcc.getAppid());
        }
        // A handshake with this broker itself is skipped.
        if (neighborcc.getUid().equalsIgnoreCase(Config.BROKER_UID)&& 
                        neighborcc.getAppid().equalsIgnoreCase("Broker")) 
        {
            return;
        }
        

        // The callback receives the neighbor's uid and appid, this handler and the DEBUG flag,
        // with the code 300 as it stands.
        if (CALLBACK)
        {
            callback("CWADSMessageHandler CWADSNeighborHandshake ", 
                     300,
                     new Object[] { neighborcc.getUid(), 
                                    neighborcc.getAppid(), 
                                    this, 
                                    Boolean.valueOf(DEBUG)});
        }
        
        // Everything below, including both blocking remote requests, runs under the shared
        // handshake lock.
        synchronized(s_handshakeSync)
        {
            if (DEBUG_RECONCILE) 
            {
                debug("CWADSMessageHandler.CWADSNeighborHandshake starting Phase I with " 
                                + neighborcc.getUid() + "/" + neighborcc.getAppid());
            }
        
            Collection result = null;
            // The same durable manager both lists the durables and carries the requests to the
            // neighbor.
            DurableManager durmgr = m_reg.getDurableManager();
            Collection durSubs = durmgr.getAllDurableCCs();
            HashMap toReconcile = new HashMap(durSubs.size());

            // With no durables at all, neither phase runs and no secondary state is sent.
            if (durSubs.size() > 0)
            {
                // Phase I: collect the durables active or previously active on this broker
                LinkedList ownedHere = new LinkedList();
                for (Iterator durSubsIterator = durSubs.iterator(); durSubsIterator.hasNext();)
                {
                    // Each context is looked up again by id and locked, because the manager's list
                    // may contain contexts that were unregistered since.
                    long ccid = ((IClientContext) durSubsIterator.next()).getId(); 
                    // A durable that vanished between the list and the lock is skipped and never
                    // reconciled.
                    IClientContext cc = m_reg.lockContext(ccid);
                    if (cc == null) 
                    {
                        if (DEBUG_RECONCILE) 
                        {
                            debug("phase I  cc from durmgr's list " + ccid + " doesn't exist anymore");                 
                        }
                        continue;
                    }
                
                    try
                    {
                        // Added to toReconcile whether or not it is sent in Phase I.
                        toReconcile.put(new Long(ccid), cc);
                        IClientContext activecc   = cc.getCWADSActiveBroker();
                        IClientContext previouscc = cc.getCWADSPreviousBroker();
                    
                        if (activecc != null && !activecc.isInterbroker())
                        {
                            if (DEBUG_RECONCILE) 
                            {
                                try
                                {
                                    debug("phase I adding: " + CWADSInfoHelper.getLocalInfo(cc));
                                }
                                catch(ESubscriptionNotFound esnf)
                                {
                                    debug("phase I adding: " + esnf);
                                }
                            }
                            ownedHere.add(cc);
                        }
                        else if (activecc == null && previouscc != null && 
                                        !previouscc.isInterbroker())
                        {
                            if (DEBUG_RECONCILE) 
                            {
                                try
                                {
                                    debug("phase I adding: " + CWADSInfoHelper.getLocalInfo(cc));
                                }
                                catch(ESubscriptionNotFound esnf)
                                {
                                    debug("phase I adding: " + esnf);
                                }
                            }
                            ownedHere.add(cc);
                        }  
                    }
                    finally
                    {
                        cc.unlock();
                    }
                } 
            
                if (ownedHere.size() > 0)
                {
                    // Now wait for Remote to reply  with updates for this local set of subscriptions  
                    try
                    {
                        // Blocks under the handshake lock until the neighbor answers or the
                        // request fails.
                        result = durmgr.performCWADSRequest(
                                        neighborcc.getUid(), 
                                        CWADSListXferOp.makeMgram(HANDSHAKE_PHASE_1, ownedHere.iterator()));
                    }
                    catch (EDurableOperationException e)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER Phase I CANCELLED " + e.toString());
                    }
                    catch (InterruptedException e)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER Phase I CANCELLED " + e.toString() );
                    }
                    finally
                    {
                        if (result == null)
                        {
                            throw new EGeneralCWADSException( "CWADS LIST XFER Phase I CANCELLED - No Reply Data returned 100" );
                        }
                    }
                
  
                                
                    Iterator iter = result.iterator(); 
                    // Presumably there is only one.
                    CWADSListXferReplyOp returnResult = null;
                    // A single nonzero error code fails the whole handshake with
                    // EGeneralCWADSException, and Phase II is skipped.
                    while (iter.hasNext())
                    {
                        CWADSListXferReplyOp reply = (CWADSListXferReplyOp)iter.next();
                        if (reply.getErrorCode() != 0)
                        {
                            if (DEBUG_RECONCILE) 
                            { 
                                debug("CWADS_DEBUG: LIST XFER failed " + reply.getErrorCode());
                            }
                            
                            throw new EGeneralCWADSException( "CWADS LIST XFER Phase I FAILED - Neighbor unable to process list: " + reply.getErrorCode() );
                        }
                    
                        returnResult = reply;
                    }
                    // No reply at all also fails the handshake.
                    if (returnResult == null)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER Phase I FAILED - Neighbor sent no reply3" );
                    }
                
                    // Apply the neighbor's view of each durable locally.
                    Enumeration enu = returnResult.infoMgramsEnum();
                    // Each info in the reply is the neighbor's view of one durable, and it is
                    // merged as if it were an UPDATE.
                    while (enu.hasMoreElements())
                    {
                        CWADSInfoOp info = (CWADSInfoOp) enu.nextElement();
                        // Removed whether or not the merge succeeds, so Phase II never resends a
                        // durable the neighbor already answered for.
                        toReconcile.remove(new Long(info.getId()));
                        IClientContext cc = null;
                        try
                        {
                            // Replies for durables unregistered here meanwhile are ignored.
                            cc = m_reg.getClient(info.getId());
                        }
                        catch (EClientNotRegistered ecnr)
                        {
                            if (DEBUG_RECONCILE)
                            {
                                debug("CWADS LIST XFER Phase I, durable no longer exists locally " 
                                                + "ignoring reply: " + info);
                            }
                            continue;
                        } 
                        try 
                        {
                            if (DEBUG_RECONCILE)
                            {
                                debug("CWADS LIST XFER Phase I comparing REMOTE INFO: " + info + " to LOCAL INFO: " +  CWADSInfoHelper.getLocalInfo(cc));
                            }
                            // Merge failures are logged per durable and do not stop the rest of
                            // the list.
                            compareAndUpdateCC(null, info);
                            if (DEBUG_RECONCILE)
                            {
                                debug("CWADS LIST XFER Phase I comparison result: " + CWADSInfoHelper.getLocalInfo(cc));
                            }
                        }
                        catch (Exception e)
                        {
                            BrokerComponent.logMessage(
                                                       "CWADS LIST XFER Phase I FAILED to update local durable subscription from " 
                                                                       + "remote broker's data",
                                                       e,  
                                                       BrokerComponent.getLevelWarning());
                        }
                    
                    }
                }
                            
                
                //Send Local Secondary State 
                if (DEBUG_RECONCILE) {
                    debug("Phase I done.");
                }
                sendLocalSecondaryState(neighborcc);
            
            
            
                
                // Phase II: collect the remaining durables owned by the neighbor
                HashMap ownedThere = new HashMap(toReconcile.size());
                for (Iterator reconcileIterator = toReconcile.keySet().iterator(); reconcileIterator.hasNext();)
                {
                    if (DEBUG_RECONCILE) 
                    {
                        debug("CWADSMessageHandler.CWADSNeighborHandshake starting Phase II with " 
                                        + CWADSInfoHelper.getUidAppid(neighborcc));
                    }
                    Long ccid = (Long)reconcileIterator.next();
                
                    // Locked again because the state may have changed during Phase I.
                    IClientContext cc = m_reg.lockContext(ccid.longValue());
                    if (cc == null) 
                    {
                        if (DEBUG_RECONCILE) 
                        {
                            debug("phase II  cc from durmgr's list " + ccid + " doesn't exist anymore");                 
                        }
                        continue;
                    }
                
                    try
                    {
                        IClientContext activecc   = cc.getCWADSActiveBroker();
                        IClientContext previouscc = cc.getCWADSPreviousBroker();
                    
                        // Sent in Phase II if the neighbor is the active broker, or, when
                        // inactive, the previous broker, compared ignoring case.
                        if (activecc != null && activecc.getUid().equalsIgnoreCase(neighborcc.getUid()) &&
                                        activecc.getAppid().equalsIgnoreCase(neighborcc.getAppid())) 
                        {
                            if (DEBUG_RECONCILE)
                            {
                                try
                                {
                                    debug("phase II adding: " + CWADSInfoHelper.getLocalInfo(cc));
                                }
                                catch(ESubscriptionNotFound esnf)
                                {
                                    debug("phase II adding: " + esnf);
                                }
                            }
                            // Keyed by id so that replies can remove entries; whatever is left
                            // afterwards is treated as obsolete.
                            ownedThere.put(ccid, cc);  
                        }
                        else if (activecc == null && previouscc != null && 
                                        previouscc.getUid().equalsIgnoreCase(neighborcc.getUid()) && 
                                        previouscc.getAppid().equalsIgnoreCase(neighborcc.getAppid()))
                        {
                            if (DEBUG_RECONCILE) 
                            {
                                try
                                {
                                    debug("phase II adding: " + CWADSInfoHelper.getLocalInfo(cc));
                                }
                                catch(ESubscriptionNotFound esnf)
                                {
                                    debug("phase II adding: " + esnf);
                                }
                            }
                            ownedThere.put(ccid, cc);  
                        }
                    }
                    finally 
                    {
                        cc.unlock();
                    }
                    
                }

                // No request is made when the neighbor owns none of the remaining durables.
                if (ownedThere.size() > 0)
                {
                    // Now wait for Remote to reply  with updates for this local set of subscriptions
                    try
                    {
                        // The Phase II request carries the contexts, in the map's value order, to
                        // the neighbor.
                        result = durmgr.performCWADSRequest(
                                                            neighborcc.getUid(), 
                                                            CWADSListXferOp.makeMgram(HANDSHAKE_PHASE_2, ownedThere.values().iterator()));
                    }
                    catch (EDurableOperationException e)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER Phase II CANCELLED " + e.toString() );
                    }
                    catch (InterruptedException e)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER Phase II CANCELLED " + e.toString() );
                    }
                    finally
                    {
                        if (result == null)
                        {
                            throw new EGeneralCWADSException( "CWADS LIST XFER Phase II CANCELLED 100" );
                        }
                    }
                    
                    Iterator iter = result.iterator(); 
                    CWADSListXferReplyOp returnResult = null;
                    // Same error handling as Phase I: any nonzero code aborts, and the obsolete
                    // sweep below does not run.
                    while (iter.hasNext())
                    {
                        CWADSListXferReplyOp reply = (CWADSListXferReplyOp)iter.next();
                        if (reply.getErrorCode() != 0)
                        {
                            if (DEBUG_RECONCILE) 
                            {
                                debug("CWADS_DEBUG: LIST XFER failed " + reply.getErrorCode());
                            }
                            
                            throw new EGeneralCWADSException( "CWADS LIST XFERPhase II FAILED " + reply.getErrorCode() );
                        }
                        
                        if (DEBUG_RECONCILE)
                        {
                            debug("CWADS_DEBUG: LIST XFER Phase II reply received " + reply.toString());
                        }
                        
                        returnResult = reply;
                    }
                    if (returnResult == null)
                    {
                        throw new EGeneralCWADSException( "CWADS LIST XFER FAILED 3" );
                    }
                    
                    // Apply the neighbor's view of each durable locally.
                    Enumeration enu = returnResult.infoMgramsEnum();
                    while (enu.hasMoreElements())
                    {
                        CWADSInfoOp info = (CWADSInfoOp) enu.nextElement();
                        // Durables the neighbor replied for are not obsolete.
                        ownedThere.remove(new Long(info.getId()));
                        
                        // A replied id is removed from the obsolete set before the local lookup,
                        // so a durable unregistered meanwhile is not unsubscribed again below.
                        IClientContext cc = null;
                        try 
                        {
                            cc = m_reg.getClient(info.getId());
                        }
                        catch (EClientNotRegistered ex) 
                        {
                            if (DEBUG_RECONCILE) { 
                                debug( "Phase II reply received but skipping update since the cc has since unregistered for: " + info);
                            }
                                
                            
                            continue;
                        }  
                        
                        try 
                        {
                            if (DEBUG_RECONCILE) { 
                                debug( "CWADS LIST XFER Phase II comparing REMOTE INFO: " 
                                                + info + " to LOCAL INFO: " +  
                                                CWADSInfoHelper.getLocalInfo(cc));
                            }
                            
                            // Merge failures are logged and the loop continues.
                            compareAndUpdateCC(null, info);
                            
                            if (DEBUG_RECONCILE)
                            {
                                debug( "CWADS LIST XFER Phase II comparison result: " + CWADSInfoHelper.getLocalInfo(cc));
                            }
                        }
                        catch (Exception e)
                        {
                            BrokerComponent.logMessage(
                                                   "CWADS LIST XFER Phase II FAILED to update local durable subscription from " +
                                                   "remote broker's data",
                                                   e,  
                                                   BrokerComponent.getLevelWarning());
                        }
                     
                    }
                    
                    // Whatever the neighbor did not reply for is obsolete here.
                    Iterator needToBeUnsubscribedIds = ownedThere.keySet().iterator();
                    // The neighbor did not reply for these durables although this broker recorded
                    // the neighbor as owner, so they are unsubscribed locally.
                    while (needToBeUnsubscribedIds.hasNext())
                    {
                        try
                        {
                            // A durable unregistered meanwhile is skipped.
                            IClientContext cc = m_reg.getClient(((Long)needToBeUnsubscribedIds.next()).longValue());
                            if (DEBUG_RECONCILE) {
                                try
                                {
                                    debug("unsubscribing obsolete durable subscription for " + CWADSInfoHelper.getLocalInfo(cc));
                                }
                                catch(ESubscriptionNotFound esnf)
                                {
                                    debug("unsubscribing obsolete durable subscription: " + esnf);
                                }
                            }
                            
                            // unsubscribe disconnects and removes only if a durable subscription
                            // still exists.
                            unsubscribe(cc);
                        }
                        catch (EClientNotRegistered e) { }
                        catch (EGeneralException e)
                        {
                            if (DEBUG_RECONCILE) {
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                                
                            }
                        }
                        catch (InterruptedException e)
                        {
                            if (DEBUG_RECONCILE) {
                                BrokerComponent.getComponentContext().logMessage(e, 2);
                                
                            }
                            // The interrupt is re-asserted, and the remaining obsolete ids are
                            // still processed.
                            Thread.currentThread().interrupt();
                            continue;
                        }
                    }
                }
            }
            if (DEBUG_RECONCILE) 
            {
                debug("CWADSMessageHandler.CWADSNeighborHandshake ending with " + neighborcc.getUid() + "/" + neighborcc.getAppid());
            }
        }
        if (DEBUG_RECONCILE) 
        {
            debug("CWADSNeighborHandshake is done");
        }
    }
    
    /**
     * Neighbor side of the list exchange. Each received info is merged with compareAndUpdateCC,
     * and every durable that exists afterwards is returned in the reply. Any exception aborts the
     * whole list and returns error code 4 with no infos, which the requesting broker treats as a
     * failure of the whole phase.
     */
    public final CWADSListXferReplyOp handleCWADSListXferOp(CWADSListXferOp op)
    {
        CWADSListXferReplyOp result = null;
        IClientContext cc = null;
        boolean fatalerror = false;
        ArrayList subscriptions = new ArrayList();
        
        for (Enumeration enu = op.getInfoMgrams(); enu.hasMoreElements(); )
        {
            try
            {
                // Each element is rewrapped as a CWADSInfoOp before its ids are read.
                CWADSInfoOp info = new CWADSInfoOp((IMgram)enu.nextElement());
                
                if (DEBUG_RECONCILE) 
                { 
                    debug("CWADSListXferOp phase " + op.getPhase() + " checking " + info.toString()); 
                }
                
                // The id is derived from the durable's uid and appid rather than taken from the
                // info's id field.
                long durableCCID = AddrUtil.stringToClientId(info.getUid(), info.getAppid());
                try 
                { 
                    // This first lookup only decides whether to skip. In phase 1 an unknown
                    // durable still goes on to the merge, which may register a new "$DURABLE$"
                    // context.
                    cc = m_reg.getClient ( durableCCID ); 
                }
                catch (EClientNotRegistered ecnr) 
                {
                    // In phase 2 an unknown durable is skipped and left out of the reply, which
                    // makes the requester treat it as obsolete and unsubscribe it.
                    if (op.getPhase() == 2)
                    {
                        continue;
                    }
                }
                
                if (DEBUG_RECONCILE) 
                { 
                    debug("CWADSListXferOp phase " + op.getPhase() + "compareAndUpdateCC(null, info) where info = " + info.toString()); 
                }
                // The result is ignored; whether the durable appears in the reply depends only on
                // the second lookup.
                compareAndUpdateCC(null, info);
                
                try 
                { 
                    // Looked up again because the merge may have registered or removed the
                    // context.
                    cc = m_reg.getClient( durableCCID ); 
                }
                catch (EClientNotRegistered ecnr) 
                {  
                    continue;
                }
                
                // Only contexts that exist after the merge are included, so the reply carries this
                // broker's updated view of each durable.
                if (cc != null) 
                { 
                    subscriptions.add(cc); 
                }
            }
            catch (Exception e)
            {
                BrokerComponent.logMessage(
                                "Error handling Neighbor reconciliation request.",  
                                e,  
                                BrokerComponent.getLevelWarning());
                // The first failure ends the loop; infos already merged stay applied locally.
                fatalerror = true;
                break;
            }
        }
        
        if (fatalerror)
        {
            if (DEBUG_RECONCILE) 
            {
                debug("CWADSListXferOp sending EDurableOperationException.SUBSCRIBER_NOT_FOUND " 
                    + "reply due to fatal error");
            }
            
            // The reply carries the error code and no list.
            result = new CWADSListXferReplyOp(true, null);
            result.setErrorCode(4);
        }
        else 
        {
            if (DEBUG_RECONCILE)
            {
                debug("CWADSListXferOp sending CWADSListXferReplyOp");
            }
            
            // Success reply with the contexts collected above.
            result = new CWADSListXferReplyOp(true, subscriptions.iterator());
        }
        return result;
    }


    /**
     * For each durable active on this broker and in a started state (6, 7 or 8), records the
     * neighbor as a started inbound proxy and sends it a STARTDELIVERY event directly. The
     * neighbor stays locked and the durable's proxy stays frozen for each check.
     */
    private void sendLocalSecondaryState(IClientContext neighborcc) 
    throws EGeneralCWADSException
    {
        if (DEBUG) 
        {
            debug("Sending secondary state to " + neighborcc);
        }
        
        // Iterates the durable manager's list directly, without locking the durable contexts
        // themselves.
        Iterator durSubs = m_reg.getDurableManager().getAllDurableCCs().iterator();

        // Send a start delivery message for each subscriber to the new
        // neighbor if we have an active subscriber locally.
        while (durSubs.hasNext()) 
        {
            // Each iteration takes its own neighbor lock, so the neighbor cannot finish
            // disconnecting in the middle of one announcement.
            IClientContext cc = (IClientContext) durSubs.next();

            try 
            {
                // Keep the neighbor from disconnecting meanwhile.
                neighborcc.lock();
                
                // A disconnecting neighbor or a durable without a proxying handle is skipped
                // before the freeze, so the unfreeze in the inner finally is not reached for it.
                if (neighborcc.isDisconnecting() || 
                                cc.getProxyingHandle() == null) 
                {
                    continue;
                } 
                
                try 
                {
                    // Freezing keeps the proxy state stable while the active role and state are
                    // checked.
                    cc.getProxyingHandle().freezeProxy();
                     
                    // Only durables active on this broker are announced.
                    if (cc.getCWADSActiveBroker() != null && 
                                    cc.getCWADSActiveBroker().getId() == cc.getId())
                    {
                        // The active role holding cc's own id means the durable is active here;
                        // only those are announced.
                        BrokerSubscription bs = cc.getDurableBrokerSubscription();
                        if (bs == null)
                        {
                            // This continue still runs the inner finally (unfreeze) and the outer
                            // one (neighbor unlock).
                            continue;
                        }
                        
                        
                        // States -1 through 5 are skipped as not started, 6 through 8 are
                        // announced, and any other value is skipped as unknown.
                        int state = cc.getState();
                        switch (state)
                        {
                            case -1:
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                            case 5:
                            {
                                if (DEBUG) 
                                {
                                    debug (cc.getUid() + "/" + cc.getAppid() + 
                                           "skip sending the other side a start delivery because it's active here but not in a started state:" 
                                          + state);
                                }
                                
                                break; 
                            }
                            case 6:
                            case 7:
                            case 8:
                            {
                                // Send start delivery to the neighbor
                                if (DEBUG) 
                                { 
                                    debug (cc.getUid() + "/" + cc.getAppid() + 
                                                    "sending the other side a start delivery because it's active here. " +
                                                    "state:" + state); 
                                }
                                
                                // Recorded before the event is sent, so the proxy entry is already
                                // in place when the neighbor's delivery-finished answer can
                                // arrive.
                                cc.getProxyingHandle().addStartedInboundProxy(neighborcc.getId());
            
                                // Sent directly to this neighbor rather than broadcast to every
                                // neighbor as sendCWADSStartDelivery does.
                                InterbrokerHook.sendCWADSEvent(CWADS_STARTDELIVERY, cc, neighborcc.getId());
                                break;
                            }
                            default:
                            {
                                if (DEBUG) 
                                {
                                    debug (cc.getUid() + "/" + cc.getAppid() + 
                                           "skip sending the other side a start delivery because we're in an unknown state :" 
                                          + state);
                                }
                                break;
                            }
                        }
                    }
                } 
                finally 
                {
                    // Unfreezes on every path after a successful freeze, including the early
                    // continue.
                    cc.getProxyingHandle().unfreezeProxy();
                }    
            } 
            finally 
            { 
                // Releases the neighbor lock taken at the start of this iteration, including after
                // any skip.
                neighborcc.unlock(); 
            }
        }
    }
    

    

    
    // Inner class to provide scoping for helper methods
    private static final class CWADSInfoHelper
    {
        /**
         * True when the sender names itself as the active broker, compared case-sensitively on
         * both uid and appid.
         */
        private static boolean activeAtSender (ICWADSInfo remoteInfo)
        {    
            return (remoteInfo.getActiveUid().equals(remoteInfo.getSenderUid()) && 
                    remoteInfo.getActiveAppid().equals(remoteInfo.getSenderAppid())); 
        }

        
        /**
         * True when the active role holds the context's own id, which is how the local state marks
         * this broker as active.
         */
        private static boolean locallyActiveLocally(IClientContext localCC)
        {
            return (localCC.getCWADSActiveBroker() != null && 
                    localCC.getCWADSActiveBroker().getId() == localCC.getId());
        }

        
        /**
         * True when the local view's active broker is the sender of the remote info.
         */
        private static boolean locallyActiveOnSender(IClientContext localCC, ICWADSInfo remoteInfo)
        {
            IClientContext localActiveCC = localCC.getCWADSActiveBroker();
            return (localActiveCC != null && 
                            localActiveCC.getUid().equals(remoteInfo.getSenderUid()) &&
                            localActiveCC.getAppid().equals(remoteInfo.getSenderAppid()));
        }

        
        private static String getSenderUidAppid(ICWADSInfo info)
        {
            return info.getSenderUid() + "/" + info.getSenderAppid();
        }


        private static String getActiveUidAppid(ICWADSInfo info)
        {
            return info.getActiveUid() + "/" + info.getActiveAppid();
        }
        

        private static String getActiveUidAppid(IClientContext cc)
        {
            if (cc.getCWADSActiveBroker() != null) 
            {
                return cc.getCWADSActiveBroker().getUid() + "/" + 
                       cc.getCWADSActiveBroker().getAppid();
            } 
            else 
            {
                return CWADS_INACTIVE + "/" + CWADS_INACTIVE;
            }
        }


        /**
         * Debug formatter; returns "NULL" for a missing context.
         */
        private static String getUidAppid(IClientContext cc)
        {
            if (cc == null) 
            {
                return "NULL";
            }
            return cc.getUid() + "/" + cc.getAppid();
        }

        
        /**
         * Resolves the id through the registrar singleton and returns "UNREGISTERED" for an
         * unknown id.
         */
        private static String getUidAppid(long id)
        {
            try
            {
                return getUidAppid(AgentRegistrar.getAgentRegistrar().getClient(id));
            }
            catch (EClientNotRegistered ecnr)
            {
                return "UNREGISTERED";
            }
        }

        

        // Returns the context the sender reports as active, or null if inactive.
        private final static IClientContext getSenderActiveCC(IClientContext cc, ICWADSInfo remoteInfo)
        throws EClientNotRegistered
        {
            // Returns null when the sender reports no active broker and cc itself when the sender
            // names this broker. Otherwise it looks up the named broker, which throws
            // EClientNotRegistered if it is unknown.
            if (!inactiveOnSender(remoteInfo))
            {
                if (remoteInfo.getActiveUid().equals(Config.BROKER_UID) && 
                                remoteInfo.getActiveAppid().equals("Broker"))
                {
                    // Maps the remote "this broker" naming to the local convention, where the
                    // context's own id means this broker.
                    return cc;
                } 
                else 
                {
                    // The named broker must be registered here, which compareAndUpdateCC checks
                    // before it begins.
                    return AgentRegistrar.getAgentRegistrar().getClient( 
                       AddrUtil.stringToClientId(remoteInfo.getActiveUid(), 
                                                 remoteInfo.getActiveAppid() ) );
                }
            }
            else 
            {
                return null;
            }
        }


        /**
         * -1 means no restoring broker. Otherwise a broker other than this one is returned as its
         * registered context; an unregistered id yields null.
         */
        private final static IClientContext getSenderRestoringBrokerCC(IClientContext targetcc, ICWADSInfo info)
        {
            IClientContext cc;
            
            // The restoring broker is identified by client id here, not by uid/appid as the other
            // roles are.
            if (info.getRestoringBrokerId() != -1)
            {
                try 
                { 
                	cc = AgentRegistrar.getAgentRegistrar().getClient(info.getRestoringBrokerId());                
                	// If the id resolves to this broker, targetcc is returned instead, following
                	// the same own-id convention as the active and previous roles.
                	if (!cc.getUid().equals(Config.BROKER_UID) ||
                          	!cc.getAppid().equals("Broker"))
                        return cc; 
                	else 
                                return targetcc; 
                	
                } catch (EClientNotRegistered ex) { }
            }
            // Reached for -1 or for an unregistered restoring broker.
            return null;
        }
        
        private final static IClientContext getSenderPreviousCC(IClientContext targetcc, ICWADSInfo info)
        {
            IClientContext previouscc = null;
            long previousid = -1;
    
            // Unlike getSenderActiveCC, an unknown previous broker yields null instead of
            // throwing.
            if (!info.getPreviousUid().equalsIgnoreCase(CWADS_INACTIVE)) 
            {
                // The local broker is the previous broker
                if (info.getPreviousUid().equals(Config.BROKER_UID)&&
                                info.getPreviousAppid().equals("Broker")) 
                {
                    // This broker as previous broker is recorded as the target's own context.
                    previouscc = targetcc; 
                } 
                else 
                {
                    previousid = AddrUtil.stringToClientId(info.getPreviousUid(), info.getPreviousAppid());
                    try 
                    { 
                        // An unregistered previous broker leaves previouscc null, so the local
                        // view records no previous broker.
                        previouscc = AgentRegistrar.getAgentRegistrar().getClient(previousid); 
                    } 
                    catch (EClientNotRegistered ex) 
                    { 
                    }    
                }
            }

            return previouscc;
        
        }
        
            
        /**
         * Either part being "$INACTIVE" counts as inactive, compared case-sensitively.
         */
        private static boolean inactiveOnSender(ICWADSInfo remoteInfo)
        {   
            return (remoteInfo.getActiveAppid().equals(CWADS_INACTIVE) ||
                    remoteInfo.getActiveUid().equals(CWADS_INACTIVE));
        }
    
        /**
         * Snapshot of the context's current state; throws ESubscriptionNotFound when there is no
         * durable subscription.
         */
        private static ICWADSInfo getLocalInfo(IClientContext cc) throws ESubscriptionNotFound
        {
            return new CWADSInfo(cc);
        }

            
    }

    
    /**
     * The payload's first long is the durable's client id. The matching context is told that the
     * remote restore is done, and an unknown durable is ignored.
     */
    final void handleRemoteRestorePhasesDoneMgram(IMgram m)
    throws IOException, InterruptedException
    {
        try
        {
            // An IOException while reading the payload propagates to the caller.
            IClientContext durableCC = m_reg.getClient(m.getPayloadInputStreamHandle().readLong());
            if (DEBUG)
            {
                debug("Remote restore done received for " + durableCC.getUid() + "/" +
                                durableCC.getAppid() + " From: " + 
                                CWADSInfoHelper.getUidAppid(m.getBrokerHandle().getSenderID()));
            }
            
            // Here the restoring broker learns that the remote restore phases are done;
            // sendRemoteRestorePhasesDone is the sending counterpart.
            durableCC.handleRemoteRestoreDone();
        }
        catch (EClientNotRegistered ecnr) { }
    }
    

    /**
     * Reads the durable id from the payload and records the sending broker as a live inbound proxy
     * for that durable.
     */
    final void handleFirstMessageNotification(IMgram m)
    throws IOException
    {
        try
        {
            IClientContext durableCC = m_reg.getClient( m.getPayloadInputStreamHandle().readLong() );
            if (DEBUG)
            {
                debug("First Message Notification received for " + durableCC.getUid() + "/" +
                                durableCC.getAppid() + " From: " + 
                                CWADSInfoHelper.getUidAppid(m.getBrokerHandle().getSenderID()));
            }
            // Paired with handleLastMessageNotification, which removes the same sender id again.
            durableCC.getProxyingHandle().addLiveInboundProxy(m.getBrokerHandle().getSenderID()); 
        }
        catch (EClientNotRegistered ecnr) { }
    } 
    

    /**
     * Reverses handleFirstMessageNotification for the sending broker; an unknown durable is
     * ignored.
     */
    final void handleLastMessageNotification(IMgram m) 
    throws IOException
    {
        try
        {
            IClientContext durableCC = m_reg.getClient( m.getPayloadInputStreamHandle().readLong() );
            if (DEBUG)
            {
                debug("Last Message Notification received for " + durableCC.getUid() + "/" +
                                durableCC.getAppid() + " From: " + 
                                CWADSInfoHelper.getUidAppid(m.getBrokerHandle().getSenderID()));
            }
            // The sender id comes from the mgram's broker handle, not from the payload.
            durableCC.getProxyingHandle().removeLiveInboundProxy(m.getBrokerHandle().getSenderID());
        }
        catch (EClientNotRegistered ecnr) { }
    }
    
    
    /**
     * Diagnostic that changes no state. When the disconnect-timer manager reports that cc's timer
     * is not out of time, it prints the appid and the current stack. With no registrar or no timer
     * manager it does nothing.
     */
    private void assertNoTimer(IClientContext cc)
    {
        if (m_reg == null || m_reg.getDisconnectTimerManager() == null)
            return;

        // outOfTime is asked by cc's id, so a timer still pending for that id triggers the report.
        if(!m_reg.getDisconnectTimerManager().outOfTime(cc.getId())) 
        {
            System.out.println("Rogue timer running for:" + cc.getAppid());  
            Thread.dumpStack();
        }
    }


    /**
     * Reads the durable id from the payload and removes the sending broker from that durable's
     * started inbound proxies; an unknown durable is ignored.
     */
    final void handleDeliveryFinishedNotification(IMgram m)
    throws IOException
    {
        try
        {
            
            IClientContext durableCC = m_reg.getClient( m.getPayloadInputStreamHandle().readLong() );
            if (DEBUG)
            {
                debug("Delivery Finished Notification received for " + durableCC.getUid() + "/" +
                                durableCC.getAppid() + " From: " + 
                                CWADSInfoHelper.getUidAppid(m.getBrokerHandle().getSenderID()));
            }
            
            // Undoes addStartedInboundProxy from sendCWADSStartDelivery and
            // sendLocalSecondaryState for the sending broker.
            durableCC.getProxyingHandle().removeStartedInboundProxy(m.getBrokerHandle().getSenderID());
        }
        catch (EClientNotRegistered ecnr) { }
    }
    
}
