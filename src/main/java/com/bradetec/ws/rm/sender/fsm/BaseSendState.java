/*
 * Handles the sender side of reliable-messaging sequences for the state classes that extend it.
 * Each handler gets an event, traces it, and works on the sequence the event carries or one found
 * through the RMManager singleton, which holds both the send sequences and the pending create
 * operations. createSequence stores a CreateOperationContext keyed by the outgoing MessageID.
 * createSequenceResponse later finds that context through the response's first RelatesTo, so the
 * request must go through createSequence before its response can register a sequence.
 * sendCompleted and createSequenceResponse both obtain their sequence from registerSendSequence,
 * which reuses a sequence by identifier or builds and registers a new one. Expiry, inactivity and
 * terminate-response events fault the sequence and then remove it from the manager;
 * retransmitTimeout and nack are left to subclasses.
 */
package com.bradetec.ws.rm.sender.fsm;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.ws.addressing.AddressingUtils;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.ws.rm.common.CreateOperationContext;
import com.bradetec.ws.rm.common.OfferContext;
import com.bradetec.ws.rm.common.RMEvent;
import com.bradetec.ws.rm.common.RMManager;
import com.bradetec.ws.rm.common.RMSequence;
import com.bradetec.ws.rm.common.RMSequenceSupport;
import com.bradetec.ws.rm.common.ReliableMessageWrapper;
import com.bradetec.ws.rm.common.SequenceCapsule;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.Accept;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.CreateSequenceResponse;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.Expires;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.ReliableHeaders;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;
import com.bradetec.ws.rm.protocol.SequenceFault;
import com.bradetec.ws.rm.protocol.prAccessor;
import com.bradetec.ws.rm.receiver.fsm.InitialReceiveState;
import com.bradetec.ws.rm.receiver.fsm.RMReceiveSequence;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.jms.Destination;
import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBody;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeader;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.RelatesTo;
import org.apache.axis.message.addressing.To;
import org.apache.axis.types.URI;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;

/**
 * Has no fields: every handler reads its state from the event, its MessageContext, the sequence or
 * the RMManager singleton.
 */
public abstract class  BaseSendState  implements    ISendState
{


	public BaseSendState()
	{
	}
	
	/*
	 * Handle expiration of the entire sequence
	 * 
	 */
	public void expiresTimeout(ExpiresEvent e)
	{
		traceFSM(e);
		RMSequenceSupport rms=e.getSequence();
		
		//
		// TODO send inband fault on any outstanding ack
		// 
		rms.faultSequence(makeTerminateFault(rms));			
		// The sequence is faulted with a SequenceTerminated fault first and only then removed from
		// the manager.
		RMManager rmm=RMManager.getRMManager();
		rmm.removeRMSequenceSupport(rms);


	}
	
	
	/*
	 * Handle retransmit timeout for specific message
	 * 
	 */
	public abstract void retransmitTimeout(RetransmitTimeoutEvent e);
	
	/*
	 * Handle inactivity timeout of the sequence
	 * 
	 */
	public void inactivityTimeout(InactivityTimeoutEvent e)
	{
		traceFSM(e);
		
		//
		// TODO send inband fault on any outstanding ack
		// 
		RMSequenceSupport rms=e.getSequence();
		// Same steps as an expiry: a SequenceTerminated fault first, then removal from the
		// manager.
		rms.faultSequence(makeTerminateFault(rms));
		RMManager rmm=RMManager.getRMManager();
		rmm.removeRMSequenceSupport(rms);
		
	}
	
	/*
	 * Client has initiated termination
	 * 
	 */
	public void terminateSequence(TerminateSequenceEvent e)
	{
		// Only tracing happens in this base handler; InitialSendState overrides it with an empty
		// body.
		traceFSM(e);
		RMSequenceSupport rms=e.getSequence();
		
	}	

	
	/*
	 * terminate message response received
	 * 
	 */
	public void terminateSequenceResponse(TerminateSequenceResponseEvent e)
	{
		traceFSM(e);
		
		//
		// Response ignored; answer with an empty message.
		//
		WSHttpOutRequest  httpOutRequest=(WSHttpOutRequest)e.getContext().getProperty("com.bradetec.net.http.HttpOutRequest");
		try {
			if ( httpOutRequest != null ) {
				// The empty reply is built with the SOAP constants of the original outgoing
				// request's version, so a SOAP 1.1 request gets a 1.1 envelope; without that
				// request no response message is set.
				Message dummy=SOAPUtils.createEmptyMessage(SOAPUtils.getSoapConstants(httpOutRequest.getSoapVersion()));
				e.getContext().setResponseMessage(dummy);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		RMSendSequence rms=(RMSendSequence) e.getSequence();
		if ( rms == null )
		    return;
		// A null sequence ends handling once the reply is set. Otherwise the order is: mark for
		// termination, notify the manager by identifier, fault with both flags false, and remove
		// the sequence last.
		rms.markForTermination(null);
		RMManager rmm=RMManager.getRMManager();
		rmm.onSequenceTermination(rms.getId());		
		rms.faultSequence(makeTerminateFault(rms),false,false);
		rmm.removeRMSequenceSupport(rms);

	}


	
	/*
	 * Application data 
	 * 
	 */
	public void sendCompleted(SendCompleteEvent e)
	{
		traceFSM(e);
		
		MessageContext mc=e.getContext();
		// Precondition: the SequenceCapsule property is set; its id selects the sequence and its
		// number selects the message slot.
		SequenceCapsule cap=(SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.SequenceCapsule");
		EndpointReference epr=null;
		try {
			// A missing or malformed transport.url leaves epr null, because the exception is
			// dropped; a sequence created by this call then has a null endpoint.
			epr = new  EndpointReference(new Address(mc.getStrProp("transport.url")));
		} catch (Exception e2) {
			
		}
		// Client-assigned, with no internal fault destination and the log flag false;
		// Long.MAX_VALUE as the negotiated expiry makes registerSendSequence fall back to the
		// configured expiry.
		RMSendSequence rms=registerSendSequence(epr,cap.getId(),mc,
		      (RMPolicy)mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy"),true,null,Long.MAX_VALUE,false);

		//
		// see if this message number is already queued
		//
		ReliableMessageWrapper rmc=rms.getSequenceState().retrieveMessage(cap.getNr());
		if (rmc == null)
		{
			// On the first sight of this number, the context is wrapped, the sequence's last
			// activity is updated, and the wrapper is queued as produced.
			rmc=createSendMessageWrapper(mc,cap);
			rms.getSequenceState().setLastActivity(System.currentTimeMillis());
			rms.getSequenceState().insertProducedMessage(rmc);
		}
		else
		{
			// JMS transacted producer duplicate?
			if ( isProducerDuplicate(rmc,mc))
			{
				// The queued wrapper stays in place. The new producer message is acknowledged on
				// the sequence, and the send time and count are left untouched.
				eliminateProducerDuplicate(mc,rms);
				return;
			}
		}
	
		// Reached for a new message and for a repeat of a queued number that the producer check
		// let through; each pass adds one to the transmission count, so a second pass counts one
		// more than the first.
		rmc.setLastSentTime(System.currentTimeMillis());
		rmc.incrementTransmissionCount();

				
	}
	
	/**
	 * Compares the IMgram on the queued context with the one on the new context by reference,
	 * reading each under its primary key and falling back to COM_SONIC_RESPONSEMGRAM. Returns
	 * false when the queued wrapper has no context, when both are null, or when both are the same
	 * object. Returns true when the references differ, including when only one is null.
	 */
	private boolean isProducerDuplicate(ReliableMessageWrapper queuedRMW, MessageContext prodMC)
	{
		MessageContext queuedMC = queuedRMW.getMsgContext();
		if (queuedMC == null)
			return false;
		IMgram queuedMgram = (IMgram)queuedMC.getProperty("progress.message.msg.IMgram");

		if (queuedMgram == null)
		{
			queuedMgram =
				(IMgram) queuedMC.getProperty("COM_SONIC_RESPONSEMGRAM");
		}

		IMgram prodMgram = (IMgram)prodMC.getProperty("progress.message.msg.IMgram"); 
		if (prodMgram == null)
		{
			prodMgram =
				(IMgram) prodMC.getProperty("COM_SONIC_RESPONSEMGRAM");
		}
		return !(prodMgram == queuedMgram);
	}
	
	/**
	 * Finds the producer's IMgram with the same key fallback as isProducerDuplicate and passes it
	 * to the sequence's ack; it is null if neither property is set.
	 */
	private void eliminateProducerDuplicate(MessageContext prodMC, RMSendSequence rms)
	{
		IMgram prodMgram = (IMgram)prodMC.getProperty("progress.message.msg.IMgram"); 
		if (prodMgram == null)
		{
			prodMgram =
				(IMgram) prodMC.getProperty("COM_SONIC_RESPONSEMGRAM");
		}
		
		rms.ack(prodMgram);
	}
	
	/*
	 * register acknowledgement
	 * 
	 */
	public void ack(AckEvent e)
	{
		traceFSM(e);
		
		MessageContext mc=e.getContext();
		SequenceAcknowledgement ack=e.getAcknowledgement();
		String id=ack.getIdentifier().getIdentifier();
		// The sequence identifier comes from the acknowledgement header; callers treat a null
		// sequence as unknown, and the event is then ignored.
		RMSendSequence rms=getSendSequence(mc,id);
		if ( rms != null )
		{
			// The acknowledged ranges are applied before the all-acknowledged check, so that check
			// already counts this acknowledgement.
			rms.getSequenceState().updateAckedMessages(ack,rms);
			
			// For an anonymous endpoint no event is enqueued; instead a context property carrying
			// the sequence id is set, one for terminate and one for resend.
			boolean anonEPR = AddressingUtils.isAnonymousURI(rms.getSequenceState().getEndpointReference().getAddress().toString());
			if (rms.getSequenceState().isAllAcknowledged())
			{
				// issue conditional Terminate
				if (anonEPR)
				{
					// terminate sequence goes to an anonymous endpoint
					BrokerComponent.getComponentContext().logMessage("Issuing TerminateSequence to an anonymous destination for reliable send sequence:" + id, BrokerComponent.getLevelWarning().intValue());
					mc.setProperty("COM_SONIC_TERMINATE_SEQUENCE_TO_ANONYMOUS", id);
					return;
				}
				// With every message acknowledged and a non-anonymous endpoint, the terminate
				// request goes through the sequence's own event queue rather than being handled
				// inline.
				RequestTerminateEvent qe=new RequestTerminateEvent();
				qe.setSequence(rms);
				qe.setContext(mc);
				rms.enqueue(qe,12);
			}
			else if (anonEPR)
			{
				// flag a resend to the anonymous endpoint
				mc.setProperty("COM_SONIC_RESEND_SEQUENCE_TO_ANONYMOUS", id);
				return;
			}
		}
	}

	
	/*
	 * create TerminateSequenceRefused fault
	 * 
   */
	public AxisFault makeTerminateSequenceRefusedFault(RMSequenceSupport source)
	{
		AxisFault f=new AxisFault();
		Constants rmc=source.getConstants();
		QName qn=new QName(rmc.getNSURI(),"Identifier","wsrm");
		f.setFaultCode(new QName(prAccessor.getString("CODE_SENDER")));
		f.addFaultSubCode(new QName(rmc.getNSURI(),"TerminateSequenceRefused","wsrm"));
		// Builds a sender fault with the TerminateSequenceRefused subcode in the sequence's RM
		// namespace. Details are cleared first, so the only detail is an Identifier element
		// holding the sequence id.
		f.clearFaultDetails();
		f.addFaultDetail(qn,source.getId());
		f.setFaultReason(prAccessor.getString("REASON_TERMINATE_REFUSED"));
		return f;
	}
	
	/*
	 * make termination fault 
	 * 
	 */
	public AxisFault makeTerminateFault(RMSequenceSupport ground)
	{
		return SequenceFault.makeSequenceTerminatedFault(ground.getConstants(),ground.getId());
	}
	
	/*
	 * Nack of specific message
	 * 
	 */
	public abstract void  nack(NackEvent e); 

	

	
	
	/**
	 * Creation of a sequence
	 * @param e
	 */
	public void createSequence(CreateSequenceEvent e)
	{
		traceFSM(e);
		
		//
		// If sequence creation is disabled, answer the request locally
		// with a CreateSequenceResponse.
		//
		// OTHERWISE, complete the outgoing CreateSequence and remember
		// it so that the response can be correlated.
		//
		RMPolicy rmp=(RMPolicy)e.getContext().getProperty("com.bradetec.ws.rm.policy.RMPolicy");
	    // Precondition: the RMPolicy property is set on the context, because it is dereferenced
	    // without a check.
	    if ( rmp.getSequenceCreation() == false )
		{
	    	
	    	
			WSHttpOutRequest  httpOutRequest=(WSHttpOutRequest)e.getContext().getProperty("com.bradetec.net.http.HttpOutRequest");
			try {
				Constants RMConstants=(Constants)e.getContext().getProperty("COM_SONIC_WS_RM_CONSTANTS");
				Message m=e.getContext().getRequestMessage();
				ReliableHeaders rh = new ReliableHeaders();			    	
				rh.fromSOAPEnvelope(m.getSOAPEnvelope());
				AddressingHeaders ah = new AddressingHeaders(m.getSOAPEnvelope());					

				// The response gets a fresh UUID and is built from the request's addressing
				// headers. setPastPivot(true) puts the context into Axis's response phase, so the
				// local reply stands in for sending the request.
				SOAPEnvelope se=ElementCreator.createCreateSequenceResponseEnvelope(ElementCreator.generateUUID(),ah,e.getContext().getSOAPConstants(),RMConstants);
				Message dummy=new Message(se);
				e.getContext().setResponseMessage(dummy);
				e.getContext().setPastPivot(true);;
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		else
		{
			// Any exception in this branch, including a missing REQUEST.HEADERS property, is
			// printed and ends the branch; changes made before it stay on the message.
			try {
				Constants RMConstants=(Constants)e.getContext().getProperty("COM_SONIC_WS_RM_CONSTANTS");
		    	AcksTo a2= new AcksTo(RMConstants);
		    	OfferContext offerContext = null;
		    	AddressingHeaders headers=(AddressingHeaders) e.getContext().getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS"); 
		    	EndpointReference replyto = headers.getReplyTo();			    	
		    	// AcksTo takes the request's ReplyTo; it is written into the CreateSequence body
		    	// only at the end.
		    	a2.setAddress(replyto);
		    	Message m=e.getContext().getRequestMessage();
		    	SOAPEnvelope se = m.getSOAPEnvelope();
		    	SOAPBody sb = (SOAPBody)se.getBody();
		    	SOAPHeader sh = (SOAPHeader)se.getHeader();
		    	SOAPBodyElement createBodyElement = null;
		    	MessageElement offerBodyElement = null;
		    	MessageElement offerIdentifierBodyElement = null;
		    	MessageElement offerExpiresBodyElement = null;
		    	MessageElement expiresBodyElement = null;
		    	
		    	// Make sure the request has a MessageID and a To.
		    	MessageID createMessageID = headers.getMessageID();
		    	// A MessageID is required because its string is the key that
		    	// createSequenceResponse matches the response's RelatesTo against.
		    	if (createMessageID == null) 
		    	{
		    		createMessageID = new MessageID(new URI(ElementCreator.generateUUID()));
		    		headers.setMessageID(createMessageID);
		    	}

		    	To to = headers.getTo();
		    	// A missing To is filled from transport.url; the To also becomes the endpoint of
		    	// the pending create context.
		    	if (to == null) 
		    	{
		    		to = new To(e.getContext().getStrProp("transport.url"));
		    		headers.setTo(to);
		    	}

		    	// Read Expires from the request or add it from the configuration
		    	String offerId = null;
		    	// Only a CreateSequence in the 2005/02 namespace is found; without one, no create
		    	// context is stored and no AcksTo is added.
		    	createBodyElement = (SOAPBodyElement) sb.getChildElement(
		    			new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "CreateSequence"));
		    	long expires = Long.MAX_VALUE;
		    	if (createBodyElement != null)
		    	{
		    		expiresBodyElement = createBodyElement.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Expires"));
		    		if (expiresBodyElement != null)
		    		{
		    			Expires ex = new Expires(expiresBodyElement);
		    			expires = ex.getExpires();
		    		}
		    		else
		    		{
		    			// With no Expires in the request, the configured value in milliseconds is
		    			// written into the body when it is positive; for example, a configured 600
		    			// seconds adds 600000. Zero, meaning no outbound handler, keeps the
		    			// Long.MAX_VALUE sentinel.
		    			expires = getExpiresFromConfiguration(e.getContext());
		    			if (expires > 0)
		    			{
		    				Expires ex = new Expires(RMConstants);
		    				ex.setExpires(expires);
		    				ex.toSOAPEnvelope(createBodyElement);
		    			}
		    			else
		    				expires = Long.MAX_VALUE;
		    		}
		    		Destination internalFaultDest = null;
		    		// The internal fault destination comes from an IMgram on the context when one
		    		// is present; otherwise it stays null.
		    		IMgram mout = (IMgram)e.getContext().getProperty("progress.message.msg.IMgram");
		    		if (mout != null)
		    			internalFaultDest = AddressBinder.getFaultToDestination(mout);

		    		offerBodyElement = createBodyElement.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Offer"));	    		
		    		// An Offer that has an Identifier gets the same Expires defaulting and an
		    		// OfferContext. An Offer without an Identifier gets neither. With no Offer,
		    		// addressing.sendReplyTo is set to "true".
		    		if (offerBodyElement != null)
		    		{
		    			offerIdentifierBodyElement = offerBodyElement.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Identifier"));
		    			offerExpiresBodyElement = offerBodyElement.getChildElement(new QName("http://schemas.xmlsoap.org/ws/2005/02/rm", "Expires"));
		    			if (offerIdentifierBodyElement != null)
		    			{
			    			long offerExpires = Long.MAX_VALUE;
			    			if (offerExpiresBodyElement != null)
			    			{
			    				Expires ex = new Expires(offerExpiresBodyElement);
			    				offerExpires = ex.getExpires();
			    			}
			    			else
			    			{
			    				offerExpires = getExpiresFromConfiguration(e.getContext());
			    				if (offerExpires > 0)
			    				{
			    					Expires ex = new Expires(RMConstants);
			    					ex.setExpires(offerExpires);
			    					ex.toSOAPEnvelope(offerBodyElement);
			    				}
			    				else
			    					offerExpires = Long.MAX_VALUE;
			    			}
		    				// The match ignores case, so lower-case placeholder text is replaced
		    				// too; setDirty makes the edited value serialize.
		    				if (offerIdentifierBodyElement.getValue().equalsIgnoreCase("REQUEST_SYSTEM_ASSIGNED"))
			    			{
			    				// replace the placeholder identifier with a generated one
			    				offerIdentifierBodyElement.setValue(ElementCreator.generateUUID());
			    				offerIdentifierBodyElement.setDirty(true);
			    			}
		    				offerId = offerIdentifierBodyElement.getValue();
			    			offerContext = new OfferContext(replyto, offerIdentifierBodyElement.getValue(), offerExpires);
		    			}
		    		}
		    		else
		    			e.getContext().setProperty("addressing.sendReplyTo", "true");
		    		
		    	    // Stored under the MessageID string, this context keeps the endpoint, policy,
		    	    // requested expiry, fault destination and offer until the response arrives.
		    	    CreateOperationContext context =
			    	      new CreateOperationContext(new EndpointReference(to),createMessageID.toString(),rmp,expires,internalFaultDest, offerContext);		    	      
			      RMManager.getRMManager().addCreateOperationContext(context);
		    	      
			      // AcksTo is added last, and the body is marked dirty so the added and edited
			      // children go out with the request.
			      a2.toSOAPEnvelope(createBodyElement);
			      createBodyElement.setDirty(true);
		    	}

			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		
	}
	
	/**
	* Response to create sequence received
	*/
	public void createSequenceResponse(CreateSequenceResponseEvent e)
	{
		
		try {
		traceFSM(e);
		Message m=e.getContext().getCurrentMessage();
    	ReliableHeaders rh = new ReliableHeaders();			    	
    	rh.fromSOAPEnvelope(m.getSOAPEnvelope());
    	CreateSequenceResponse csr = rh.getCreateSequenceResponse();
    	// Without a CreateSequenceResponse header a warning is logged and nothing is registered.
    	if ( csr == null )
    	{
    		BrokerComponent.getComponentContext().logMessage("Create sequence response header missing.", BrokerComponent.getLevelWarning().intValue());
    		return;
    	}
    	
    	long negotiatedExpiry = Long.MAX_VALUE;
    	RelatesTo relatesTo = null;
    	
    	//
    	// allow the out or in headers for the create sequence
    	// response to be considered
    	//
    	AddressingHeaders headers = 
    		(AddressingHeaders)e.getContext().getProperty("org.apache.axis.message.addressing.RESPONSE.HEADERS");
    	if (headers == null)
    		headers = 
    			(AddressingHeaders)e.getContext().getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");

    	if (headers != null)
    	{
    		// Only the first RelatesTo is used for correlation.
    		if (headers.getRelatesTo() != null && !headers.getRelatesTo().isEmpty())
    			relatesTo = headers.getRelatesTo().get(0);
    	}

    	if (relatesTo == null)
    	{
    		BrokerComponent.getComponentContext().logMessage("Create sequence response has no relates to.", BrokerComponent.getLevelWarning().intValue());
    		return;
    	}
    		
    	String mid = relatesTo.getURI().toString();
    	
    	//
    	// correlate to pending request.
    	//
    	CreateOperationContext createContext = RMManager.getRMManager().getCreateOperationContext(mid);
    	if (createContext == null)
    	{
    		BrokerComponent.getComponentContext().logMessage("Create sequence response cannot be correlated. " +
    				"Received relates to:" + mid, BrokerComponent.getLevelWarning().intValue());
    		return;
    	}
        
    	// The pending context is removed once matched, so a second response with the same
    	// RelatesTo is logged as uncorrelated and dropped.
    	RMManager.getRMManager().removeCreateOperationContext(createContext.getMsgId());
	    e.getContext().setProperty("com.bradetec.ws.rm.common.CreateOperationContext",createContext);	      
    	// The smaller expiry wins: 600000 requested and 300000 in the response gives 300000. If
    	// neither gives a value, Long.MAX_VALUE passes through.
    	negotiatedExpiry = createContext.getExpires();
    	Expires ex = rh.getCreateSequenceResponse().getExpires();
    	if (ex != null)
    	{
    		long exr = ex.getExpires();
    		if (exr < negotiatedExpiry)
    			negotiatedExpiry = exr;
    	}

    	String id=csr.getIdentifier().getIdentifier();
    	// If a sequence with this id already exists it is returned unchanged, but the lines below
    	// still update its state.
    	RMSequenceSupport rms=registerSendSequence(createContext.getEndpoint(),id,e.getContext(),createContext.getPolicy(),
    			                               false,createContext.getFaultDest(),negotiatedExpiry,true);
    	// this sequence is no longer client assigned.
    	rms.getSequenceState().setClientAssigned(false);
    	rms.setLocallyHomed(true);
		if ( DebugObjects.getSenderFSMDebug().getDebug() )
		{
			DebugObjects.getSenderFSMDebug().debug(fdate() + "Created Outbound:" + rms);
		}


		// Process the accept and possible accepted offer
    	Accept accept = rh.getCreateSequenceResponse().getAccept();
    	if (accept != null)
    	{
        	OfferContext offered = createContext.getOfferContext();
        	
        	if (offered != null)
        	{
            	// A receive sequence is built only when the response carries an Accept and the
            	// request carried an offer; a new InitialReceiveState does the construction.
            	RMReceiveSequence rxsupport = (new InitialReceiveState()).constructReceiveSequenceFromAcceptedOffer(e.getContext(), offered, accept, id);
            	if ( DebugObjects.getReceiverFSMDebug().getDebug() )
            	{
            		DebugObjects.getReceiverFSMDebug().debug(fdate() + "Created Inbound:" + rxsupport);
            	}
        	}
    	}
		} catch (Exception e1) {
			// Any exception is printed and the event ends without rethrowing.
			e1.printStackTrace();
		}

	}
	


	
	
	/*
	 * get send sequence by identifier
	 *
	 */
	
	public RMSendSequence getSendSequence(MessageContext mc,String id)
	{
		RMManager rmm=RMManager.getRMManager();
		// Callers treat a null result as an identifier the manager does not know.
		return rmm.getRMSendSequenceSupport(id);

	}
	
	
	
	
	/*
	 * look up the send sequence, creating and registering
	 * it if it does not exist yet
	 *
	 */
	

	public RMSendSequence registerSendSequence(EndpointReference endpoint,String id,MessageContext mc,RMPolicy policy,boolean clientAssigned, Destination internalFaultDest, long negotiatedExpires, boolean log)
	{
		RMSendSequence rms=getSendSequence(mc,id);
		// TODO possible race condition
		if ( rms == null )
		{
			// A null policy is replaced by a default RMPolicy, so the inactivity check below
			// always has a policy.
			if ( policy == null )
				policy =new RMPolicy();
			rms= new RMSendSequence();
			RMSequence se=new RMSequence();
			Constants RMConstants = (Constants)mc.getProperty("COM_SONIC_WS_RM_CONSTANTS");
			Identifier ide= new Identifier(RMConstants);
			ide.setIdentifier(id);
			se.setSequenceIdentifier(ide);
			se.setPolicy(policy);
			
			// A negotiated expiry overrides the configured one;
			// a negative policy inactivity timeout is taken from the configuration.
			long configuredExpires = getExpiresFromConfiguration(mc);
			RMPolicy p = se.getPolicy();

			// Both values are durations added to the current time. A negotiated 300000 expires
			// five minutes from now; Long.MAX_VALUE with a configured 600 seconds expires 600000
			// ms from now; with neither, no expiry date is set.
			if (negotiatedExpires != Long.MAX_VALUE)
				se.setExpires(new Date(System.currentTimeMillis() + negotiatedExpires));
			else if (configuredExpires > 0)
				se.setExpires(new Date(System.currentTimeMillis() + configuredExpires));
			
			// A negative timeout is replaced by the configured idle timeout, or by 0 when there is
			// no outbound handler.
			if ( p.getInactivityTimeout() < 0 )
			{
				long configuredInactivity = getInactivityFromConfiguration(mc);		
				p.setInactivityTimeout(configuredInactivity);
			}
			
			se.setClientAssigned(clientAssigned);
			se.setEndpointReference(endpoint);
			se.setInternalFaultDestination(internalFaultDest);
			se.setRMConstants(RMConstants);
			se.setLastActivity(System.currentTimeMillis());
			rms.setSequenceState(se);
			rms.setConstants(RMConstants);
			rms.setSOAPConstants(mc.getSOAPConstants());
			rms.setWSANS((String)mc.getProperty("addressing.namespace.URI"));
			// add to internal map
			RMManager.getRMManager().addRMSequenceSupport(rms, log, true);

		}
		return rms;
	}
	/**
	 * create message wrapper for sending/retransmission
	 * @param mc message context for message
	 */
	public  ReliableMessageWrapper createSendMessageWrapper(MessageContext mc,SequenceCapsule cap)
	{
		// The wrapper keeps the whole MessageContext, so isProducerDuplicate can later read its
		// IMgram property.
		ReliableMessageWrapper rmc=new ReliableMessageWrapper();
		rmc.setLastSentTime(System.currentTimeMillis());
		rmc.setMsgContext(mc);
		rmc.setSequenceInfo(cap);
		return rmc;
	}
	
	/*
	 * get date for dialog trace
	 * @return
	 */
	
	protected String fdate()
	{
		Date dt=new Date();
		// The pattern hh is a 12-hour clock without an AM/PM marker, so 14:05:09 prints as
		// 02:05:09.
		SimpleDateFormat formatter=new SimpleDateFormat("hh:mm:ss");
		return formatter.format(dt);
	}
	
	/*
	 * used for tracing
	 */
	protected void traceFSM(RMEvent e)
	{

		RMSequenceSupport rmss=e.getSequence();
		String seqStr="";
		if ( rmss != null )
			seqStr=rmss.toString();
		// Output appears only while sender FSM debugging is on; the sequence part prints null when
		// the event has none.
		if ( DebugObjects.getSenderFSMDebug().getDebug() )
		{
			DebugObjects.getSenderFSMDebug().debug(fdate() + ":" + this.toString() + " " + rmss + " " + e.toString());
		}
	}
    
    /*
	 * 
	 * Idle timeout from the routing connection configuration
	 * 
	 */
	private long getInactivityFromConfiguration(MessageContext mc) 
	{
		WSHttpOutboundHandler outHandler =
			(WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
		// Without an outbound handler the idle timeout is 0; otherwise the configured value is
		// returned unscaled.
		if (outHandler == null)
			return 0;
		RoutingConnectionInfo rci = outHandler.getRoutingConnectionInfo();
		return rci.getRmIdleTimeout();
	}
	
	 /*
		 * 
		 * Sequence expiration from the routing connection configuration, in milliseconds
		 * 
		 */
	private long getExpiresFromConfiguration(MessageContext mc) 
	{
		WSHttpOutboundHandler outHandler =
			(WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
		if (outHandler == null)
			return 0;
		RoutingConnectionInfo rci = outHandler.getRoutingConnectionInfo();
		long expires = rci.getRmSequenceExpiration();
		// The configured value is multiplied by 1000, so 600 returns 600000; callers treat a
		// result of 0 or less as not configured.
		return expires * 1000;
	}    

}
