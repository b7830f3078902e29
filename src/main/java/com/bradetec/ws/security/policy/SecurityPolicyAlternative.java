/*
 * Collects the security actions one policy alternative needs, either appended directly from
 * Security Policy 2002 parsing or built from a Policy Engine data tree through buildActions. The
 * nested ActionBuilder walks the root's top-level assertions in order and dispatches each by type
 * to a process method. That method validates the assertion and configures one of five action
 * objects: encryption, signature, supporting token, timestamp and transport binding. Any
 * unsupported assertion aborts the build with an exception before anything is appended. Otherwise
 * addRequiredActions appends only the actions marked required, in processing order, to this
 * alternative's list, and the builder's fields are then cleared. Some checks depend on assertion
 * order, so a supporting token is refused together with a symmetric or asymmetric binding
 * whichever of the two comes first.
 */
package com.bradetec.ws.security.policy;

import com.bradetec.net.http.HttpHelper;
import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.security.action.Action;
import com.bradetec.ws.security.action.Encryption;
import com.bradetec.ws.security.action.MessagePart;
import com.bradetec.ws.security.action.Signature;
import com.bradetec.ws.security.action.SupportingToken;
import com.bradetec.ws.security.action.Timestamp;
import com.bradetec.ws.security.action.TransportBindingAction;
import com.bradetec.ws.security.policy.model.HttpsToken;
import com.bradetec.ws.security.policy.model.KeyStoreEntry;
import com.bradetec.ws.security.policy.model.RequiredElements;
import com.bradetec.ws.security.policy.model.TransportBinding;
import com.bradetec.ws.security.policy.model.TransportToken;
import com.bradetec.ws.security.policy.model.Trust10Token;
import com.bradetec.ws.security.policy.model.X509IssuerSerial;
import com.bradetec.ws.security.policy.model.X509Token;
import com.bradetec.wsp.PolicyException;
import com.bradetec.wsp.SecurityPolicyException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.ws.security.policy.model.AlgorithmSuite;
import org.apache.ws.security.policy.model.AsymmetricBinding;
import org.apache.ws.security.policy.model.Binding;
import org.apache.ws.security.policy.model.Header;
import org.apache.ws.security.policy.model.Layout;
import org.apache.ws.security.policy.model.PolicyEngineData;
import org.apache.ws.security.policy.model.RootPolicyEngineData;
import org.apache.ws.security.policy.model.SignedEncryptedElements;
import org.apache.ws.security.policy.model.SignedEncryptedParts;
import org.apache.ws.security.policy.model.SymmetricAsymmetricBindingBase;
import org.apache.ws.security.policy.model.SymmetricBinding;
import org.apache.ws.security.policy.model.Token;
import org.apache.ws.security.policy.model.UsernameToken;
import org.apache.ws.security.policy.model.Wss10;
import org.apache.ws.security.policy.model.Wss11;

/**
 * Representation of a security policy alternative.
 * Internal <code>m_secPolicy2002</code> flag is used to
 * determine whether the alternative is built from actions
 * extracted from Security Policy 2002, or from the Policy Engine data model.
 * If <code>true</code> the Policy Engine data has not been provided 
 * to this object and the {@link #addActions(ArrayList)} method should be used
 * to add the actions required to satisfy this policy alternative.
 * <p>
 * If <code>false</code>, the {@link #buildActions(RootPolicyEngineData)} 
 * method has been used to provide the parsed policy alternative.
 */
public class SecurityPolicyAlternative
{
    
    /** 
     * Whether this alternative holds actions parsed from Security Policy 2002
     * rather than actions built from Policy Engine data.
     */
    private boolean m_secPolicy2002 = true;
    
    
    /** Security header layout. */
    private String m_layout = "Lax";

    /**
     * Stays true until buildActions runs, and becomes false from then on even if that build
     * throws.
     */
    public boolean isPolicy2002()
    {
        return m_secPolicy2002;
    }
   
    /** 
     * Internal collection of core actions required by this alternative. 
     */
    private ArrayList m_actions = new ArrayList();
    private ArrayList m_bootstrapActions = new ArrayList();


    /**
     * Stores the Action carried by the assertion rather than the assertion itself, so every
     * element of the list remains an Action for getActions.
     */
    public void addAction(Assertion action)
    {
        m_actions.add(action.getAction());
    }

    public void addAction(Action action)
    {
        m_actions.add(action);
    }

    /**
     * Copies the list into a typed array; List.toArray throws ArrayStoreException if any element
     * added through the untyped addActions(ArrayList) is not an Action.
     */
    public Action[] getActions()
    {
        Action[] actions = new Action[m_actions.size()];
        actions = (Action[]) m_actions.toArray(actions);
        return actions;
    }

    /**
     * Elements are not type-checked here; a non-Action element only fails later, in getActions.
     */
    public void addActions(ArrayList actions)
    {
        m_actions.addAll(actions);
    }

    /**
     * Appends in array order; a null array throws NullPointerException before anything is added.
     */
    public void addActions(Action[] actions)
    {
        for(int i = 0; i < actions.length; i++) {
            m_actions.add(actions[i]);
        }
    }

    /**
     * The flag is cleared first, so the alternative counts as Policy Engine based even when the
     * build fails. Actions reach m_actions only after every assertion has been processed, so a
     * failed build appends nothing.
     */
    public void buildActions(RootPolicyEngineData rootPed) throws PolicyException
    {
        m_secPolicy2002 = false;
        try {
            // A fresh builder per call, because the builder keeps per-alternative state such as
            // the binding already seen and the ordering flags.
            ActionBuilder actionBuilder = new ActionBuilder();
            actionBuilder.build(rootPed, m_actions);
        } catch(PolicyException e) { 
            // Logs the message and rethrows the same exception unchanged; runtime exceptions such
            // as UnsupportedOperationException bypass this catch.
            DebugObjects.getPolicyDebug().debug("Exception encountered processing the Policy: " + e.getMessage());
            throw e;
        }
    }
    
    
    /**
     * Turns one alternative's assertions into configured action objects, and holds that state only
     * for the length of a single build call.
     */
    private static class ActionBuilder 
    {
        
        /**
         * Created fresh by init, configured by the process methods, and appended by
         * addRequiredActions only when marked required.
         */
        private Encryption m_encryption;
        private Signature m_signature;    
        private SupportingToken m_supportingToken;
        private Timestamp m_timestamp;
        private TransportBindingAction m_transport;
    
    
        /**
         * First binding processed. It is used to refuse a second binding and to refuse a
         * supporting token alongside a non-transport binding.
         */
        private Binding m_binding = null;
        /**
         * Set by a ProtectionOrder of EncryptBeforeSigning; it moves encryption ahead of the
         * signature in addRequiredActions.
         */
        private boolean m_encryptBeforeSigning = false;
        /**
         * Set by signature protection; it makes addRequiredActions encrypt the Signature element.
         */
        private boolean m_encryptSignature = false; 
    
        
        ActionBuilder()
        {
            // Every builder starts with new action objects, so nothing configured in one build
            // leaks into another.
            init();
        }
        
        /**
         * Resets the flags and binding, then creates each action with the same constructor
         * argument.
         */
        private void init()
        {
            clear();
            m_encryption = new Encryption(2005);
            m_signature = new Signature(2005);
            m_supportingToken = new SupportingToken(2005);
            m_timestamp = new Timestamp(2005);
            m_transport = new TransportBindingAction(2005);
        }
        
        /**
         * After this runs the action fields are null, so build can only be called again on the
         * same builder once init has run.
         */
        private void clear()
        {
            m_encryption = null;
            m_signature = null;    
            m_supportingToken = null;
            m_timestamp = null;
            m_transport = null;
            m_binding = null;
            m_encryptBeforeSigning = false;
            m_encryptSignature = false; 
        }
        
        /** 
         * Builds the actions from the top level assertions of the root PED
         * and appends the required ones to the given list.
         */
        void build(RootPolicyEngineData rootPed, ArrayList actionList) throws PolicyException
        {
            // Assertions are handled in list order, which decides whether a binding or a
            // supporting token is seen first.
            List peds = rootPed.getTopLevelPEDs();
            Iterator itor = peds.iterator();
            while(itor.hasNext()) {
                PolicyEngineData ped = (PolicyEngineData)itor.next();
                DebugObjects.getPolicyDebug().debug("SecurityPolicyAlternative about to process " + ped);
                // The specific binding types are tested before anything else, so each goes to its
                // own overload, which chains to the shared binding checks.
                if(ped instanceof AsymmetricBinding) {
                    processBinding((AsymmetricBinding)ped);
                } else if(ped instanceof SymmetricBinding) {
                    processBinding((SymmetricBinding)ped);
                } else if(ped instanceof TransportBinding) {
                    processBinding((TransportBinding)ped);
                } else if(ped instanceof SignedEncryptedParts) {
                    processSignedEncryptedParts((SignedEncryptedParts)ped);
                } else if(ped instanceof SignedEncryptedElements) {
                    processSignedEncryptedElements((SignedEncryptedElements)ped);
                } else if(ped instanceof RequiredElements) {
                    processRequiredElements((RequiredElements)ped);
                } else if(ped instanceof org.apache.ws.security.policy.model.SupportingToken) {
                    processSupportingToken((org.apache.ws.security.policy.model.SupportingToken)ped);
                }  else if(ped instanceof Wss11) {
                    processWss11((Wss11)ped);
                } else if(ped instanceof Wss10) {
                    processWss10((Wss10)ped);
                } else if(ped instanceof Trust10Token) {
                    processTrust10((Trust10Token)ped);
                } else {
                    // Any other assertion type aborts the whole alternative, and no actions are
                    // appended.
                    throw new SecurityPolicyException(ped + " not supported as top level Assertion.");
                }
            }
            // Load all required actions
            addRequiredActions(actionList);
            
            // Drops the builder's references once the chosen actions are in the caller's list.
            clear();
        }
        
        /**
         * Handles both a top-level supporting token and one nested in a TransportBinding. Only a
         * signed supporting token that carries exactly one UsernameToken and none of the optional
         * algorithm suite or signed and encrypted part or element settings is accepted.
         */
        private void processSupportingToken(org.apache.ws.security.policy.model.SupportingToken supportingToken)
            throws SecurityPolicyException
        {
            // This catches a symmetric or asymmetric binding that came earlier; the reverse order
            // is caught in the shared SymmetricAsymmetricBindingBase overload.
            if(m_binding != null && !(m_binding instanceof TransportBinding)) {
                throw new SecurityPolicyException("Binding assertion is incompatible with supporting token assertion.");
            }
            int type = supportingToken.getType();
            // 3: signed supporting token
            if(type == 3) {
                // SupportingToken supports more elements, but if they are specified 
                // throw unsupported exception.
                if((supportingToken.getAlgorithmSuite() == null)
                    && (supportingToken.getEncryptedElements() == null)
                    && (supportingToken.getEncryptedParts() == null)
                    && (supportingToken.getSignedElements() == null)
                    && (supportingToken.getSignedParts() == null)) 
                {
                     // Exactly one token is required; a null or empty list and a list of two or
                     // more are both rejected.
                     List tokenList = supportingToken.getToken();
                     if(tokenList == null || tokenList.size() == 0) {
                         throw new SecurityPolicyException("No token specified in SupportingToken assertion.");
                     }
                     if(tokenList.size() > 1) {
                         throw new SecurityPolicyException("Multiple tokens specified but not supported in SupportingToken assertion.");
                     }
                     // Specific token
                     Token token = (Token)tokenList.get(0);
                     // Marking the action required makes addRequiredActions append it right after
                     // any timestamp.
                     if(token instanceof UsernameToken) {
                         m_supportingToken.setUsernameToken((UsernameToken)token);
                         m_supportingToken.setTokenType(WSSPConstants.QN_TOKENTYPE_USERNAME);
                         m_supportingToken.setRequired();
                     } else {
                         throw new SecurityPolicyException("Invalid token type " + token.getClass().getName());
                     }

                } else {
                    throw new SecurityPolicyException("Policy contains SignedSupportingToken assertion "
                        + "that is not yet supported. The only assertion currently supported is " 
                        + "UsernameToken.");
                }
            } else if(HttpHelper.ENABLE_SECURE_CONVERSATION){
                // 2: endorsing supporting token
                if(type == 2) {
                    // This is a runtime exception, not a SecurityPolicyException, so it is not
                    // logged by buildActions.
                    throw new UnsupportedOperationException("EndorsingSupportingToken not yet supported.");
                }
                // Every other supporting token type is rejected, with a message naming both types
                // that secure conversation mode knows about.
                throw new SecurityPolicyException("Unsupported SupportingToken type. Only " 
                    + "SignedSupportingToken and EndorsingSupportingToken are supported.");
            } else {
                // Without secure conversation, every type other than a signed supporting token is
                // rejected.
                throw new SecurityPolicyException("Unsupported SupportingToken type. Only " 
                    + "SignedSupportingToken is supported.");
            }
        }
        
        /**
         * Shared checks for every binding: at most one binding per alternative, a SHA-1 digest
         * only, and a Lax layout only. Algorithm settings go to the signature, encryption and
         * transport actions.
         */
        private void processBinding(Binding binding) throws SecurityPolicyException
        {
            if(m_binding != null) {
                // only one kind of binding allowed within a policy alternative
                throw new SecurityPolicyException(binding.getClass().getName() 
                    + " encountered in a policy alternative that already includes a "
                    + m_binding.getClass().getName() + "."); 
            }
            // Any digest value other than the SHA-1 URI is rejected before any action is
            // configured.
            AlgorithmSuite algoSuite = binding.getAlgorithmSuite();
            
            // Only SHA1 is supported
            if(algoSuite.getDigest() != "http://www.w3.org/2000/09/xmldsig#sha1") {
                throw new SecurityPolicyException("Unsupported AlgorithmSuite: "
                    + algoSuite.getDigest());
            }
            
            // The signature algorithm follows the binding kind, symmetric or asymmetric; a
            // transport binding passes the whole suite to the transport action instead.
            if (binding instanceof SymmetricBinding) {
                m_signature.setAlgSignature(algoSuite.getSymmetricSignature());
            } else if (binding instanceof AsymmetricBinding) {
                m_signature.setAlgSignature(algoSuite.getAsymmetricSignature());
            } else if (binding instanceof TransportBinding) {
            	m_transport.setAlgorithmSuite(algoSuite);
            }

            // Set for every binding kind, but these actions are appended only if something else
            // marks them required.
            m_signature.setAlgCanonicalization(algoSuite.getInclusiveC14n());
            m_signature.setAlgDigest(algoSuite.getDigest());
            
            // Encryption actions
            m_encryption.setAlgEncryption(algoSuite.getEncryption());
            m_encryption.setKeyEncryptionAlgorithm(algoSuite.getAsymmetricKeyWrap());
            
            // An included timestamp makes the timestamp action required. Under an asymmetric
            // binding the wsu Timestamp element is also added as a signed part, which makes the
            // signature required too.
            if(binding.isIncludeTimestamp()) {
                m_timestamp.setRequired();
                m_timestamp.requireTimestamp();
                if(binding instanceof AsymmetricBinding) {
                    m_signature.setRequired();
                    m_signature.addPart(new MessagePart("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Timestamp"));
                }
            }
            // Only the Lax layout is accepted; any other value aborts the build.
            Layout layout = binding.getLayout();
            if(!"Lax".equals(layout.getValue())) {
                throw new SecurityPolicyException("Unsupported Layout specified "
                    + layout.getValue() + ".");
            }
            // Recorded only after every check above has passed.
            m_binding = binding;
        }
        
        /**
         * Adds the checks and flags common to symmetric and asymmetric bindings on top of the
         * shared binding processing.
         */
        private void processBinding(SymmetricAsymmetricBindingBase binding)
            throws SecurityPolicyException
        {
            processBinding((Binding)binding);
            // A supporting token processed earlier is incompatible with this binding kind.
            if(m_supportingToken.isRequired()) {
                throw new SecurityPolicyException(
                    "Binding assertion is incompatible with supporting token assertion");
            }
            // Set flag determining whether parts are to be encrypted before being signed.
            if(binding.getProtectionOrder().equals("EncryptBeforeSigning")) {
                // Any other protection order leaves the flag false, so the signature action is
                // placed before encryption.
                m_encryptBeforeSigning = true;
            }
            if(binding.isSignatureProtection()) {
                // Acted on in addRequiredActions, which adds the XML Signature element as an
                // encrypted part.
                m_encryptSignature = true;
            }
            if(binding.isTokenProtection()) {
                // Token protection signs the signing token as well, by adding it as a signature
                // part.
                m_signature.addPart(new MessagePart(WSSPConstants.QN_SIGNING_TOKEN));
            }
            // Entire message or only specific parts?
            if(binding.isEntireHeaderAndBodySignatures()) {
                // Only ever set to true here; a false value leaves the signature's default as it
                // is.
                m_signature.setEntireHeaderAndBodySignatures(true);
            }
        }
    
        /**
         * Validates the initiator token and then the recipient token. Both calls write into the
         * same signature and encryption fields, so where both tokens carry a KeyStoreEntry or an
         * X509IssuerSerial, the recipient's values are the ones that remain.
         */
        private void processBinding(AsymmetricBinding as) throws SecurityPolicyException
        {
            processBinding((SymmetricAsymmetricBindingBase)as);
            
            Token token = as.getInitiatorToken().getInitiatorToken(); 
            processToken(token, true);
            m_signature.setInitiatorToken(as.getInitiatorToken());
            m_encryption.setInitiatorToken(as.getInitiatorToken());
            
            token = as.getRecipientToken().getRecipientToken();
            processToken(token, false);            
            m_signature.setRecipientToken(as.getRecipientToken());
            m_encryption.setRecipientToken(as.getRecipientToken());
        }
        
        /**
         * A symmetric binding is accepted only with secure conversation enabled and a
         * ProtectionToken present, which is then passed to both the signature and encryption
         * actions.
         */
        private void processBinding(SymmetricBinding sb) throws SecurityPolicyException
        {
            processBinding((SymmetricAsymmetricBindingBase)sb);
            if(HttpHelper.ENABLE_SECURE_CONVERSATION) {
                // Only the ProtectionToken form of the SymmetricBinding is supported.
                if(sb.getProtectionToken() != null) {
                    m_signature.setProtectionToken(sb.getProtectionToken());
                    m_encryption.setProtectionToken(sb.getProtectionToken());
                } else {
                    throw new SecurityPolicyException(
                        "Only ProtectionToken use is supported for SymmetricBinding assertions");
                }
            } else {
                // With secure conversation disabled, every symmetric binding is rejected.
                throw new SecurityPolicyException("SymmetricBinding not supported"
                    + ((HttpHelper.ENABLE_SECURE_CONVERSATION) ? "outside of a SecureConversation" : "") + ".");
            }
        }
        
        /**
         * By the time the nested supporting token is processed, the shared overload has already
         * recorded this binding. The supporting token check therefore sees a TransportBinding and
         * lets it through.
         */
        private void processBinding(TransportBinding tb) throws SecurityPolicyException
        {
            processBinding((Binding)tb);
            
            // A transport binding always makes the transport action required, whatever tokens
            // follow.
            m_transport.setRequired();
            m_transport.setTokenType(WSSPConstants.QN_TRANSPORT_BINDING);
            
            if(tb.getSupportingToken() != null) {
              processSupportingToken(tb.getSupportingToken());
            }
            Token transportToken = tb.getTransportToken();
            // The transport token is kept only if it is a TransportToken, and its inner token only
            // if it is an HttpsToken; other kinds are ignored silently rather than rejected.
            if(transportToken != null && transportToken instanceof TransportToken) {
            	    m_transport.setTransportToken((TransportToken)transportToken);
            		Token httpsToken = ((TransportToken) transportToken).getTransportToken();
            		if ( httpsToken != null  && httpsToken instanceof HttpsToken) {
            			m_transport.setHttpsToken((HttpsToken)httpsToken);
            		}
            }
            
        }
        
        /**
         * Accepts only X509 tokens. A token fails if it uses the Once inclusion mode, a version
         * other than WssX509V3Token10, or an embedded or thumbprint reference. It also fails if it
         * asks for both the key identifier and issuer serial reference models, or carries both
         * per-message override assertions.
         */
        private void processToken(Token token, boolean initiator) throws SecurityPolicyException
        {
            if(token instanceof X509Token) {
                X509Token x509Token = (X509Token) token;

                // Process general Token assertion properties
                if("http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Once".equals(x509Token.getInclusion())) {
                    throw new SecurityPolicyException("Unsupported " 
                        + " " + ((initiator) ? "Initiator" : "Recipient") + "Token IncludeToken value"
                        + "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy/IncludeToken/Once" +".");
                }

                // Only the WssX509V3Token10 version is supported
                if(x509Token.getTokenVersionAndType() != null 
                    && !x509Token.getTokenVersionAndType().equals("WssX509V3Token10"))
                {
                    throw new SecurityPolicyException("Unsupported " + ((initiator) ? "Initiator" : "Recipient") + "Token X509Token version: "
                        + x509Token.getTokenVersionAndType() + ". Only " 
                        + "WssX509V3Token10" + " is supported."); 
                }
                if(x509Token.isRequireEmbeddedTokenReference() 
                    || x509Token.isRequireThumbprintReference())
                {
                    throw new SecurityPolicyException("Unsupported token reference model required by "
                        + ((initiator) ? "Initiator" : "Recipient") + "Token. Only "
                        + "RequireKeyIdentierReference" + " and "
                        + "RequireIssuerSerialReference" + " are supported.");
                }
                // Multiple token reference models are ambiguous
                if(x509Token.isRequireKeyIdentifierReference()
                    && x509Token.isRequireIssuerSerialReference()) 
                {
                    throw new SecurityPolicyException(
                        "Invalid specification of multiple token reference models in "
                        + ((initiator) ? "Initiator" : "Recipient") + "Token.");
                }
                
                // Process per-message assertions specific to the Token type
                KeyStoreEntry keyStoreEntry = x509Token.getKeyStoreEntry();
                X509IssuerSerial issuerSerial = x509Token.getX509IssuerSerial();
                
                // A single token can only use one of these assertions to be specified
                // on a per-message basis.
                if(keyStoreEntry != null && issuerSerial != null) {
                    throw new SecurityPolicyException(
                        "Invalid use of multiple per-mesage override assertions in "
                        + ((initiator) ? "Initiator" : "Recipient") + "Token.");
                }
                // A KeyStoreEntry only configures signing, while an X509IssuerSerial only
                // configures the encryption token reference.
                if(keyStoreEntry != null) {
                    m_signature.setX509TokenAlias(keyStoreEntry.getAlias());
                    m_signature.setX509TokenPrivateKeyPassword(keyStoreEntry.getPrivateKeyPassword());
                }
                if(issuerSerial != null) {
                    m_encryption.setX509TokenRefIssuer(issuerSerial.getX509IssuerName());
                    m_encryption.setX509TokenRefSerialNumber(issuerSerial.getX509SerialNumber());
                }
            } else {
                throw new SecurityPolicyException("Unsupported "
                    + ((initiator) ? "Initiator" : "Recipient") + "Token type: "
                    + token.getClass().getName() + ". Only "
                    + "X509Token" + " is supported.");
            }
        }
        
        /**
         * Builds the list of message parts for one SignedParts or EncryptedParts assertion. The
         * no-argument MessagePart stands for the Body, and header entries become namespace and
         * name parts.
         */
        private void processSignedEncryptedParts(SignedEncryptedParts sep) 
            throws SecurityPolicyException
        {
            ArrayList parts = new ArrayList();
            if(sep.isBody()) {
                parts.add(new MessagePart());
            }
            List headers = sep.getHeaders();
            // Header entries are accepted only in SignedParts; an EncryptedParts assertion that
            // lists headers is rejected.
            if(!headers.isEmpty()) {
                // Encrypted headers are not supported
                if(!sep.isSignedParts()) {
                    throw new SecurityPolicyException(
                        "Encrypting headers requires unsupported WSS 1.1 Encrypted Headers.");
                }
                for(Iterator itor = headers.iterator(); itor.hasNext(); ) {
                    Header header = (Header)itor.next();
                    // Each header must name an element; a null or empty name rejects the
                    // assertion.
                    if(header.getName() == null || header.getName().length() == 0) {
                        throw new SecurityPolicyException(
                            ((sep.isSignedParts()) ? "Signed" : "Encrypted")
                            + "Parts optional ommission of Header Name attribute is not supported.");
                    }
                    parts.add(new MessagePart(header.getNamespace(), header.getName()));
                }
            }
            // Neither Body nor headers specified
            if(!sep.isBody()  && headers.isEmpty()) {
                if(sep.isSignedParts()) {
                    throw new SecurityPolicyException(
                        "Empty SignedParts assertion is not supported.");
                }
                parts.add(new MessagePart());
            }
            // The assertion marks only the action it targets as required. Parts are appended, so
            // several assertions of the same kind add to each other.
            if(sep.isSignedParts()) {
                m_signature.setRequired();
                m_signature.addParts(parts);
            } else {
                m_encryption.setRequired();
                m_encryption.addParts(parts);
            }
        }
        
        /**
         * SignedElements and EncryptedElements assertions are not supported.
         * @param see
         * @throws SecurityPolicyException always
         */
        private void processSignedEncryptedElements(SignedEncryptedElements see)
            throws SecurityPolicyException
        {
            // Always rejected, so any such assertion aborts the build.
            throw new SecurityPolicyException(
                    ((see.isSignedElements()) ? "Signed" : "Encrypted")
                    + "Elements assertion not supported.");
        }
        
        /**
         * RequiredElements assertion is not supported.
         * @param re
         * @throws SecurityPolicyException always
         */
        private void processRequiredElements(RequiredElements re)
            throws SecurityPolicyException
        {
            // Always rejected, so any such assertion aborts the build.
            throw new SecurityPolicyException("RequiredElements assertion not supported.");
        }
        
        /**
         * Rejects the embedded token and external URI reference requirements, naming each one set.
         * It applies the key identifier and issuer serial requirements to both the signature and
         * encryption actions.
         */
        private void processWss10(Wss10 wss10) throws SecurityPolicyException
        {
            if(wss10.isMustSupportRefEmbeddedToken() ||
                wss10.isMustSupportRefExternalURI())
            {
                throw new SecurityPolicyException("Unsupported Wss10 assertion(s) "
                    + ((wss10.isMustSupportRefEmbeddedToken()) ? "MustSupportRefEmbeddedToken " : "")
                    + ((wss10.isMustSupportRefExternalURI()) ? "MustSupportRefExternalURI " : ""));
            }         
            if(wss10.isMustSupportRefKeyIdentifier()) {
                m_signature.setMustSupportRefKeyIdentifier(true);
                m_encryption.setMustSupportRefKeyIdentifier(true);
            }
            if(wss10.isMustSupportRefIssuerSerial()) {
                m_signature.setMustSupportRefIssuerSerial(true);
                m_encryption.setMustSupportRefIssuerSerial(true);
            }
        }

        
        
        
        /**
         * Rejects the thumbprint, encrypted key and signature confirmation requirements, then
         * applies the Wss10 rules that Wss11 carries as well.
         */
        private void processWss11(Wss11 wss11) throws SecurityPolicyException
        {
            if(wss11.isMustSupportRefThumbprint() ||
                wss11.isMustSupportRefEncryptedKey() ||
                wss11.isRequireSignatureConfirmation())
            {
                throw new SecurityPolicyException("Unsupported Wss11 assertion(s) "
                    + ((wss11.isMustSupportRefThumbprint()) ? "MustSupportRefThumbprint " : "")
                    + ((wss11.isMustSupportRefEncryptedKey()) ? "MustSupportRefEncryptedKey " : "")
                    + ((wss11.isRequireSignatureConfirmation()) ? "MustRequireSignatureConfirmation " : ""));
            }
            processWss10((Wss10)wss11); 
        }
        
        /**
         * Passes the client and server entropy requirements to both the signature and encryption
         * actions, and rejects any client or server challenge or issued token requirement. The
         * entropy flags set before a rejection are discarded with the failed build.
         */
        private void processTrust10(Trust10Token trust10) throws SecurityPolicyException
        {
            if(trust10.getRequireClientEntropy()) {
                m_signature.setRequireClientEntropy(true);
                m_encryption.setRequireClientEntropy(true);                
            }
            if(trust10.getRequireServerEntropy()) {
                m_signature.setRequireServerEntropy(true);
                m_encryption.setRequireServerEntropy(true);
            }
            if(trust10.getMustSupportClientChallenge()) {
                throw new SecurityPolicyException("/sp:Trust10/wsp:Policy/sp:MustSupportClientChallenge"
                    + " is not supported by SonicMQ in either direction. ");
            }
            if(trust10.getMustSupportServerChallenge()) {
                throw new SecurityPolicyException("/sp:Trust10/wsp:Policy/sp:MustSupportServerChallenge"
                    + " is not supported by SonicMQ in either direction. ");
            }
            if(trust10.getMustSupportIssuedTokens()) {
                throw new SecurityPolicyException("/sp:Trust10/wsp:Policy/sp:MustSupportIssuedTokens"
                    + " is not supported by SonicMQ in either direction. ");
            }
        }
        
        /** 
         * Adds the core actions that are required, in processing order, to the given list.
         */
        private void addRequiredActions(ArrayList actions)
        {
            if(m_timestamp.isRequired()) {
                actions.add(m_timestamp); 
            }
            if(m_supportingToken.isRequired()) {
                actions.add(m_supportingToken);
            }
            
            if(m_encryptBeforeSigning && m_encryption.isRequired()) {
                actions.add(m_encryption);
            }
            if(m_signature.isRequired()) {
                actions.add(m_signature);

                if(m_encryptSignature) { 
                    if(m_encryptBeforeSigning) { 
                        // Encryption already precedes the signature, so encrypt the signature in a separate action
                        Encryption encryptSignature = new Encryption(m_encryption);
                        encryptSignature.addPart(new MessagePart("http://www.w3.org/2000/09/xmldsig#", "Signature", true));
                        actions.add(encryptSignature);
                    } else {
                        // Add signature part and make sure encryption is required.
                        m_encryption.addPart(new MessagePart("http://www.w3.org/2000/09/xmldsig#", "Signature", true));
                        m_encryption.setRequired();
                    }
                }
            }
            // The contains check stops the encryption action from being listed twice when it was
            // already added ahead of the signature.
            if(m_encryption.isRequired() && !actions.contains(m_encryption)) {
                actions.add(m_encryption);
            }
            // The transport action always goes last.
            if (m_transport.isRequired()) {
                actions.add(m_transport);
            }
        }
    }
    
    
}
