/*
 * Builds WS-RM protocol SOAP envelopes through ElementCreator and writes them as the body of a JMS
 * TextMessage or BytesMessage, then parses the replies that come back. The encoders resolve SOAP
 * and WS-RM constants from version strings, serialize the envelope with toString and hand the text
 * to setText. The decoders read the body back as text, use SoapVerifier to find the SOAP version,
 * wrap the text in an Axis Message and throw any SOAP fault it holds. JMSException passes out of
 * the encoders unchanged, and every other failure becomes a ReliableSequenceInteractorException.
 */
package com.bradetec.ws.rm.api;

import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.ElementCreator;
import com.bradetec.ws.rm.protocol.ReliableHeaders;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TextMessage;

import org.apache.axis.MessageContext;
import org.apache.axis.client.AxisClient;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPFault;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.soap.SOAP11Constants;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;

/**
 * This class is a helper class that allows encoding of WSRM messages into SOAP envelope,
 * the decoding of WSRM messages from SOAP envelope and the wrapping of those SOAP
 * envelope within a JMS Message.
 * 
 * 
 */
public class ReliableSequenceEncodeHelperForJMS {

    /**
     * Variant with an offered return sequence; it takes no WS-RM version argument and always uses
     * the FEB2005 constants, both for the envelope and for its namespace declarations.
     */
    public static void encodeCreateSequenceRequest(Message message, String address,
                                                   long sequenceExpires,
                                                   long returnSequenceExpires,
                                                   String returnSequenceIdentifier,
                                                   String SOAPVersion)
        throws ReliableSequenceInteractorException, JMSException
    {
    	try {
    		SOAPEnvelope se = ElementCreator.createCreateSequence(address, 
    				sequenceExpires, returnSequenceExpires, returnSequenceIdentifier, 
    				getSoapConstants(SOAPVersion),Constants.FEB2005_CONSTANTS);
    		// Namespace declarations are added to the envelope before serialization so the WS-RM
    		// prefixes are declared in the text that is sent.
    		ElementCreator.addNamespaceDeclarations(se,Constants.FEB2005_CONSTANTS);
    		setText(message, se.toString());
    	} catch(JMSException jmse) {
    		// JMS errors are rethrown as they are so callers can tell transport failures apart;
    		// any other error is wrapped with only its toString text and no root cause set.
    		throw jmse;
    	} catch(Exception ex) {
    		throw new ReliableSequenceInteractorException(ex.toString());
    	}
    }
    
    /**
     * Use this method to create a CreateSequence without an offer
     * @param message
     * @param address
     * @param SOAPVersion
     * @param WSRMVersion
     * @throws ReliableSequenceInteractorException
     * @throws JMSException
     */
    public static void encodeCreateSequenceRequest(Message message, String address,
    		String SOAPVersion,
    		String WSRMVersion)
    throws ReliableSequenceInteractorException,JMSException
{
    	try {
    		// Variant with no offer; the WS-RM version string picks the constants, so
    		// "WSRMVersionMAR2004" gives MAR2004 and any other value gives FEB2005.
    		SOAPEnvelope se = ElementCreator.createCreateSequence(address, getSoapConstants(SOAPVersion), 
    	    		getRMConstants(WSRMVersion));
    		ElementCreator.addNamespaceDeclarations(se,getRMConstants(WSRMVersion));
    		setText(message, se.toString());
    	} catch(JMSException jmse) {
    		throw jmse;
    	} catch(Exception ex) {
    		throw new ReliableSequenceInteractorException(ex.toString());
    	}
}

	public static void encodeTerminateSequenceRequest(Message message, String sequenceIdentifier, String ereaddress,
			String SOAPVersion,
			String WSRMVersion)
throws ReliableSequenceInteractorException,JMSException
{
		try {
			// The endpoint address string becomes an EndpointReference for the TerminateSequence
			// envelope; a malformed address raises an error that is wrapped below.
			SOAPEnvelope se = ElementCreator.createTerminateSequence(sequenceIdentifier, 
					new EndpointReference(new Address(ereaddress)), 
					getSoapConstants(SOAPVersion), 
	    		getRMConstants(WSRMVersion));
    		ElementCreator.addNamespaceDeclarations(se,getRMConstants(WSRMVersion));
    		setText(message, se.toString());
		} catch(JMSException jmse) {
    		throw jmse;
		} catch(Exception ex) {
		throw new ReliableSequenceInteractorException(ex.toString());
		}
}
	
	public static void encodeEmptyBody(Message message,
			String SOAPVersion,
			String WSRMVersion)
	throws ReliableSequenceInteractorException,JMSException
	{
			try {
				// Passing null for both header and body yields an envelope with no content, and no
				// WS-RM namespace declarations are added to it.
				SOAPEnvelope se = ElementCreator.createSimpleEnvelope(null, null, 
						getSoapConstants(SOAPVersion), 
		    		getRMConstants(WSRMVersion));
	    		setText(message, se.toString());
	    		
			} catch(JMSException jmse) {
	    		throw jmse;
			} catch(Exception ex) {
			throw new ReliableSequenceInteractorException(ex.toString());
			}
	}
	
	public static String decodeCreateSequenceResponse(Message response)
	throws ReliableSequenceInteractorException
{
		/*
		 * The CreateSequenceResponse is contained in the message body as a SOAP Envelope
		 * carrying the WS-RM CreateSequenceResponse.
		 */
		try {
            if (response == null) {
            	throw new ReliableSequenceInteractorException("Response is null.");
            }
            //The message is a SOAP envelope, we need to unpack it.
            String contentType = "text/xml";
            String txt = null;
            // The body text is taken from a TextMessage directly or read from a BytesMessage; any
            // other message type is rejected.
            if (response instanceof TextMessage) {
            	TextMessage x = (TextMessage)response;
            	txt = x.getText();
            } else if (response instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) response;
                // The body length is cast to int and readBytes fills the whole array; the bytes
                // are turned into a String with the platform default charset.
                byte[] b = new byte[(int) bm.getBodyLength()];
                bm.readBytes(b);
                txt = new String (b);
            }else {
            	throw new ReliableSequenceInteractorException("Response is not an TextMessage, XMLMessage or BytesMessage");
            }
            InputStream inp = new ByteArrayInputStream(txt.getBytes());
            // SoapVerifier inspects the envelope to find its SOAP version so the MessageContext
            // below parses with matching constants; the content type is always text/xml.
            SoapVerifier verifier = new SoapVerifier(inp, contentType);
            org.apache.axis.Message axisMsg = new org.apache.axis.Message(txt);
            MessageContext mc = new MessageContext(new AxisClient());
            mc.setSOAPConstants(verifier.getSoapConstants()); 
            axisMsg.setMessageContext(mc);
            // getFault returns null when the body holds no fault; otherwise the AxisFault is
            // thrown and then wrapped by the catch block.
            SOAPFault fault = (SOAPFault)axisMsg.getSOAPBody().getFault();
            if(fault != null) {
                throw fault.getFault();
            }
            
			ReliableHeaders rh = new ReliableHeaders();
			if (rh == null)
			{
				throw new ReliableSequenceInteractorException("WS-RM protocol headers missing.");			
			}
			
			// convert the SOAP envelope header to an RMHeader RMCreateSequenceResponse object
			rh.fromSOAPEnvelope(axisMsg.getSOAPEnvelope());
			
			// An envelope without a CreateSequenceResponse header is rejected instead of returning
			// a null identifier.
			if (rh.getCreateSequenceResponse() == null)
			{
				throw new ReliableSequenceInteractorException("WS-RM create sequence response header missing.");			
			}
			
			// The sequence identifier string assigned by the endpoint is returned, for the factory
			// to build an RMSequence from it.
			return rh.getCreateSequenceResponse().getIdentifier().getIdentifier();
		}
		catch (Exception e)
		{
			// Every failure, including the ReliableSequenceInteractorException thrown above, is
			// wrapped again: the message is e.toString() and the original exception is kept as the
			// root cause.
			ReliableSequenceInteractorException rsie = new ReliableSequenceInteractorException (e.toString());
			rsie.setRootCause(e);
			throw rsie;
		}	
	}
	
	/**
	 * Returns nothing; the call succeeds when the reply is a readable envelope with no SOAP fault,
	 * and the body is not checked for a TerminateSequenceResponse element.
	 */
	public static void decodeTerminateSequenceResponse(Message response)
	throws ReliableSequenceInteractorException
{
		/*
		 * The TerminateSequenceResponse is contained in the message body.
		 *  It consists of a SOAP Envelope 
		 */
		try {
            if (response == null) {
            	throw new ReliableSequenceInteractorException("Response is null.");
            }
            //The message is a SOAP envelope, we need to unpack it.
            String contentType = "text/xml";
            String txt = null;
            if (response instanceof TextMessage) {
            	TextMessage x = (TextMessage)response;
            	txt = x.getText();
            } else if (response instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) response;
                byte[] b = new byte[(int) bm.getBodyLength()];
                bm.readBytes(b);
                txt = new String (b);
            }else {
            	throw new ReliableSequenceInteractorException("Response is not an XMLMessage or BytesMessage");
            }
            InputStream inp = new ByteArrayInputStream(txt.getBytes());
            SoapVerifier verifier = new SoapVerifier(inp, contentType);
            org.apache.axis.Message axisMsg = new org.apache.axis.Message(txt);
            MessageContext mc = new MessageContext(new AxisClient());
            mc.setSOAPConstants(verifier.getSoapConstants()); 
            axisMsg.setMessageContext(mc);
            SOAPFault fault = (SOAPFault)axisMsg.getSOAPBody().getFault();
            if(fault != null) {
                throw fault.getFault();
            }
            
		
		}
		catch (Exception e)
		{
			ReliableSequenceInteractorException rsie = new ReliableSequenceInteractorException (e.toString());
			rsie.setRootCause(e);
			throw rsie;
		}	
	}
	
	/**
	 * Only "WSRMVersionMAR2004", matched ignoring case, selects MAR2004; every other value,
	 * including the factory's "WSRMVersionFEB2005", selects FEB2005, and a null version throws.
	 */
	private static Constants getRMConstants(String ver) {
		if (ver.equalsIgnoreCase("WSRMVersionMAR2004")) {
			return Constants.MAR2004_CONSTANTS;
		}else {
			return Constants.FEB2005_CONSTANTS;
		}
	}
	
	/**
	 * Only "SOAP 1.2", ignoring case, gives SOAP 1.2 constants; "SOAP 1.1" or any other string
	 * gives SOAP 1.1, and a fresh constants object is made on each call.
	 */
	private static SOAPConstants getSoapConstants(String ver) {
		if (ver.equalsIgnoreCase("SOAP 1.2")) {
			return new SOAP12Constants();
		}else {
			return new SOAP11Constants();
		}
		
	}
	
    /**
     * Text goes into a TextMessage or is appended as default-charset bytes to a BytesMessage; for
     * any other Message type nothing is written and no error is raised.
     */
    private static void setText(Message m, String s) throws JMSException {
        if (m instanceof TextMessage) {
            ((TextMessage) m).setText(s);
        } else if (m instanceof BytesMessage) {
            ((BytesMessage) m).writeBytes(s.getBytes());
        }
    }
}
