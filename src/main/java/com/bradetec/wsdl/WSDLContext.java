/*
 * Holds one parsed WSDL definition with its serialized bytes and identifier, and resolves an
 * incoming SOAP request to the port and operation it targets. getRequestDispatchContext finds the
 * ports whose SOAP address path matches the endpoint URL. For each port it tries every binding
 * operation, first by WS-Addressing or SOAP action, then by comparing the SOAP body elements with
 * the operation's input. The first match fills a RequestDispatchContext through
 * setupDispatchContext, which also pulls operation, message and endpoint policies from WSPAUtils,
 * passing this object. The out-message flag on this object decides whether output message policy
 * is looked up.
 */
package com.bradetec.wsdl;

import com.bradetec.wsp.PolicyException;
import com.bradetec.wspa.WSPAUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axis.message.addressing.util.AddressingUtils;
import org.apache.xmlbeans.XmlException;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/** 
 * This class provides context pertaining to a WSDL document.  The WSDL's
 * DOM model is available and the following functions are provided:
 * 
 * Return known binding for well-formed SOAP signature 
 * Return WS-Policy attached to port and operation
 * 
 *
 */
public class WSDLContext {

	// WSDL DOM model
	private Definition m_def = null;
	public Definition getDefinition() {
		return m_def;
	}
	public void setDefinition(Definition def) {
		m_def = def;
	}

	// Serialized WSDL representation
	private byte[] m_serialized = null;
	public byte[] getSerialized() {
		return m_serialized;
	}
	
	// URI to be used as identifier
	private String m_uri = null;
	public String getWSDLUri() {
		return m_uri;
	}

	// Output message policy required.
	private boolean m_outMessagePolicyRequired = false;
	/**
	 * Read by setupDispatchContext when an operation matches, so it must be set before dispatching
	 * to affect the out-message policy of that context.
	 */
	public void setOutMessagePolicyRequired(boolean b) {
		m_outMessagePolicyRequired = b;
	}
	public boolean getOutMessagePolicyRequired() {
		return m_outMessagePolicyRequired;
	}
	
	/**
	 * 
	 * @param wsdlURI Identifier
	 * @param def WSDL DOM model
	 * @param serialized Serialized representation of the DOM
	 */
	public WSDLContext(String wsdlURI, Definition def, byte[] serialized) {
		m_uri = wsdlURI;
		m_def = def;
		m_serialized = serialized;
	}
	
	/**
	 * Provide an InputStream from which the WSDL can be read
	 * 
	 */
	public InputStream getWSDLInputStream() {
		// The array is wrapped rather than copied, so each call yields an independent stream over
		// the same bytes, positioned at the start.
		return new ByteArrayInputStream(m_serialized);
	}

	/**
	 * Find the port and operation matching the request.  For each port at the endpoint URL,
	 * action matching is tried before matching by SOAP body content.
	 */
    public RequestDispatchContext getRequestDispatchContext(String endpointURL, String wsaActionURI, String soapActionURI, SOAPMessage soapm) throws WSDLException, SOAPException, ParserConfigurationException, SAXException, XmlException, PolicyException, IOException {

        // Ports are matched by URL path only, so ports of several services sharing a path can all
        // be returned; a null array is handled the same as an empty one.
        Port[] ports = WSDLUtils.getPorts(endpointURL, m_def);
        if(ports == null || ports.length == 0)
        	throw new WSDLException("", "A port matching the location URL was not found");

        // One context object is reused across all ports and both strategies; it is only written
        // once an operation matches, so a failed attempt leaves nothing behind.
        RequestDispatchContext ctx = new RequestDispatchContext();
        for(int i = 0; i < ports.length; i++) {
        	// Within a port, action matching over all operations runs before body matching, so an
        	// action match anywhere beats a body match; ports are tried in the order getPorts
        	// returns them.
        	if(dispatchAction(ctx, ports[i], wsaActionURI, soapActionURI, soapm))
        		return ctx;
        	if(dispatchHeuristic(ctx, ports[i], soapm))
        		return ctx;
        }
        // Reached only when every operation of every matching port failed both strategies.
        throw new WSDLException("", "An operation matching the request was not found");
    }

    private boolean dispatchAction(DispatchContext ctx, Port port, String wsaActionURI, String soapActionURI, SOAPMessage soapm) throws SOAPException, ParserConfigurationException, SAXException, XmlException, PolicyException, IOException {

        Binding binding = port.getBinding();
        binding.getPortType();

        // Operations are tried in the binding's iteration order and the first action match is
        // taken, so two operations with the same action resolve to whichever comes first.
        Iterator ops = binding.getBindingOperations().iterator();
        while(ops.hasNext()) {
        	BindingOperation bindingOp = (BindingOperation) ops.next();
        	if(dispatchAction(ctx, wsaActionURI, soapActionURI, binding, bindingOp)) {
        		ctx.setPort(port);
        		// Endpoint policy is resolved only for the winning port, after the operation
        		// fields have already been filled.
        		ctx.setEndpointPolicy(WSPAUtils.getEndpointPolicy(this, port));
        		return true;
        	}
        }
        return false;
    }

    private boolean dispatchHeuristic(DispatchContext ctx, Port port, SOAPMessage soapm) throws SOAPException, ParserConfigurationException, SAXException, XmlException, PolicyException, IOException {

        Binding binding = port.getBinding();
        binding.getPortType();

        // The body elements are read once per port and shared by every operation's comparison.
        SOAPBodyElement[] bodyElements = SOAPUtils.getSOAPBodyElements(soapm.getSOAPBody());
        Iterator ops = binding.getBindingOperations().iterator();
        while(ops.hasNext()) {
        	BindingOperation bindingOp = (BindingOperation) ops.next();
        	if(dispatchHeuristic(ctx, bodyElements, binding, bindingOp)) {
        		ctx.setPort(port);
        		ctx.setEndpointPolicy(WSPAUtils.getEndpointPolicy(this, port));
        		return true;
        	}
        }
        return false;
    }
	
	/**
	 * RequestDispatchContext does not contain information about the response, if any.
	 * 
	 */
    public static class RequestDispatchContext extends DispatchContext {
    	
        private BindingInput m_input = null;
    	
        /**
         * If the operation requires a response, the operation has an output message
         */
        public boolean hasResponse() {
        	// Requires the operation to have been set by a successful dispatch; a one-way
        	// operation has no output and yields false.
        	if(getOperation().getOutput() != null)
        		return true;
        	return false;
        }
    	    	
    }
    
    /**
     * Right now, response contexts are not dispatched.
     *
     */
    public static class ResponseDispatchContext extends DispatchContext {
    	
    	private BindingOutput m_output = null;

    	
    }
    
    /**
     * Right now, fault contexts are not dispatched.
     *
     */
    public static class FaultDispatchContext extends DispatchContext {
    	
    	private BindingFault m_fault = null;
    }
	
    public static class DispatchContext {
        
        private Service m_service = null;
        public Service getService() {
        	return m_service;
        }
        public void setService(Service svc) {
        	m_service = svc;
        }

        private Port m_port = null;
        public Port getPort() {
        	return m_port;
        }
        public void setPort(Port port) {
        	m_port = port;
        }
        
        private PolicyDocument m_endpointPolicy = null;
        public PolicyDocument getEndpointPolicy() {
        	return m_endpointPolicy;
        }
        public void setEndpointPolicy(PolicyDocument policy) {
        	m_endpointPolicy = policy;
        }

        private PolicyDocument m_messagePolicy = null;
        public PolicyDocument getMessagePolicy() {
        	return m_messagePolicy;
        }
        public void setMessagePolicy(PolicyDocument policy) {
        	m_messagePolicy = policy;
        }
        
        private PolicyDocument m_outMessagePolicy = null;
        public PolicyDocument getOutMessagePolicy() {
        	return m_outMessagePolicy;
        }
        public void setOutMessagePolicy(PolicyDocument policy) {
        	m_outMessagePolicy = policy;
        }
               
        private Operation m_operation = null;
        public Operation getOperation() {
        	return m_operation;
        }
        public void setOperation(Operation operation) {
        	m_operation = operation;
        }
     
        private PolicyDocument m_operationPolicy = null;
        public PolicyDocument getOperationPolicy() {
        	return m_operationPolicy;
        }
        public void setOperationPolicy(PolicyDocument policy) {
        	m_operationPolicy = policy;
        }

        private BindingOperation m_bindingOperation = null;
        public BindingOperation getBindingOperation() {
        	return m_bindingOperation;
        }
        public void setBindingOperation(BindingOperation bindingOp) {
        	m_bindingOperation = bindingOp;
        }
        
        private boolean m_oneway = false;
        public boolean isOneway() {
        	return m_oneway;
        }
        public void setOneway(boolean b) {
        	m_oneway = b;
        }
    }

//--------------------------------------------------------------------
    private class MatchResult {
    	
    	/**
    	 * Only MATCH leads to dispatch; DONT_MATCH and NOT_APPLICABLE both make dispatchAction
    	 * return false, which lets the body heuristic run for that port.
    	 */
    	final static short MATCH = 0;
    	final static short DONT_MATCH = 1;
    	final static short NOT_APPLICABLE = 2;
    	
    	private short m_result = NOT_APPLICABLE;

    	MatchResult(short result) {
    		m_result = result;
    	}
    	
    	short getResult() {
    		return m_result;
    	}
    }
    
    /**
     * Expects all four strings non-null, since dispatchAction passes each through normalize first;
     * an empty string means the value is absent.
     */
    private MatchResult actionMatch(String wsaAction, String wsdlWSAAction, String soapAction, String wsdlSoapAction) {

    	boolean soapActionSet = false;
    	boolean wsaActionSet = false;
    	boolean wsdlSoapActionSet = false;
    	
    	if(soapAction.length() > 0)
    		soapActionSet = true;
    	if(wsaAction.length() > 0)
    		wsaActionSet = true;
    	if(wsdlSoapAction.length() > 0)
    		wsdlSoapActionSet = true;
    		
    	// Action matching applies only when the request carries a WS-Addressing action, or when
    	// both request and WSDL carry a SOAP action; for example, a request with only a SOAPAction
    	// against an operation with no soapAction is NOT_APPLICABLE.
    	if( !((wsdlSoapActionSet && soapActionSet) || wsaActionSet) )
    		return new MatchResult(MatchResult.NOT_APPLICABLE);
    	
    	// The WS-Addressing action is compared first with the WSDL input action; failing that, the
    	// WSDL SOAP action may equal either that action or the request SOAP action. Example:
    	// wsaAction urn:a, WSDL input action urn:b, WSDL soapAction urn:a gives MATCH.
    	if(wsaActionSet) {
	    	if(wsaAction.equals(wsdlWSAAction))
	    		return new MatchResult(MatchResult.MATCH);
    		if(wsdlSoapActionSet) {
    			if(wsdlSoapAction.equals(wsaAction) || (soapActionSet && wsdlSoapAction.equals(soapAction)))
    				return new MatchResult(MatchResult.MATCH);
    			return new MatchResult(MatchResult.DONT_MATCH);
    		}
    		return new MatchResult(MatchResult.DONT_MATCH);
    	}
    	else {
    		// Both SOAP actions are known non-empty here, so only an exact string match counts.
    		if(wsdlSoapAction.equals(soapAction))
    			return new MatchResult(MatchResult.MATCH);
    		return new MatchResult(MatchResult.DONT_MATCH);				
    	}
    }
    //--------------------------------------------------------------------
    private String normalize(String string) {
		// Null becomes empty so callers can test length; surrounding double quotes are removed
		// only when something lies between them, so a value of just two quotes is kept. Example: a
		// quoted urn:x becomes urn:x.
		if(string == null)
			string = "";
    	else if ((string.length()>2) && (string.charAt(0)=='\"') && (string.charAt(string.length()-1)=='\"'))
			string = string.substring(1, string.length()-1);
    	
		return string;
	}
	
    /**
     * Tests one binding operation by action; on MATCH it fills the operation fields of ctx but not
     * the port or endpoint policy, which the private overload sets.
     */
    public boolean dispatchAction(DispatchContext ctx, String wsaActionURI, String soapActionURI, Binding binding, BindingOperation bindingOp) throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException {

        Operation abstractOp = bindingOp.getOperation();
    	
        SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bindingOp);
        // An operation without a soap:operation element is treated as having an empty SOAP action.
        String wsdlSoapActionURI = normalize(soapOperation != null ? soapOperation.getSoapActionURI() : null);
        String wsdlInputWSAOp = normalize(AddressingUtils.getInputAction(binding.getPortType().getQName(), abstractOp));
        
		// Request values are normalized the same way, so quoted and unquoted actions compare
		// equal.
		soapActionURI = normalize(soapActionURI);
		wsaActionURI = normalize(wsaActionURI);
		
		MatchResult result = actionMatch(wsaActionURI, wsdlInputWSAOp, soapActionURI, wsdlSoapActionURI);
        if(result.getResult() != MatchResult.MATCH)
        	return false;
        
        setupDispatchContext(ctx, bindingOp, abstractOp);
        
        return true;        
	}
    
	/**
	 * Shared by both matching strategies; the input message policy is always fetched, while the
	 * output policy is fetched only when the operation has an output and the out-message flag is
	 * set.
	 */
	private void setupDispatchContext(DispatchContext ctx, BindingOperation bindingOp, Operation abstractOp) throws ParserConfigurationException, XmlException, SAXException, PolicyException, IOException {
        
        ctx.setBindingOperation(bindingOp);
        ctx.setOperation(abstractOp);
        ctx.setOperationPolicy(WSPAUtils.getOperationPolicy(this, bindingOp));
        ctx.setMessagePolicy(WSPAUtils.getInputMessagePolicy(this, bindingOp.getBindingInput(), bindingOp.getOperation().getInput()));

        if(bindingOp.getBindingOutput() != null) {
            if(this.getOutMessagePolicyRequired() == true) {
            	ctx.setOutMessagePolicy(WSPAUtils.getOutputMessagePolicy(this, bindingOp.getBindingOutput(), bindingOp.getOperation().getOutput()));
            }            	
        }
        else {
        	// No binding output marks the operation one-way; the flag is never cleared here, so
        	// each request needs a fresh context.
        	ctx.setOneway(true);
        }

	}
	
    /**
     * Matches by body content. The effective style comes from getSoapStyle, where an operation
     * style overrides the binding style and document is the default.
     */
    public boolean dispatchHeuristic(DispatchContext ctx, SOAPBodyElement[] bodyElements, Binding binding, BindingOperation bindingOp) throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException {

		Operation abstractOp = bindingOp.getOperation();
	    
		SOAPBinding soapBinding = WSDLUtils.getSOAPBinding(binding);
        SOAPOperation soapOperation = WSDLUtils.getSOAPOperation(bindingOp);
        String soapStyle = WSDLUtils.getSoapStyle(soapBinding, soapOperation);

        // For RPC style the body carries a wrapper element named after the operation in the input
        // soap:body namespace. It matches on equal namespace and local name, or on local name
        // alone when either namespace is null, empty or a pair of quotes. An empty body never
        // matches, since the loop does not run.
        if(WSDLUtils.isRPCStyle(soapStyle)) {
        	for(int idx = 0; idx < bodyElements.length; idx++) {
            	Name bodyName = bodyElements[0].getElementName();
		        QName bopQName = WSDLUtils.getRPCElementName(bindingOp, bindingOp.getBindingInput());
		        if(WSDLUtils.equals(bodyName, bopQName)){
		            setupDispatchContext(ctx, bindingOp, abstractOp);
		            return true;
		        }
		        else if( (bopQName.getNamespaceURI() == null ||
		        		bopQName.getNamespaceURI().length() == 0 ||
		        		bopQName.getNamespaceURI().equals("\"\"") || 
		        		bodyName.getURI() == null ||
		        		bodyName.getURI().length() == 0 ||
		        		bodyName.getURI().equals("\"\"")) &&
		        	    bodyName.getLocalName().equals(bopQName.getLocalPart()))
		        { 	
		            setupDispatchContext(ctx, bindingOp, abstractOp);
		            return true;
		        }
        	}
    		return false;
        }
        
        // Each part bound to the SOAP body is expected to have its own body element,
        // in the same order as the parts.
       
        SOAPBody soapBody = WSDLUtils.getSOAPBody(bindingOp.getBindingInput());
        // Only the input message parts listed by the input soap:body are counted, in the message's
        // part order.
        List partsBoundToBody = WSDLUtils.getPartsBoundToSOAPBody(abstractOp.getInput().getMessage(), soapBody);
        // Document style needs exactly one body element per bound part; with no bound parts and an
        // empty body both counts are zero and the operation matches.
        if(partsBoundToBody.size() != bodyElements.length)
        	return false;

        Iterator iter = partsBoundToBody.iterator();
        int bodyElementIndex = 0;
        while(iter.hasNext()) {
        	Part part = (Part) iter.next(); 
        	// Each part must declare an element whose namespace and local name equal those of the
        	// body element at the same position; a part defined by type has no element name and
        	// fails.
        	if(WSDLUtils.comparePartElement(part, bodyElements[bodyElementIndex])) {
        		bodyElementIndex++;
        		continue;
        	}
        	return false;
        }
        
        // Reached only when every bound part matched its body element in order.
        setupDispatchContext(ctx, bindingOp, abstractOp);
        return true;
		
	}
}
