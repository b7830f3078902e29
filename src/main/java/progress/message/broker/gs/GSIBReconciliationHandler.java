/*
 * Re-subscribes, on this broker, the subscriptions listed in a reconcile message. The payload
 * starts with a version byte, a mask, a sequence number and the neighbor's name, followed by
 * serialized GSRequest entries. For each entry the handler looks up the client id for the
 * request's home node and broker, creates that remote broker's client context, and submits a
 * subscribe event carrying the topic, selectors and virtual clock. Reading stops at end of stream;
 * a rejected entry is logged or debug-traced and the loop moves on to the next.
 */
package progress.message.broker.gs;

import java.io.DataInput;
import java.io.EOFException;
import java.io.IOException;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.BrokerStateManager;
import progress.message.broker.EClientNotRegistered;
import progress.message.broker.EOldVirtualClockException;
import progress.message.broker.parser.ParseException;
import progress.message.client.EInvalidSubjectSyntax;
import progress.message.client.EInvalidTTLException;
import progress.message.client.ESecurityPolicyViolation;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;
import progress.message.zclient.Envelope;
import progress.message.zclient.IMessageHandler;
import progress.message.zclient.Session;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

/**
 * handles $ISYS.GSA.globalIBReconcile messages by re-subscribing each
 * GSRequest contained in the message on behalf of its home broker.
 */


class GSIBReconciliationHandler extends DebugObject implements IMessageHandler {
    private AgentRegistrar m_reg;
    private GSTransport m_transport;
    private GSManager m_manager;

    GSIBReconciliationHandler(AgentRegistrar reg, GSManager manager, GSTransport transport) {
        super("GSIBReconciliationHandler");
        m_reg = reg;
        m_manager = manager;
        m_transport = transport;
    }

/**
 * reads the header of the reconcile message, then deserializes and
 * re-subscribes requests until the end of the payload is reached.
 */
public void handleMessage(Session session, Envelope env)
{
	if (!BrokerStateManager.getBrokerStateManager().isActive())
		return;

	try 
	{	
		IMgram mgram = env.getMgram();
		DataInput in = mgram.getPayloadInputStreamHandle();

        mgram.getSubject().getSubjectString();
		
		in.readByte(); // discard version	

		// only used for debug output here
		int mask = in.readInt();

		int seqnr = in.readInt();
		String neighbor = in.readUTF();
		GSRequest req = null;
		// Fixed at true and passed unchanged into every subscribe event built below.
		boolean isSelectorAtBroker = true;

		if (DEBUG) debug("Received: globalIBReconcile from neighbor " + neighbor + ",mask=" + mask   + ",seqnr="+seqnr);

		// Leaves only by return on EOF or interrupt, or when a non-EOF IOException escapes to the
		// outer catch; entries subscribed before such an error stay in place.
		while (true)
		{
			GSSubscribeEvt evt = null;

			try
			{
				req = GSRequest.deserialize(in);

				if (DEBUG) debug("Xfer:"+req.toString() );

                long clientID = m_reg.getRouterManager().getRemoteBrokerGSClientID(req.getHomeNodeName(), req.getHomeBrokerName() );

                // The context is created before the event is built, so each entry's home broker
                // has a client context before its subscription is submitted.
                m_reg.getGSManager().createRemoteBrokerCC(req.getHomeNodeName(), req.getHomeBrokerName() );
                
				// include the message envelope in case we must send notification

				evt = new GSSubscribeEvt(env, clientID, new Subject(req.getTopic()), m_reg.getGSManager().getLabel(), req.getSelectors(), isSelectorAtBroker, req.getVirtualClock());
				m_reg.subscribeAndWaitForFlush(evt,true,false,null);

				if (DEBUG) debug("Subscribe was successful");
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
			catch(EOFException eofe)
			{
				// End of stream is the normal end of the entry list, not an error.
				return;
			}
            catch (EOldVirtualClockException eovc)
            {
            	// A stale virtual clock is an expected outcome, so it is only traced and the next
            	// entry is read.
            	if (DEBUG)
            		debug("re-subscribe rejected stale vc:" + eovc);
            }
            catch (EClientNotRegistered ecnr)
            {
            	SessionConfig.logMessage(ecnr, SessionConfig.getLevelWarning());
            }
            catch(ESecurityPolicyViolation espv)
            {
            	if (DEBUG)
            		debug("re-subscribe rejected not authorised:" + espv);
            }
            catch(EInvalidSubjectSyntax eiss)
            {
            	SessionConfig.logMessage(eiss, SessionConfig.getLevelWarning());
            }
			catch(EInvalidTTLException einv)
			{
				SessionConfig.logMessage(einv, SessionConfig.getLevelWarning());
            }
			catch(ParseException pe)
			{
				SessionConfig.logMessage(pe, SessionConfig.getLevelWarning());
            }
		}
	}
	catch (EClientNotRegistered e)
	{
		SessionConfig.logMessage(e, SessionConfig.getLevelWarning());
	}
	catch(IOException ioe)
	{
		SessionConfig.logMessage("Corrupt globalIBReconcile reconciliation message:",ioe,SessionConfig.getLevelWarning());
	}
}
}
