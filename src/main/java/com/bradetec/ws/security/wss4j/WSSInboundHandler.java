/*
 * Runs WS-Security processing on inbound SOAP messages, both requests arriving at a service and
 * replies arriving at a client. It finds the wsse:Security header for the message's actor and
 * hands it to the shared security engine. It then authenticates username tokens, checks trust in
 * signing certificates and matches the results against the inbound policy alternatives, throwing
 * an AxisFault when none is met. When a header was processed, the envelope is rebuilt from the
 * processed DOM and the Security header is detached. The results are then prepended to the
 * RECV_RESULTS list in the message context. A per-call RequestContext carries the crypto objects
 * between steps and is cleared in a finally block.
 */
package com.bradetec.ws.security.wss4j;

import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.security.cert.BrokerCertificateStore;
import com.bradetec.security.cert.BrokerKeyStore;
import com.bradetec.security.cert.BrokerTrustStore;
import com.bradetec.security.cert.TrustStore;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.axis.handlers.PolicyFromWSDLHandler;
import com.bradetec.ws.security.action.Action;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.MessagePart;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.Timestamp;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.ws.security.processingResult.EncryptionResult;
import com.bradetec.ws.security.processingResult.ProcessingResult;
import com.bradetec.ws.security.processingResult.SignatureResult;
import com.bradetec.ws.security.processingResult.SupportingTokenResult;
import com.bradetec.ws.security.processingResult.TimestampResult;
import com.bradetec.ws.security.processingResult.TransportBindingResult;
import com.bradetec.ws.security.processingResult.ValidationStatus;
import com.bradetec.wsp.OperationContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPHeader;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.SOAPPart;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.utils.XMLUtils;
import org.apache.ws.security.SOAPConstants;
import org.apache.ws.security.WSPasswordCallback;
import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.Merlin;
import org.apache.ws.security.util.WSSecurityUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class WSSInboundHandler 
{
	/**
	 * Taken from the engine's getInstance, so every handler instance uses the same engine for
	 * header processing and for the password, X.509 and domain trust managers.
	 */
	private SonicWSSecurityEngine secEngine = null;
	
	/**
	 * Per-message state built at the start of handleInboundMessage and stored as a message-context
	 * property; sigCrypto is read later by the trust check, and decCrypto is passed to the engine
	 * for decryption.
	 */
	private class RequestContext 
	{
	    MessageContext msgContext = null;
	    Crypto sigCrypto = null;     
	    Crypto decCrypto = null;
	    int timeToLive = 300;
	    
	    /**
	     * Only the context and the two crypto references are nulled; timeToLive keeps its value.
	     */
	    void clear() 
        {
	        decCrypto = null;
	        msgContext = null;
	        sigCrypto = null;
	    }
	}
	
	//wrap trust store into a Crypto
	private class SignatureCrypto extends Merlin
	{
	    /**
	     * Read by verifyTrust to decide whether a trusted signing certificate must also map to an
	     * internal user.
	     */
	    private boolean m_cert2uid;
	    
		SignatureCrypto(KeyStore trustStore, boolean cert2uid) throws Exception 
        {
			// The superclass runs with no properties, and the given store is then assigned to
			// Merlin's keystore field, so the crypto works on the supplied trust store.
			super(null);
			keystore = trustStore;	
			m_cert2uid = cert2uid;
		}
	}
	
	//wrap key store into a Crypto
	private class DecryptionCrypto extends Merlin 
    {
		DecryptionCrypto(KeyStore keyStore) throws Exception 
        {
			super(null);
			keystore = keyStore;
		}
	}
	
	//wrap cert store into a Crypto
	private class CertCrypto extends Merlin 
    {
		CertCrypto(KeyStore keyStore) throws Exception 
        {
			super(null);
			keystore = keyStore;
		}
	}
	
    /**
     * <p>
     * A CallbackHandler implementation for this particular service based on the
     * security settings of the service Http transport connector.
     * </p>
     */
    private class PasswordCallbackHandler implements CallbackHandler 
    {
        /**
         * Alias and private-key password that decryption callbacks are answered with; the same
         * pair serves both signing and decryption.
         */
        private String m_x509Alias = null;
        private char[] m_x509Pwd = null;

        /**
         * On the client side the pair comes from the outbound HTTP request's signing settings. On
         * the service side the operation context is tried first, and the inbound HTTP request's
         * service alias and key password are used if either value is still null; both values are
         * then replaced together.
         */
        PasswordCallbackHandler(MessageContext mc) 
        {
            if (mc.isClient()) {
                WSHttpOutRequest request = (WSHttpOutRequest) mc.getProperty("com.bradetec.net.http.HttpOutRequest");
                m_x509Alias = request.getSigningCertAlias();
                m_x509Pwd = request.getSigningCertPrivateKeyPwd();
                
                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: keystore alias for the request signer = " + m_x509Alias);                
            }
            else {
                OperationContext oc = (OperationContext) mc.getProperty("COM_SONIC_WS_OPERATION_CONTEXT");

                if (oc != null) {
                    m_x509Alias = oc.getSigningCertAlias();
                    m_x509Pwd = oc.getSigningCertPassword().toCharArray();
                }
                
                // If not set in the operation context, just use service's info from http in req object.
                if (m_x509Alias == null || m_x509Pwd == null) {
                    m_x509Alias = ((WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest")).getServiceAlias();
                    m_x509Pwd = ((WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest")).getServicePrivateKeyPwd();
                }

                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: keystore alias for the service = " + m_x509Alias);                
            }

        }

        /**
         * Any callback that is not a WSPasswordCallback aborts the whole batch with
         * UnsupportedCallbackException; callbacks of other usages are left without a password.
         */
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException 
        {
            for (int i = 0; i < callbacks.length; i++) {
                if (!(callbacks[i] instanceof WSPasswordCallback)) {
                    throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
                }

                WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
                if (pc.getUsage() == WSPasswordCallback.DECRYPT) {
                    // Same alias is used for decryption and signature
                    if (m_x509Alias != null && pc.getIdentifer().equals(m_x509Alias)) {
                        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Retrieving private key password for " + pc.getIdentifer());
                        pc.setPassword(new String(m_x509Pwd));
                    }
                    else {
                        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Unable to retrieve private key password for " + pc.getIdentifer() + ", expected alias = " + m_x509Alias);
                    }                
                }
            }
        }
    }
    		
	public WSSInboundHandler()
	{
		secEngine = (SonicWSSecurityEngine) SonicWSSecurityEngine.getInstance();
	}
	/**
	 * Retrieve actor from the http in request
	 * 
	 * @param mc message context
	 * 
	 */
	private String getActor(MessageContext mc) 
    {
		String actor = null;
		WSHttpInRequest req = (WSHttpInRequest) mc.getProperty("com.bradetec.net.http.HttpInRequest");
		
		// Returns null when the context has no inbound HTTP request property; the caller turns
		// null into the empty actor.
		if (req != null)
			actor = req.getSoapActor();

		return actor;
	}	
	
	/**
	 * Check possible actions from a security policy alternative
	 * 
	 * @param policy security policy alternative
	 * @param actionType action type
	 * @return Vector of Action objects
	 */
	private Vector getAction(SecurityPolicyAlternative policy, int actionType) 
    {
	    // Null for a missing policy or one with no actions; otherwise a Vector that may be empty,
	    // so callers check both null and size.
	    if (policy == null || policy.getActions().length == 0)
	        return null;
	    
	    Action[] actions = policy.getActions();
	    
		Vector actionsByType = new Vector();
		for (int i = 0; i < actions.length; i++) 
        {
			// Matching keeps the policy's action order, and the caller reads the first Timestamp
			// action by index.
			if (actions[i].getType() == actionType) 
            {
				DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required action:\n" + actions[i]);
				
				actionsByType.add(actions[i]);
			}
		}
		
		return actionsByType;		
	}

	/**
     * Called prior to the service instance external invocation.
     * 
     * @param msgContext
     *            message context
     */
	public void handleServerRequest(MessageContext msgContext) throws AxisFault 
    {
	    // Both entry points share one path; the direction is decided inside from
	    // msgContext.isClient().
	    handleInboundMessage(msgContext);	    	
	}
	
	/**
     * Called prior to the client receiving the reply message.
     * 
     * @param msgContext
     *            message context
     */
	public void handleClientResponse(MessageContext msgContext) throws AxisFault 
    {
	    handleInboundMessage(msgContext);	    	
	}
	
	private void handleInboundMessage(MessageContext msgContext) throws AxisFault 
	{
        Message sm = null; 
        Document doc = null;	
		
		DebugObjects.getHandlerDebug().debug("WSSInboundHandler: processing " + (msgContext.isClient()? "service response" : "client request"));
		
		// With no current message the method returns at once, so no checks run and RECV_RESULTS is
		// not updated.
		sm = msgContext.getCurrentMessage();  // SOAPMessage
		
		if (sm == null) {
		    return;
		}
		
        // convert SOAPEnvelope into document to process 
		try {
		    doc = sm.getSOAPEnvelope().getAsDocument();
		}
		catch (Exception ex) {
            // A failed DOM conversion is reported as InvalidSecurity with no actor, and the
            // cause's message goes into the fault detail.
            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Empty soap envelope or failure to convert the soap envelope into document:" + ex.getMessage());
            
            AxisFault fault = new AxisFault(
                new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                "An error was discovered processing the wsse:Security header.",
                null,
                (Element[])null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Failure to convert the soap envelope into document: " + ex.getMessage());
            fault.setStackTrace(ex.getStackTrace());
            throw fault;
        }
        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: SOAP message received:\n" + 
                XMLUtils.PrettyDocumentToString(doc));		
			
        RequestContext reqData = new RequestContext();
		reqData.msgContext = msgContext;
		// The context is published before the crypto objects are loaded; after this method ends
		// the property still refers to the same object, whose fields the finally block has nulled.
		msgContext.setProperty("com.bradetec.ws.security.wss4j.InboundProcessor$RequestData", reqData);
			
		try {
			// Both cryptos are loaded before the header lookup, so a store that fails to load
			// faults the message even when it carries no Security header.
			loadSignatureCrypto(reqData);
			loadDecryptionCrypto(reqData);
			
			Element securityHeader = null;
			Vector wsResult = null;
			
			String actor = getActor(msgContext);
			
			try 
            {
				//
				// Need to extract the Security header block from the SOAP header
				//
				if (actor == null) {
					// The empty actor is also the first role tried when the request names none.
					actor = "";
				}
						
				SOAPConstants sc = WSSecurityUtil.getSOAPConstants(doc.getDocumentElement());
				securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
	
				if (securityHeader == null) 
                {
					// Fallback order, traced: for the SOAP 1.2 ultimateReceiver role the lookups
					// are the empty actor, then the SOAP 1.2 next role, then the SOAP 1.1 next
					// actor. For any other actor only the two next roles are tried, never the
					// empty one. Either way actor ends as the last role tried, which is then used
					// for fault actors, header removal and the stored results.
					if (actor.equalsIgnoreCase("http://www.w3.org/2003/05/soap-envelope/role/ultimateReceiver")) 
                    {
						//
						// Try to find the header and retrieve it
						// First try with the ultimate receiver and if that does not work use
						// "next"
						//
						actor = "";
						securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
						
						if (securityHeader == null) 
                        {
							actor = "http://www.w3.org/2003/05/soap-envelope/role/next";
							securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
							
							if (securityHeader == null) 
                            {
								actor = "http://schemas.xmlsoap.org/soap/actor/next";
								securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
							}
						}
					} 
                    else 
                    {
						if (securityHeader == null) 
                        {
							actor = "http://www.w3.org/2003/05/soap-envelope/role/next";
							securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
							
							if (securityHeader == null) 
                            {
								actor = "http://schemas.xmlsoap.org/soap/actor/next";
								securityHeader = WSSecurityUtil.getSecurityHeader(doc, actor, sc);
							}
						}
					}
				}
				
				if (securityHeader != null) 
                {
					DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Processing WS-Security header for '" + actor + "' actor.");
					// A new certificate crypto is built for each header; the trust-store crypto is
					// not given to the engine and is used only later by verifyTrust.
					wsResult = secEngine.processSecurityHeader(securityHeader, new PasswordCallbackHandler(reqData.msgContext), loadCertCrypto(), reqData.decCrypto);
				}
			} 
            catch (WSSecurityException ex) 
            {
			    // Engine failures become InvalidSecurity faults that carry the resolved actor and
			    // the exception's message.
			    AxisFault fault = new AxisFault(
                        new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity") , 
					    "An error was discovered processing the wsse:Security header." ,
						actor,
						(Element[])null);
                fault.clearFaultDetails();
                fault.addFaultDetailString(ex.getMessage());
                fault.setStackTrace(ex.getStackTrace());
                throw fault;
			}
			
			if (securityHeader != null) 
            {
				// Re-parsing the SOAP part from bytes builds a new envelope without the processed
				// flags, so the QNames of headers already marked processed are saved first.
				ArrayList processedHeaders = new ArrayList();
				
				Iterator iterator = sm.getSOAPEnvelope().getHeaders().iterator();
				while (iterator.hasNext()) 
				{
					SOAPHeaderElement tempHeader = (SOAPHeaderElement)iterator.next();
					if (tempHeader.isProcessed())
						processedHeaders.add(tempHeader.getQName());
				}  //remember all the headers that were set processed
				
				SOAPPart sPart = (SOAPPart)sm.getSOAPPart();
				
				//
				//re-load header so we can update header info 
				//
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				// The document as left by the security engine is serialized and set as the part's
				// current message, so the envelope used afterwards reflects it.
				org.apache.xml.security.utils.XMLUtils.outputDOM(doc, os, true);
				sPart.setCurrentMessage(os.toByteArray(), 4);
				
				
				//
				//  Pick up the stored info in the document into the SOAPEnvelope (in cache)
				//
				Enumeration headersByName;
				
				// Flags are restored by QName, so every header sharing a saved QName is marked
				// processed, including any that carried no flag before.
				iterator = processedHeaders.iterator();
				while (iterator.hasNext())
				{
					QName qname = (QName)iterator.next();
					headersByName = sm.getSOAPEnvelope().getHeadersByName(qname.getNamespaceURI(), qname.getLocalPart());
					while (headersByName.hasMoreElements()) {
						SOAPHeaderElement tempHeader = (SOAPHeaderElement)headersByName.nextElement();
												
						tempHeader.setProcessed(true);
					}
				}
				
				//  Now remove Security header, need to refresh the Env.
				SOAPHeader sHeader = null;
				try {
					sHeader = sm.getSOAPEnvelope().getHeader();
				}
				catch (Exception ex) {
					AxisFault fault = new AxisFault(
						new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
						"An error was discovered processing the wsse:Security header.",
						actor,
						(Element[])null);
					fault.clearFaultDetails();
					fault.addFaultDetailString("Error retrieving the SOAP header after security processing");
					fault.setStackTrace(ex.getStackTrace());
					throw fault;
				}
				
				javax.xml.soap.SOAPHeaderElement headerElement = null;
			
				// The search is limited to headers targeted at the actor under which the Security
				// header was found, and takes the first wsse:Security element in that set.
				Iterator headers = sHeader.examineHeaderElements(actor);
						
				while(headers.hasNext()) {
					javax.xml.soap.SOAPHeaderElement hE = (javax.xml.soap.SOAPHeaderElement)headers.next();
		
					if (hE.getLocalName().equals("Security") && hE.getNamespaceURI().equals("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd")) {
						headerElement = hE;
						break;
					}
				}
	
				// A Security header found in the DOM that cannot be located again in the rebuilt
				// envelope is treated as a processing error.
				if (headerElement == null) {
					AxisFault fault = new AxisFault(
						new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
						"An error was discovered processing the wsse:Security header.",
						actor,
						(Element[])null);
	
					fault.clearFaultDetails();
					fault.addFaultDetailString("Error retrieving the SOAP header after security processing");
					throw fault;
				}
				
				((SOAPHeaderElement)headerElement).setProcessed(true);
				
				DebugObjects.getHandlerDebug().debug("WSSInboundHandler: removing the processed security header - \n" + headerElement);
				
				// The processed Security header is removed from the envelope before later handlers
				// and the service see the message.
				headerElement.detachNode();
				sm.getSOAPEnvelope().setRecorder(null);
				
				DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Post-processing SOAP message");
				DebugObjects.getHandlerDebug().debug(XMLUtils.PrettyDocumentToString(sm.getSOAPEnvelope().getAsDocument()));
			}
			
			/*
			 * Collect the processing results by type:
			 * - Incoming timestamp
			 * - Incoming username token
			 * - Incoming ds:Signature
			 * - Incoming encrypted SOAP message
			 */
			Object[] timestampResults =    fetchActionResult(wsResult, 32);
			Object[] supportingTokenResults =      fetchActionResult(wsResult, 1);
			Object[] signatureResults =   fetchActionResult(wsResult, 2);
			Object[] encryptionResults =  fetchActionResult(wsResult, 4);

			/*
			 * Authenticate the received user/password in supportingTokenResults.
			 */
			
			if (supportingTokenResults != null) {
				for (int i = 0; i < supportingTokenResults.length; i++) {
					SupportingTokenResult ut = (SupportingTokenResult)supportingTokenResults[i];
					
					// On success authenticate replaces the token's user name with the
					// authenticated principal's name and clears its password, so the later policy
					// check sees the mapped name.
					if (!authenticate(ut)) {
						AxisFault fault = new AxisFault(
							new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","FailedAuthentication"),
							"The security token could not be authenticated or authorized",
							actor,
							(Element[])null);
			
						fault.clearFaultDetails();
						fault.addFaultDetailString("Failed to authenticate Username token, uid = " + ut.getUsername());
								
						throw fault;
					}
				}
			}
	
			if (signatureResults != null) {
				for (int i = 0; i < signatureResults.length; i++) {
					SignatureResult sigInfo = (SignatureResult)signatureResults[i];

					X509Certificate returnCert = sigInfo.getCertificate();
					// Signatures without an X.509 certificate in their result skip both the trust
					// check and the saving step.
					if (returnCert != null) {
						//
						// Verify trust in the signing certificate.
						//
						if (!verifyTrust(returnCert, (SignatureCrypto)reqData.sigCrypto)) {
							AxisFault fault = new AxisFault(
								new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","FailedAuthentication"),
								"The security token could not be authenticated or authorized",
								null,
								(Element[])null);
			
							fault.clearFaultDetails();
							fault.addFaultDetailString("Signing certificate not trusted, subject DN = " + returnCert.getSubjectDN().getName());
							
							throw fault;
						}
						
						//
						// Save the signing cert so the response can be encrypted with it.
						//
						if (!msgContext.isClient()) {
							// Each trusted signer overwrites the stored certificate, so with
							// several signatures the last one in result order is kept for
							// encrypting the response.
							WSHttpInRequest request = (WSHttpInRequest) msgContext.getProperty("com.bradetec.net.http.HttpInRequest");
							request.setSigningCertificate(returnCert);
							
							DebugObjects.getHandlerDebug().debug("WSSInboundHandler: saving the signing cert to encrypt the response, cert info:\n" + returnCert);
						}
					}	
				}			
			}
			
			SecurityPolicyAlternative[] policyAlternatives = null;
            
			if (msgContext.isClient()) {
				policyAlternatives = (SecurityPolicyAlternative[])msgContext.getProperty("com.bradetec.ws.security.policy.InboundPolicy");
            }
            else {
                
                // On the service side the policy is loaded lazily through the
                // PolicyFromWSDLHandler stored in the context under its class name; the client
                // side only reads the property.
                if (msgContext.getProperty("com.bradetec.ws.security.policy.InboundPolicy") == null) {
                    // Policy not set yet, let PolicyFromWSDLHandler load it.
                    PolicyFromWSDLHandler handler = (PolicyFromWSDLHandler) msgContext.getProperty(PolicyFromWSDLHandler.class.getName());
                    handler.getPolicy(msgContext);
                }
                
                policyAlternatives = (SecurityPolicyAlternative[])msgContext.getProperty("com.bradetec.ws.security.policy.InboundPolicy");
            }
			
            // When no inbound policy is available, the policy checks are skipped and the message
            // is accepted after the token and trust checks above.
            if (policyAlternatives != null) 
            {
            	DebugObjects.getHandlerDebug().debug("WSSInboundHandler: policy alternative count = " + policyAlternatives.length);
				/*
				 * Check the processing results against the requirements expressed in the
				 * policy alternatives.
				 */
				int actionCount = 0;
				Vector supportingTokenActions = null; 
				Vector timestampActions = null;
				Vector signatureActions = null; 
				Vector encryptionActions = null;
				Vector transportBindingActions = null; 
				// Carries the most recent failure across alternatives; the first alternative that
				// fully passes resets it to null and ends the loop, and otherwise the last fault
				// set is thrown after the loop.
				AxisFault fault = null;
				
				for (int pa = 0; pa < policyAlternatives.length; pa++) 
                { 
					actionCount = 0; 
					
					// These codes are the policy action types, matching the casts used below: 4
					// SupportingToken, 3 Timestamp, 1 Signature, 2 Encryption, 5
					// TransportBindingAction.
					supportingTokenActions = getAction(policyAlternatives[pa], 4);
					if (supportingTokenActions != null) 
                        actionCount += supportingTokenActions.size();
										
					timestampActions = getAction(policyAlternatives[pa], 3);
					if (timestampActions != null)
                        actionCount += timestampActions.size();					
					
					signatureActions = getAction(policyAlternatives[pa], 1);
					if (signatureActions != null)
                        actionCount += signatureActions.size();
					
					encryptionActions = getAction(policyAlternatives[pa], 2);				
					if (encryptionActions != null) 
                        actionCount += encryptionActions.size();
                    	
					
					// Transport binding actions are not added to actionCount, so an alternative
					// holding only such actions takes the no-security branch and its transport
					// requirements are not checked.
					transportBindingActions = getAction(policyAlternatives[pa], 5);
					
					if (transportBindingActions != null)
						DebugObjects.getHandlerDebug().debug("WSSInboundHandler: processing " + transportBindingActions.size() + " TransportBinding Actions");
					
					DebugObjects.getHandlerDebug().debug("WSSInboundHandler: security assertion count of policy alternative " + pa + " = " + actionCount);
					
					// An alternative with no counted assertions accepts the message at once, even
					// when alternatives tried earlier had failed.
					if (actionCount == 0) 
                    {							
						// no security assertions in this policy alternative
						DebugObjects.getHandlerDebug().debug("WSSInboundHandler: no security required.");
						
						fault = null;
						break;
					} 
                    else if (wsResult == null  
                            || (actionCount > wsResult.size() && (policyAlternatives[pa].isPolicy2002())) )
                    {
						// Reached when the message had no Security header, or when a 2002 policy
						// counts more actions than the engine returned results; for example three
						// required actions against two results fails here. This branch sets the
						// fault and the loop moves on to the next alternative.
						DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Missing security header element(s), expected = " + actionCount + ", found = " + (wsResult == null? 0 :  wsResult.size()));
						fault = new AxisFault(
								new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "InvalidSecurity"), 
								"An error was discovered processing the wsse:Security header.",
								actor, 
								(Element[])null);

					    fault.clearFaultDetails();
						fault.addFaultDetailString("Message has no required security header");
								
					}
                    else
                    {
                        boolean timestampRequired = false;
						
                        if (timestampActions != null && timestampActions.size() > 0)
                        {
                            timestampRequired = true;
                            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: timestamp is required by the policy.");
                        }
                        
						// When a timestamp is not required but one was received, each received
						// timestamp is still validated, with a null Timestamp action.
						if (!timestampRequired || timestampResults != null) 
                        {
							Timestamp maa = null;
							
							// Only the first Timestamp action of the alternative is used as the
							// requirement.
							if (timestampRequired)
								maa = (Timestamp)timestampActions.get(0);
							
							boolean timestampValid = true;
							
							if (timestampResults != null) 
                            {
								for (int i = 0; i < timestampResults.length; i++) 
                                {
									TimestampResult timestamp = (TimestampResult)timestampResults[i];
									
									//
									// Now check the timestamp if it has been used
									//
									if (!timestamp.validate(maa)) 
                                    {
										// Every failing timestamp sets the fault; the loop does
										// not stop early, so one bad timestamp rejects this
										// alternative.
										timestampValid = false;
										fault = new AxisFault(
	                                        new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
	                                        "An error was discovered processing the wsse:Security header.",
	                                        actor,
	                                        (Element[])null);
										fault.clearFaultDetails();
										fault.addFaultDetailString("Message has expired");
									}
								}
							}
							
							if (!timestampValid)
								continue;
							
							boolean userNameTokenRequired = false;
							SupportingToken sta = null;
							
							// Only username supporting tokens are enforced here; other supporting
							// token types are not checked in this loop.
							if (supportingTokenActions != null && !supportingTokenActions.isEmpty()) 
                            {
								// see if any of the supporting tokens is username token
								for (int i = 0; i < supportingTokenActions.size(); i++)
								{
									sta = (SupportingToken)supportingTokenActions.get(i);
									
									// The search stops at the first username token action, and sta
									// keeps that action for validating the received tokens.
									if (sta.getTokenType().equals(WSSPConstants.QN_TOKENTYPE_USERNAME)) 
									{
									    userNameTokenRequired = true;
									    DebugObjects.getHandlerDebug().debug("WSSInboundHandler: security (username) token is required for " + sta);
										break;
									}									
								}
							}
							
							if (userNameTokenRequired) {
								boolean utFound = false;
								if (supportingTokenResults != null) {

									for (int i = 0; i < supportingTokenResults.length; i++) 
                                    {
										SupportingTokenResult ut = (SupportingTokenResult) supportingTokenResults[i];
									
										//
										// Now check the user if it has been used
										//
										if (!utFound) 
                                        { // no need to continue searching in order of multiple ut's
											// Once a received token validates, the remaining
											// tokens are not checked.
											utFound = ut.validate(sta);
											if (utFound)
												DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Required security (username) token found.");
										}
									}
								}
								
								if (!utFound) 
                                {
									fault = new AxisFault(
										new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "InvalidSecurity"),
                                        "An error was discovered processing the wsse:Security header.",
                                        actor,
                                        (Element[]) null);
									fault.clearFaultDetails();
									fault.addFaultDetailString("Message has no required username token");
									continue;
								}
							}
							if (signatureActions != null && !signatureActions.isEmpty()) 
                            {   // signing is required
                                
                                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: signature is required by the policy alternative.");
                                
								// No signature results always fails; for 2002 policies fewer
								// results than Signature actions also fails, such as two actions
								// with one result giving expected 2, found 1. Other policies go on
								// to per-part checks even with fewer results than actions.
								int count = signatureResults == null ? 0 : signatureResults.length;
								
								if (count == 0 || (count < signatureActions.size() && policyAlternatives[pa].isPolicy2002())) 
                                {
									DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required signature NOT found.");
									fault = new AxisFault(
										new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
										"An error was discovered processing the wsse:Security header.",
										actor,
                                        (Element[])null);
									fault.clearFaultDetails();
									
									String err = "Message has no required signature";
									
									if (policyAlternatives[pa].isPolicy2002())
                                        err += "; expected " + signatureActions.size() + ", found " + count;	
									
									fault.addFaultDetailString(err);	
									continue;
								}
                                else 
                                {
									boolean sigFound=false;
									// A single status object is shared by all Signature actions of
									// this alternative and collects the detail of the last
									// validation.
									ValidationStatus status=new ValidationStatus();
									for (int i=0;i<signatureActions.size();i++) 
                                    {
										Signature ia = (Signature)signatureActions.get(i);
										
										// For 2002 policies one signature result must satisfy the
										// whole action; otherwise the required parts may be
										// covered across several results.
										if (policyAlternatives[pa].isPolicy2002())
                                            sigFound=validateIntegrityAssertion(ia, signatureResults, msgContext, status);
										else
                                            sigFound=validateSignedParts(ia, signatureResults, msgContext, status);
										
                                        if (!sigFound) 
                                        {
                                                String faultDetail = "Message has no required signature";
                                                
                                                // The status error is added to the fault only when
                                                // exactly one signature was received, because only
                                                // then can it be tied to that signature.
                                                if (count == 1 && status.getError() != null) // can derive info when only 1
                                                        faultDetail += "; possible error: " + status.getError();
                                                
                                                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: " + faultDetail);
                                                
                                                fault = new AxisFault(
                                                        new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                                                        "An error was discovered processing the wsse:Security header.",
                                                        actor,
                                                        (Element[])null);

                                                fault.clearFaultDetails();
                                                fault.addFaultDetailString(faultDetail);
                                                break;
                                            }
									}
									if (!sigFound)
                                        continue;
                                    else
                                        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required signature(s) found.");
								}
							}
							
							if (encryptionActions != null && !encryptionActions.isEmpty()) 
                            {
                                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: encryption is required by the policy alternative.");
                                
								int count = encryptionResults == null ? 0 : encryptionResults.length;
								
								// Same counting rule as for signatures: no encryption results
								// fails, and for 2002 policies fewer results than Encryption
								// actions fails.
								if (count == 0 ||  (count < encryptionActions.size() && policyAlternatives[pa].isPolicy2002()))
                                {
									DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required encryption NOT found.");
									fault = new AxisFault(
										new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "InvalidSecurity"),
                                        "An error was discovered processing the wsse:Security header.",
                                        actor,
                                        (Element[])null);
									fault.clearFaultDetails();
									
									String err = "Message has no required encryption";
									
									if (policyAlternatives[pa].isPolicy2002())
                                        err += "; expected " + encryptionActions.size() + ", found " + count;
									
									fault.addFaultDetailString(err);
									continue;
								}
                                else 
                                {
									boolean encFound=false;
									ValidationStatus status=new ValidationStatus();
									for (int i=0;i < encryptionActions.size(); i++) 
                                    {
										Encryption ca = (Encryption)encryptionActions.get(i);

										// 2002 policies need one encryption result that satisfies
										// the action; other policies let several results cover the
										// required parts between them.
										if (policyAlternatives[pa].isPolicy2002())
                                            encFound = validateConfidentialityAssertion(ca, encryptionResults, msgContext, status);
										else
                                            encFound = validateEncryptedParts(ca, encryptionResults, msgContext, status);
										
                                        if (!encFound) 
                                        {
                                                String faultDetail = "Message has no required encryption";
                                                
                                                // As with signatures, the error is reported only
                                                // when there was exactly one encryption result.
                                                if (count == 1 && status.getError() != null)  // can derive info when only 1
                                                        faultDetail += "; possible error: " + status.getError();
                                                
                                                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: " + faultDetail);
                                                
                                                fault = new AxisFault(
                                                        new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                                                        "An error was discovered processing the wsse:Security header.",
                                                        actor,
                                                        (Element[])null);
                                                   
                                                fault.clearFaultDetails();
                                                fault.addFaultDetailString(faultDetail);
                                                break;
                                            }
									}
                                    if (!encFound)
                                        continue;
                                    else
                                    {
                                        DebugObjects.getHandlerDebug().debug("WSSInboundHandler: required encryption(s) found.");
                                    }
								}
							}	
							
							boolean tbReqsSatisfied = false;
							
							for (int i = 0; i < transportBindingActions.size(); i++) 
							{
								TransportBindingAction tba = (TransportBindingAction)transportBindingActions.get(i);
								
								tbReqsSatisfied = false;
								// A new result object is built from the message context for each
								// transport binding action, so each action is checked on its own
								// against the current transport.
								TransportBindingResult result = new TransportBindingResult(msgContext);
								
								tbReqsSatisfied |= result.validate(tba);
								
								if (!tbReqsSatisfied) 
								{
									DebugObjects.getHandlerDebug().debug("WSSInboundHandler: " + result.getStatus());
									
									// The fault code's local part is the validation status text,
									// which is also the fault detail.
									fault = new AxisFault(
										new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd",result.getStatus()),
										"An error was discovered processing the wsse:Security header.",
										actor,
										(Element[])null);
									fault.clearFaultDetails();
									fault.addFaultDetailString(result.getStatus());
									break;
								}
							}
							
							// Checks stop at the first failing action; an empty list leaves the
							// flag false but still passes.
							if (!tbReqsSatisfied && !transportBindingActions.isEmpty())
								continue;
							
							// All requirements of this alternative are met, so earlier faults are
							// dropped and no further alternatives are tried.
							fault = null;
							break; // done successfully, no need to continue
						}
                        else 
                        {
							// Reached when the alternative requires a timestamp and none was
							// received.
							fault = new AxisFault(
							        new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
							        "An error was discovered processing the wsse:Security header.",
							        actor,
							        (Element[])null);
							fault.clearFaultDetails();
							fault.addFaultDetailString("Message has no required timestamp");
						}
					}
				}
				
                if (fault != null )
					throw fault;
			}
			
            //
			// blend info from this SecurityHeader together with existing info in
			// msgContext.
			//
			Vector results = null;
			// The results list is created on first use and kept in the context, so several passes
			// over the same context add to one list.
			if ((results = (Vector)msgContext.getProperty("RECV_RESULTS")) == null) 
            {
				results = new Vector();
				msgContext.setProperty("RECV_RESULTS", results);
			}
			ProcessingResult rResult = new ProcessingResult(actor, wsResult);
            // New results go to index zero, so the newest processing result comes first. wsResult
            // is null when the message had no Security header, and actor is the resolved role.
            results.add(0, rResult);			
            
			DebugObjects.getHandlerDebug().debug("WSSInboundHandler: exit invoke()");
		}
		catch (AxisFault af) 
		{    		     				
		    // Faults created above are logged and rethrown unchanged.
		    DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Axis fault, fault code = " + af.getFaultCode() + ", fault string = " + af.getFaultString());		 
		    
		    throw af;   
		}
		catch (Exception ex) 
		{   
		    if ( DebugObjects.getHandlerDebug().getDebug() ) 
                ex.printStackTrace();

		    // Any other exception, runtime ones included, becomes an InvalidSecurity fault with no
		    // actor and a detail starting with Server Error.
		    AxisFault fault = new AxisFault(
                new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                "An error was discovered processing the wsse:Security header.",
                null,
                (Element[])null);
			
			fault.clearFaultDetails();
			fault.addFaultDetailString("Server Error: " + ex.getMessage());
			fault.setStackTrace(ex.getStackTrace());   
			
			throw fault;
		}
        finally
        {
		    // Runs on success and on every fault, dropping the references to the context and the
		    // crypto objects.
		    reqData.clear();
		    reqData = null;	            
        }
	}
	
	/**
	 * Client replies are checked against the broker JKS trust store with certificate-to-user
	 * mapping off. Service requests use the service's own trust store and mapping flag, and fall
	 * back to the broker store when the service has none.
	 */
	private void loadSignatureCrypto(RequestContext reqData) throws AxisFault 
    {
	    TrustStore ts = null;
        boolean cert2uid = true;
	    
	    if (reqData.msgContext.isClient()) 
        {
	        cert2uid = false;
            ts = BrokerTrustStore.getInstance("JKS");        
	    }
	    else 
        {
		    ts = ((WSHttpInRequest)reqData.msgContext.getProperty("com.bradetec.net.http.HttpInRequest")).getTrustStore();
		    cert2uid = ((WSHttpInRequest)reqData.msgContext.getProperty("com.bradetec.net.http.HttpInRequest")).isCertificateToUidEnabled();
		    if (ts == null)
		        ts = BrokerTrustStore.getInstance("JKS");
		}
	
		//
		// At this point we must have either the trust store or broker trust store
		//
		try 
		{
			// If no trust store is found at all, sigCrypto stays null and any signed message
			// carrying a certificate then fails in verifyTrust.
			if (ts != null) 
            {
				DebugObjects.getHandlerDebug().debug("WSSInboundHandler: loading per-service trust store for trust verification");
				
				KeyStore trustStore = ts.getTrustStore();
				reqData.sigCrypto = new SignatureCrypto(trustStore, cert2uid);
			}
		}
		catch (Exception ex) 
		{
            if ( DebugObjects.getHandlerDebug().getDebug() ) 
                ex.printStackTrace();
            
			AxisFault fault = new AxisFault(
                    new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                    "An error was discovered processing the wsse:Security header.",
                    null,
                    (Element[])null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the trust store for signature verification : " + ex.getMessage());
            
			throw fault;
		}
	}

	private void loadDecryptionCrypto(RequestContext reqData) throws AxisFault 
	{
		try 
        {
	        // Decryption always uses the broker JKS key store, for service requests and client
	        // replies alike.
	        KeyStore keyStore = BrokerKeyStore.getInstance("JKS").getKeyStore();
	        
			if (keyStore != null) 
                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: loading the broker key store for decryption.");
			
			// The crypto is built even when the store is null; only the debug message depends on
			// it.
			reqData.decCrypto = new DecryptionCrypto(keyStore);
		}
		catch (Exception ex) 
		{
            AxisFault fault = new AxisFault(
                    new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                    "An error was discovered processing the wsse:Security header.",
                    null,
                    (Element[])null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the key store for message decryption : " + ex.getMessage());
            
            throw fault;
		}	
	}
	
	/**
	 * Builds a new crypto over the broker certificate store on each call; it is passed straight to
	 * the engine and not kept in the request context.
	 */
	private CertCrypto loadCertCrypto() throws AxisFault 
	{
		try 
		{
	        KeyStore keyStore = BrokerCertificateStore.getInstance().getKeyStore();
	        
			if (keyStore != null) 
                DebugObjects.getHandlerDebug().debug("WSSInboundHandler: loading the broker cert store.");
			
		    return new CertCrypto(keyStore);
		}
		catch (Exception ex) 
		{
            AxisFault fault = new AxisFault(
                    new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","InvalidSecurity"),
                    "An error was discovered processing the wsse:Security header.",
                    null,
                    (Element[])null);
            fault.clearFaultDetails();
            fault.addFaultDetailString("Error loading the cert store for signature processing : " + ex.getMessage());
            
            throw fault;
		}
        
    }		
	
	private boolean authenticate(SupportingTokenResult ut) 
    {
		String user = ut.getUsername(); 
		String password = ut.getPassword();
		String nonce = ut.getNonce();
		String createdTime = ut.getCreatedTime();
		boolean isHashed = ut.isPasswordDigest();
		
		DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Authenticating user " + user + ", hashed password = " + isHashed);
		
		Principal authenticatedUser = null;
		// Digest passwords are checked with the nonce and created time from the token, and
		// plain-text passwords are checked with user and password alone.
		if (isHashed) 
        {	
			authenticatedUser = secEngine.getPasswordTrustManager().authenticate(user, password, nonce, createdTime);
		} 
        else 
        {
			authenticatedUser = secEngine.getPasswordTrustManager().authenticate(user, password); 
		}
		
		if (authenticatedUser == null) 
        {
			DebugObjects.getHandlerDebug().debug("WSSInboundHandler: User \"" + user + "\" authentication FAILED.");
			
			return false;
		}	
		
		DebugObjects.getHandlerDebug().debug("WSSInboundHandler: User \"" + user + "\" authentication SUCCEEDED.");
		
		// The token now carries the principal name returned by the password trust manager, which
		// may differ from the name the client sent, and no longer holds the password.
		ut.setUsername( authenticatedUser.getName() );
		ut.setPassword(null);
		
		return true;
	}	
	
	private boolean verifyTrust(X509Certificate cert, SignatureCrypto sigCrypto) throws AxisFault 
    {
		DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Verifying siigning certificate " + cert.getSubjectDN().getName());
		
		// A missing crypto or keystore is a hard authentication failure rather than a false
		// result.
		if (sigCrypto == null || sigCrypto.getKeyStore() == null)
        {
			AxisFault fault = new AxisFault(
	    		new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","FailedAuthentication"),
	    		"The security token could not be authenticated or authorized",
	    		null,
	    		(Element[])null);
	
	    	fault.clearFaultDetails();
	    	fault.addFaultDetailString("Signing certificate not trusted (trust store not available), subject DN = " + cert.getSubjectDN().getName());
	    	
	    	throw fault;
		}

		// The trust verdict is kept aside; the user mapping below runs whether or not the
		// certificate is trusted.
		boolean ok = secEngine.getX509TrustManager().isTrusted(cert, sigCrypto.getKeyStore());

		DebugObjects.getHandlerDebug().debug("WSSInboundHandler: signing certificate " + (ok? "is trusted." : "is NOT trusted."));
		
		Principal internalUser = null;
		
		// When mapping is on and no internal user matches, the fault is thrown even for a trusted
		// certificate, and also for an untrusted one before the false result could be returned.
		if (sigCrypto.m_cert2uid) 
        {
            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Mapping certificate to internal user...");
			internalUser = secEngine.getDomainTrustManager().isTrusted( cert ); 
			
            DebugObjects.getHandlerDebug().debug("WSSInboundHandler: Mapped internal user " + internalUser);
			if (internalUser == null) 
            {
				AxisFault fault = new AxisFault(
			    		new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","FailedAuthentication"),
			    		"The security token could not be authenticated or authorized",
			    		null,
			    		(Element[])null);	
			
				fault.clearFaultDetails();
			    fault.addFaultDetailString("Signer not a valid user, subject DN = " + cert.getSubjectDN().getName());
			    
				throw fault;
			}
		}
		return ok;
	}
	
	/**
	 * Extract the request actions that have been processed of a special type.
	 */
	private Object[] fetchActionResult(Vector results, int action) 
    {
		// Returns null, never an empty array, for missing input, no matches or an unknown code,
		// and callers rely on that null check.
		if ( results == null || results.size() == 0) 
			return null;
			
		Vector temp = new Vector();
		for (int i = 0; i < results.size(); i++) 
		{
			Object r = results.get(i);
			// Each code picks one result class: 2 SignatureResult, 32 TimestampResult, 1
			// SupportingTokenResult and 4 EncryptionResult, with the original order kept.
			if (action == 2 &&  
			        results.get(i) instanceof SignatureResult)  
								temp.add(r);
			else if (action == 32 && 
			        results.get(i) instanceof TimestampResult) 
                                temp.add(r);
			else if (action == 1 && 
			        results.get(i) instanceof SupportingTokenResult) 
                                temp.add(r);
			else if (action == 4  && 
			        results.get(i) instanceof EncryptionResult) 
								temp.add(r);
		}
		
		if (temp.size() == 0)
			return null;
		
		Object[] resultSet = new Object[temp.size()];
		temp.copyInto(resultSet);
		
		return resultSet;
	}
	
	/**
	 * Check if an policy integrity assertion is satisfied.
	 */
	private boolean validateIntegrityAssertion(Signature sig, Object[] signatureResults, MessageContext mc, ValidationStatus status) 
    {
	    boolean sigFound=false;
	    SignatureResult result=null;
	    
		// The first result that satisfies the whole assertion wins; the caller has already ruled
		// out a null or empty array.
		for (int j=0; j<signatureResults.length; j++) 
        {
			result = (SignatureResult)signatureResults[j];
			
			sigFound = result.validate(sig, mc, status);
			
			if (sigFound)
				break;
		}
		
		return sigFound;
	}
	
	/**
	 * Check if an policy confidentiality assertion is satisfied.
	*/
	private boolean validateConfidentialityAssertion(Encryption enc, Object[] encryptionResults, MessageContext mc , ValidationStatus status) 
    {
		boolean encFound=false;
		EncryptionResult result=null;
		
		// Like the integrity check: the first encryption result that satisfies the assertion on
		// its own ends the search.
		for (int k=0; k<encryptionResults.length; k++) 
        {
			result = (EncryptionResult)encryptionResults[k];
			
			encFound = result.validate(enc, mc, status);
			
			if (encFound)
				break;
		}
		
		return encFound;
	}
	
	/**
	 
	 Check if the desired parts are signed.
	 The SignatureResult objects are checked in turn; parts already found
	 signed are removed from the required parts.
	*/


	private boolean validateSignedParts(Signature sig, Object[] signatureResults, MessageContext mc, ValidationStatus status) 
    {
		boolean sigFound=false;
		SignatureResult result=null;
		
		for (int j=0; j<signatureResults.length; j++) 
        {
			result = (SignatureResult)signatureResults[j];
			
			// A result that satisfies what is still required ends the search at once.
			sigFound = result.validate(sig, mc, status);
			
			if (sigFound) 
            {
				break;
			} 
            
            // When a result falls short, the parts that status reports as signed are taken off the
            // required set returned by sig.getParts(), so the next result only has to cover the
            // rest. For example, with Body and one header required, a first result signing only
            // Body leaves the header for the second.
            Vector signedParts = status.getMessageParts();
			
            if ( signedParts != null && !signedParts.isEmpty()  ) 
            {		
                Iterator iter = signedParts.iterator();
				
                while (iter.hasNext()) 
                {
					// Each reported part becomes a MessagePart with the same namespace and local
					// name so that it matches the required entry being removed.
					QName part = (QName)iter.next();
					
					// remove all found parts
					sig.getParts().removePart(new MessagePart(part.getNamespaceURI(), part.getLocalPart()));
				}
			}
		}
		
		return sigFound;
	}



	
	/*
	 Check if the desired parts are encrypted.
	 The EncryptionResult objects are checked in turn; parts already found
	 encrypted are removed from the required parts.
	*/
	private boolean validateEncryptedParts(Encryption enc, Object[] signatureResults, MessageContext mc, ValidationStatus status) 
    {
		boolean encFound=false;
		EncryptionResult result=null;
		
		// The array holds the EncryptionResult objects passed by the caller; results are tried in
		// order until one satisfies what is still required.
		for (int j=0; j<signatureResults.length; j++) 
        {
			result = (EncryptionResult)signatureResults[j];
			
			encFound = result.validate(enc, mc, status);
			
			if (encFound) 
            {
				break;
			} 
            
            // Parts that status reports as encrypted are removed from the required set returned by
            // enc.getParts(), so later results need only cover what remains.
            Vector encryptedParts = status.getMessageParts();
			
            if ( encryptedParts != null && !encryptedParts.isEmpty()  ) 
            {
                Iterator iter = encryptedParts.iterator();
				
                while (iter.hasNext()) 
                {
					QName part = (QName)iter.next();
					
					// remove all found parts
					enc.getParts().removePart(new MessagePart(part.getNamespaceURI(), part.getLocalPart()));
				}
			}
		}
		
		return encFound;
	}

}
