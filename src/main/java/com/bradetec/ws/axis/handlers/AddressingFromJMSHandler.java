/*
 * Turns a JMS message bound for a SOAP endpoint into WS-Addressing headers on an Axis message
 * context, reading SOAPAction, transport acceptor, reply-to and correlation ID from the message's
 * sideband data. If the message asks to suppress addressing, only the transport URL and a
 * suppression marker are set. Otherwise it parses any headers already in the envelope and fills in
 * missing Action, To, From, ReplyTo and FaultTo. For actions other than sequence termination, it
 * registers an operation context under the name of an internally generated reply queue. The
 * headers, transport URL, exchange correlator and mustUnderstand setting are left as context
 * properties for later handlers.
 */
package com.bradetec.ws.axis.handlers;

import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;
import com.bradetec.net.http.ws.prAccessor;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.common.AddressBinder;
import com.bradetec.wsp.OperationContext;
import com.bradetec.wsp.OperationContextManager;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Destination;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.apache.axis.message.addressing.Action;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.To;
import org.apache.axis.types.URI;

import progress.message.broker.MgramURLHelper;
import progress.message.jclient.Queue;
import progress.message.msg.IMgram;
import progress.message.resources.prMessageFormat;

public class AddressingFromJMSHandler extends BasicHandler 
{

    /**
     * Any non-Axis exception raised while building the headers is rethrown as an AxisFault
     * wrapping it, while an AxisFault passes through unchanged.
     */
    public void invoke(MessageContext messageContext) throws AxisFault 
    {
        DebugObjects.getHandlerDebug().debug("AddressingFromJMSHandler:" + messageContext.hashCode());
				
							
		//
		//  Using the SOAPAction header found
		//  on the JMS message let's construct an
		//  addressing header on the Axis message context 
		//

		// Take SOAPAction out of JMS header. The value may be null.
		//		
		IMgram mgram = (IMgram)messageContext.getProperty("progress.message.msg.IMgram");
		Destination jmsReplyTo = null;
	    
		boolean suppressWSA = false; // default should be false
			// The flag may arrive as a String, parsed by Boolean.valueOf so that only "true" in
			// any case gives true, or as a Boolean. Any other type leaves it false.
			Object suppressWSAO = mgram.getSidebandData().getProperty("X-WS-SuppressWSAHeaders");
			if (suppressWSAO != null){
				if (suppressWSAO instanceof String) {
					String suppressString = (String)suppressWSAO;
					try {
						suppressWSA = Boolean.valueOf(suppressString).booleanValue();
					} catch (Exception e){}
				} else if (suppressWSAO instanceof Boolean) {
					suppressWSA = ((Boolean)suppressWSAO).booleanValue();
				}
			}
		
		if (suppressWSA) {
			
			// On the suppression path no addressing headers are built; later handlers see only the
			// transport URL and the marker property.
			String transportURL = evaluateTransportURL(messageContext);
			messageContext.setProperty(org.apache.axis.MessageContext.TRANS_URL, transportURL);
			messageContext.setProperty("COM_SONIC_WSA_SUPRESS", "true");
			return;
		}
		 
		
		String action = null;
		Object actionPropValue = mgram.getSidebandData().getProperty("SOAPAction");	
		
		try {	
			// A null property casts without error. A non-String value throws, is logged as an
			// error with the expected and actual types, and leaves action null.
			action = (String)actionPropValue;
        }
		catch (ClassCastException e)
		{
			BrokerComponent bc =BrokerComponent.getBrokerComponent();
			String messagePattern = prAccessor.getString("WS_OUTBOUND_PROPERTY_INVALID_TYPE");
            String message =
				prMessageFormat.format( messagePattern,
										new Object[] {
											"SOAPAction", 
											String.class.getName(),
											actionPropValue.getClass().getName()});
			bc.logMessage(message, new Integer(2 /*error*/));		
		}

		if (mgram != null)
		{
			// This destination later supplies the ReplyTo and FaultTo addresses bound with the
			// acceptor.
			jmsReplyTo = AddressBinder.getReplyToDestination(mgram);
		}
								
		String acceptor = null;
		Object acceptorPropValue =  mgram.getSidebandData().getProperty("X-WS-TransportAcceptor");
		try {
			// Same handling as SOAPAction: a wrong type is logged and acceptor stays null, which
			// triggers the fallback below.
			acceptor =	(String)acceptorPropValue;
		}
		catch (ClassCastException e)
		{
			BrokerComponent bc =BrokerComponent.getBrokerComponent();
			String messagePattern = prAccessor.getString("WS_OUTBOUND_PROPERTY_INVALID_TYPE");
            String message =
				prMessageFormat.format( messagePattern,
										new Object[] {
											"X-WS-TransportAcceptor", 
											String.class.getName(),
											acceptorPropValue.getClass().getName()});
			bc.logMessage(message, new Integer(2 /*error*/));		
		}
		
		// Without an acceptor on the message, fall back to the routing acceptor of the outbound HTTP handler
		//
		if (acceptor == null || acceptor.trim().length() == 0){
						
			WSHttpOutboundHandler post = (WSHttpOutboundHandler)messageContext.getProperty("com.bradetec.net.http.HttpOutboundHandler");
			if(post != null )
			{
				// If the outbound handler is absent, the acceptor stays null or blank.
				acceptor = post.getRoutingConnectionInfo().getRoutingAcceptor();			
			}			
		}		
			
		String transportURL = evaluateTransportURL(messageContext);
		AddressingHeaders headers = null;
		
		try {							
			List list = new ArrayList(0);
			boolean permitParseNonSpecificAction = true;
			String actor = null;
			boolean process = false;
			boolean remove = true;
			boolean setmuc = true;
			// Parses the addressing headers the request envelope already carries; an empty list is
			// passed.
			headers = new AddressingHeaders( messageContext.getRequestMessage().getSOAPEnvelope(), actor, process, remove, setmuc, permitParseNonSpecificAction, list);
				
			//
			// Make sure the addressing headers have an Action Header despite the JAXRPC client not having added one
			//
			if (headers.getAction() == null && action != null){
				// The SOAPAction value is used as the Action only when the envelope supplied none.
				URI unspecified = new URI(null, action, true);
				headers.setAction(new Action(unspecified));
			}	
			
			// TerminateSequence requests get anonymous From and ReplyTo if missing and skip the
			// operation-context registration below.
			if (synchronousAction(headers.getAction())){

				if (headers.getTo() == null){
					headers.setTo(new To(transportURL));
				}
				if (headers.getFrom() == null) {
					headers.setFrom(AddressBinder.bindAnonymous());
				} 
				if (headers.getReplyTo() == null) {
					headers.setReplyTo(AddressBinder.bindAnonymous());
				}

			} else {
				
				if (headers.getTo() == null){
					headers.setTo(new To(transportURL));
				}
				
				EndpointReference soapFrom = headers.getFrom();
				EndpointReference soapFaultTo = headers.getFaultTo();
				EndpointReference soapReplyTo = headers.getReplyTo();

				// If SOAP set any return address, only the placeholder ones are rewritten;
				// otherwise From is anonymous and ReplyTo and FaultTo come from the JMS reply-to.
				boolean soapAssignedReturnAddresses = (soapFrom != null || soapFaultTo != null || soapReplyTo != null );

				if (soapAssignedReturnAddresses){
					filterReturnAddress(soapFrom, AddressBinder.bindFrom(acceptor, jmsReplyTo));
					filterReturnAddress(soapFaultTo, AddressBinder.bindFaultsTo(acceptor, jmsReplyTo));
					filterReturnAddress(soapReplyTo, AddressBinder.bindReplyTo(acceptor, jmsReplyTo));
				} else {			
					// Make sure the addressing headers have the from header despite the JAXRPC client not having added one
					//
					headers.setFrom(AddressBinder.bindAnonymous());
					
					if (jmsReplyTo != null && !jmsReplyTo.equals("")){
						// Without a JMS reply-to, ReplyTo and FaultTo stay unset, so the From
						// check below decides the destination.
						headers.setReplyTo(AddressBinder.bindReplyTo(acceptor, jmsReplyTo));
						headers.setFaultTo(AddressBinder.bindFaultsTo(acceptor, jmsReplyTo));
					}
				}				
				
				//
				//If the ReplyTo address (or, without one, the From address)
				//is an internally generated WSA address, register the
				//operation context under the name of its queue together
				//with the JMS correlation ID of this message.
				//				
				
				Destination wsaDestination = null;
				// ReplyTo takes precedence; From is consulted only when there is no ReplyTo.
				if (headers.getReplyTo() != null){	
					String path = headers.getReplyTo().getAddress().getPath();
					if (path != null && AddressBinder.isInternallyGeneratedWSAReplyTo(path)){
						wsaDestination = AddressBinder.getWSADestination(path);
					}
				} else if (headers.getFrom() != null) {
					String path = headers.getFrom().getAddress().getPath();
					if (AddressBinder.isInternallyGeneratedWSAFrom(path)){					
						wsaDestination = AddressBinder.getWSADestination(path);
					}
				}

				// Only queue destinations are registered, keyed by queue name, so a later reply
				// arriving on that queue can be matched to this operation.
				if ( wsaDestination != null && wsaDestination instanceof Queue){
					OperationContext oc = getOperationContext(messageContext, mgram);
					if (oc != null) {
						String key = ((Queue)wsaDestination).getName();
						oc.setKey(key);
						boolean log = true;
						OperationContextManager.getOperationContextManager().addOperationContext(oc, log);
					}
				}
	        }		
		}  catch( AxisFault af ){
			 throw af;
		}  catch( Exception e ){ 
				/* Convert the problem to something Axis can understand */
				throw new AxisFault( e.toString(), e );
		} 
										  
		// Computed after the headers are final, so the message ID used is the one on the outgoing
		// request.
		String corr = evaluateInitialMessageExchangeCorrelator(messageContext, headers);
		if ( corr != null) {
			messageContext.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", corr);   	
		}
		messageContext.setProperty("org.apache.axis.message.addressing.REQUEST.HEADERS", headers);	
		messageContext.setProperty(org.apache.axis.MessageContext.TRANS_URL, 
							   transportURL);

		// addressing headers are not to be marked mustUnderstand
		messageContext.setProperty("addressing.setMustUnderstand", Boolean.toString(false));	
    }

	/**
	 * Returns the context already on the message context, adding the JMS correlation ID when one
	 * is present. A new context is created only if a correlation ID exists, so with neither
	 * present the result is null and nothing is registered.
	 */
	private OperationContext getOperationContext(MessageContext messageContext, IMgram mgram){
		OperationContext oc = (OperationContext)messageContext.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");
		String corrID = mgram.getSidebandData().getCorrelationID();
		// there may be an mgram correlationID, for replying to an input message
		// add that to the OperationContext
		if (corrID != null && corrID.length() > 0){
			if (oc == null) {
				oc = new OperationContext();
			}
			oc.setJMSCorrelationID(corrID);
		}
		return oc;
	}

	/**
	 * Only an address equal, ignoring case, to the system-assigned placeholder is replaced. For
	 * example, a From of urn:REQUEST_SYSTEM_ASSIGNED takes the address bound from the acceptor and
	 * JMS reply-to, while any other address is left as is.
	 */
	private void filterReturnAddress(EndpointReference endpoint, EndpointReference replacement){
										 
		if (endpoint == null){return;}
											
		if (endpoint.getAddress().toString().equalsIgnoreCase("urn:REQUEST_SYSTEM_ASSIGNED")){
						
			endpoint.setAddress(replacement.getAddress());
		}
		return;
	}

	/**
	 * Matches the TerminateSequence action of either reliable-messaging namespace, with or without
	 * surrounding quotes and ignoring case; any other action, or none, gives false.
	 */
	private boolean synchronousAction(Action action){

		if  (action == null) return false;

		String actionString = action.toString();

		if ( !actionString.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence") &&
			 !actionString.equalsIgnoreCase("http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence") &&
			 !actionString.equalsIgnoreCase("\"http://schemas.xmlsoap.org/ws/2005/02/rm/TerminateSequence\"") &&
			 !actionString.equalsIgnoreCase("\"http://schemas.xmlsoap.org/ws/2004/03/rm/TerminateSequence\"") ) {

			return false;
		}
		return true;
	}

	/**
	 * Prefers the URL destination carried by the message; when that is null or empty, it falls
	 * back to the outbound handler's routing URL.
	 */
	private String evaluateTransportURL(MessageContext messageContext)
	{
		
		WSHttpOutboundHandler post = (WSHttpOutboundHandler)messageContext.getProperty("com.bradetec.net.http.HttpOutboundHandler");
		
		IMgram mgram = (IMgram)messageContext.getProperty("progress.message.msg.IMgram");
		
		String messageURL = MgramURLHelper.getEffectiveURLDestination(mgram);
				
		if (messageURL == null || messageURL.equals("")){
            messageURL = post.getHttpRoutingInfo().getUrlString();
		}
		
		return messageURL;
	}
    
    /**
    * Invoked when an exception has occurred in normal processing
    */
    public void onFault(MessageContext messageContext)
    {
		DebugObjects.getHandlerDebug().debug("AddressingFromJMSHandler:onFault:" + messageContext.hashCode());
    }               
			
	/**
	 * A message that relates to others (a reply) yields no correlator. Otherwise its MessageID
	 * string starts the exchange, or null when there is no MessageID.
	 */
	private String evaluateInitialMessageExchangeCorrelator(MessageContext messageContext, AddressingHeaders headers)
    {	
        if (headers != null){
			if (headers.getRelatesTo() != null && headers.getRelatesTo().size() > 0) return null;
            MessageID messageID = headers.getMessageID();
			if (messageID == null) return null;
			return messageID.toString();
        }
		return null;
    }
}
