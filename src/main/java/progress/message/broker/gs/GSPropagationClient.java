package progress.message.broker.gs;

import java.io.DataInput;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.Config;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.UnsubscribeEvt;
import progress.message.msg.IMgram;
import progress.message.zclient.Connection;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Label;
import progress.message.zclient.MessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * This class is responsible for receiving the
 * $ISYS.GSA control messages of the
 * Global Subscription Agent, binding handlers for
 * them and subscribing to their subjects on the
 * admin session.
 *
 * <p>
 * Subscribe and unsubscribe requests sent by remote
 * brokers are handled directly by this class.
 */
public class GSPropagationClient extends DebugObject implements IMessageHandler
{
    // admin connection used by the agent
    private Connection m_con;

    // admin session used by the agent
    private Session m_ssn;

    // agent registrar, used to access functionality
    // in SonicMQ proper
    private AgentRegistrar m_reg;

    private GSTransport m_transport;
    private GSManager m_manager;

    /**
     * constructor
     */
    public GSPropagationClient(AgentRegistrar reg, GSManager manager, GSTransport transport)
    {
        super("GSPropagationClient");
        m_reg    = reg;
        m_manager = manager;
        m_transport = transport;
    }

    /**
     * subscribes to the subjects of the Global
     * Subscription Agent
     *
     * @exception IOException
     */
    public void start()  throws IOException
    {
        // start only subscribes. Handlers are bound separately by
        // setupGSPropagationClientHandlers.
        subscribeGSPropagationClientSubjects();
    }


    /**
     * This method initializes the handlers for the Global Subscription Agent
     *
     * @exception IOException
     */
    public void setupGSPropagationClientHandlers()  throws IOException
    {
        // use the admin connection for all admin subscriptions
        m_con    = m_reg.getAdminConnection();
        MessageHandler mh;

        // for all requests
        mh = new MessageHandler( this );
        mh.setName("GSA request handler");

        // globalSubscribe and globalUnsubscribe are bound without their own handler, so they reach
        // this class's handleMessage.
        mh.bind( "$ISYS.GSA.globalSubscribe" );
        mh.bind( "$ISYS.GSA.globalUnsubscribe" );
        mh.bind( "$ISYS.GSA.globalRequestFailure", new GSRequestFailureHandler() );
        mh.bind( "$ISYS.GSA.globalPingSubscriptions", new GSPingHandler(m_reg,m_manager,m_transport) );
        mh.bind( "$ISYS.GSA.globalAdminDelete", new GSAdminDeleteHandler(m_reg,m_manager,m_transport) );

        // set up common handler for globalReconcile and globalAdminReconcile
        GSReconciliationHandler recH = new GSReconciliationHandler(m_reg,m_manager,m_transport);
        mh.bind( "$ISYS.GSA.globalReconcile", recH );
        mh.bind( "$ISYS.GSA.globalAdminReconcile", recH);

        mh.bind( "$ISYS.GSA.globalReconcileRejects", new GSReconciliationRejectsHandler(m_reg,m_manager,m_transport) );

        // messages will be handled as guaranteed
        mh.setGuaranteed( true );

        // add our message handler to the connection
        m_con.addMessageHandler( mh );

        // separate handler that is not guaranteed
        mh = new MessageHandler( new GSIBReconciliationHandler(m_reg,m_manager,m_transport) );
        mh.setName("GSA IBReconcile handler");
        mh.bind( "$ISYS.GSA.globalIBReconcile");
        mh.setGuaranteed( false );
        m_con.addMessageHandler( mh );
    }

    /**
     *
     * @throws IOException
     */
    public void subscribeGSPropagationClientSubjects() throws IOException
    {
        m_con    = m_reg.getAdminConnection();
        m_ssn = m_reg.getAdminSession();
        Label reliablelab = new Label();
        reliablelab.setGuaranteed( true );
        Label unreliablelab = new Label();
        unreliablelab.setGuaranteed( false );

        // subscribe to their respective labels
        m_ssn.submitSubscription("$ISYS.GSA.globalSubscribe",reliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalUnsubscribe",unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalRequestFailure",reliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalPingSubscriptions",unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalReconcile",unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalAdminReconcile",unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalReconcileRejects",unreliablelab);
        m_ssn.submitSubscription("$ISYS.GSA.globalIBReconcile",unreliablelab);

        m_ssn.submitSubscription ( "$ISYS.GSA.globalAdminDelete", unreliablelab);
    }


    /**
     * receive a message sent to $ISYS.GSA
     *
     * @param session the delivering session
     * @param env the envelope containing the message
     *
     */
    public void handleMessage( Session session, Envelope env)
    {
        // protect asynch mbox from startup and shutdown related exceptions
        if (!BrokerStateManager.getBrokerStateManager().isActive())
            return;

        GSRequest req = null;

        try
        {
            IMgram mgram = env.getMgram();
            DataInput in = mgram.getPayloadInputStreamHandle();

            req = GSRequest.deserialize(in);

            boolean isSelectorAtBroker = true;	// we only receive sel@b, so keep hardcoded

            if(getDebug()) debug(req.toString() );

            // The client id comes from the request's home node and home broker. The same id is
            // used for both subscribe and unsubscribe.
            long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID( req.getHomeNodeName(), req.getHomeBrokerName() );


            // Opcode 2 unsubscribes, 1 subscribes and 0 does nothing. Any other value also does
            // nothing, yet still reaches the success debug line.
            if( req.getOpCode() == 2 )
            {
                // unsubscribe request sent by a remote broker

                try
                {

                    // does NOT include any selectors!
                    Subject s = new Subject(req.getTopic());
                    UnsubscribeEvt evt = new UnsubscribeEvt(env, clientID, s, req.getVirtualClock());
                    m_reg.unsubscribe(evt);

                }
                catch( EClientNotRegistered ecnr )
                {
                    if( getDebug() ) debug(req.opStr()+" - client not registered" );
                    // not an exception to log, just debug feedback
                }

            }
            else if( req.getOpCode() == 1 )
            {
                // subscribe request sent by a remote broker
                m_reg.getGSManager().createRemoteBrokerCC( req.getHomeNodeName(), req.getHomeBrokerName() );
                
                GSSubscribeEvt evt = new GSSubscribeEvt( env, clientID, new Subject( req.getTopic() ), m_reg.getGSManager().getLabel(), req.getSelectors(), isSelectorAtBroker , req.getVirtualClock());


                String receivingBrokerName = req.getReceivingBrokerName(); 
                // If the request comes with a receiving broker name other than ourselves, do not initiate a notification
	              if (receivingBrokerName != null && !receivingBrokerName.equals("") && !receivingBrokerName.equals(Config.BROKER_NAME))
	              {
	                // Notification is suppressed only when a non-empty receiving broker name names
	                // another broker. A null or empty name counts as addressed to this broker.
	                evt.setSuppressNotification(true);
	              }
	              else
	              {
	                // We are the receivers of the request, so allow evt to initiate notifications.
	                evt.setSuppressNotification( false );
	              }
                
                m_reg.subscribeAndWaitForFlush(evt,true,true,null);

            }
            else if( req.getOpCode() == 0 )
            {
                // nothing to do
            }

            if(getDebug()) debug(req.opStr()+" successful!" );
        }
        catch(EOldVirtualClockException eovc)
        {
            // nothing to log here; only to debug
            // it is valid for a remote tracker to send an outdated virtual clock
            if(getDebug()) debug( req.opStr() + " rejected stale vc:"+eovc);

        }
        catch( InterruptedException e)
        {
            // message receiving thread interrupted, end quietly
            Thread.currentThread().interrupt();
            return;
        }
        catch( Exception e )
        {
            // Any other failure is logged as a warning, and this message is not processed further.
            SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
        }
    }


    /**
     * Handles globalRequestFailure messages, passing failures of this broker's own requests to the
     * outer manager.
     */
    class GSRequestFailureHandler implements IMessageHandler
    {
        public void handleMessage( Session session, Envelope env)
        {
            // protect asynch mbox from startup and shutdown related exceptions
            if (!BrokerStateManager.getBrokerStateManager().isActive())
                return;

            int eventType = -1;
            GSVirtualClock virtualClock = null;
            String remoteNode = null;
            String homeBroker = null;
            String topic = null;
            int failureCode = -1;
            String reportingBroker = null;

            // protect asynch mbox from startup and shutdown related exceptions
            if (!BrokerStateManager.getBrokerStateManager().isActive())
                return;

            try
            {
                IMgram mgram = env.getMgram();
                DataInput in = mgram.getPayloadInputStreamHandle();

                // deserialize errorCode for the failed request
                in.readByte(); // discard version
                // Field order after the version byte: event type, remote node, home broker,
                // reporting broker, topic, optional virtual clock, failure code.
                eventType = in.readInt();
                remoteNode = in.readUTF();
                homeBroker = in.readUTF();

                reportingBroker = in.readUTF();

                topic = in.readUTF();

                try  // the virtual clock may be missing
                {
                    virtualClock = GSVirtualClock.unserialize(in);

                }
                catch (IOException ioe)
                {
                    // A failed clock read leaves virtualClock null, and reading continues with the
                    // failure code.
                    virtualClock = null;
                }

                failureCode = in.readInt();

                if(getDebug()) debug("Received request failure for: eventType " + eventType +
                        ", remoteNode " + remoteNode +
                        ", homeBroker " + homeBroker +
                        ", topic " + topic +
                        ", failureCode " + failureCode +
                        ", vc " + (virtualClock != null ? virtualClock.toString() : "NO_VC")
                );

                // Failures reported for requests of other brokers are dropped. Only requests homed
                // on this broker reach the manager.
                if( !homeBroker.equals( Config.BROKER_NAME ) )
                {
                    // only failures for requests of this broker are handled
                    if (getDebug()) debug("Ignored request failure for broker " + homeBroker);
                    return;
                }

                m_manager.onRequestFailure(eventType,remoteNode,topic,virtualClock,failureCode, reportingBroker);
            }
            catch( Exception e )
            {
                SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
            }

        }

    }


}
