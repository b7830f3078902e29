package com.bradetec.wsdl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPAddress;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;
import javax.xml.namespace.QName;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

public class WSDLUtils {
    
	private static final String SOAP_USE_ENCODED = "encoded";
    private static final String SOAP_USE_LITERAL = "literal";
	private static final String SOAP_STYLE_RPC = "rpc";
    private static final String SOAP_STYLE_DOCUMENT = "document";
    
	/**
	 * Get a list of ports whose SOAP address matches the given location URL
	 * 
	 */
	public static Port[] getPorts(String url, Definition def) {
		
		ArrayList list = new ArrayList();
		
		Map servicesMap = def.getServices();
		Iterator serviceNames = servicesMap.keySet().iterator();
		
		while(serviceNames.hasNext()) {
			QName serviceName = (QName) serviceNames.next();
			Service svc = (Service) servicesMap.get(serviceName);
			Map portsMap = svc.getPorts();
			Iterator portNames = portsMap.keySet().iterator();
			
			while(portNames.hasNext()) {
				String portName = (String) portNames.next();
				Port port = (Port) portsMap.get(portName);
				SOAPAddress soapAddress = getSOAPAddress(port);
				if(soapAddress != null && compareLocationURI(soapAddress.getLocationURI(), url)) {
					list.add(port);
				}
			}
		}
		
		Port[] result = new Port[list.size()];
		list.toArray(result);
		return result;
	}

	/*
	 * Only the URL paths are compared, since the hosts of endpoint URLs often differ.
	 */
	private static boolean compareLocationURI(String requestUrl, String locationUri) {
		
		try {
			URL request = new URL(requestUrl);
			URL location = new URL(locationUri);
			return (request.getPath().equals(location.getPath()));	
		} catch (MalformedURLException e) {
			return false;
		}		
	}

	/**
	 * Resolve the port for the location URL and read the SOAP body elements of the message

	 * @throws WSDLException
	 * @throws SOAPException 
	 */
	public static void setDispatchContext(SOAPDispatchContext dctx, String locationUrl, String actionUrl, SOAPMessage soapm) throws WSDLException, SOAPException {
		
		Port[] ports = getPorts(locationUrl, dctx.getDefinition());
		
		// More than one port at the same path is rejected here. The dispatch in WSDLContext
		// instead tries each of them.
		if(ports.length > 1) 
			throw new WSDLException("", "Port location URL not unique");

		if(ports.length == 0)
			throw new WSDLException("", "No port found for location URL");

		Port port = ports[0];
		SOAPUtils.getSOAPBodyElements(soapm.getSOAPBody());
	}

	/**
	 * Namespaces are compared through equivalentURIs, so null, "" and a literal pair of quotes are
	 * equal. Local names must match exactly.
	 */
	public static boolean equals(Name n, QName q) {

		if(!equivalentURIs(n.getURI(), q.getNamespaceURI()))
			return false;
		if(!n.getLocalName().equals(q.getLocalPart()))
			return false;
		
		return true;
	}
	
	/**
	 * Null and the two-character string of quotes both count as the empty namespace. Any other
	 * value must match exactly, case included.
	 */
	public static boolean equivalentURIs(String s1, String s2) {
		
		String norm1 = s1;
		String norm2 = s2;
		
		if(norm1 == null || norm1.equals("\"\""))
			norm1 = "";		
		if(norm2 == null || norm2.equals("\"\""))
			norm2 = "";				

		return norm1.equals(norm2);
	}
	
	/**
	 * Only element-based parts can match. A part declared by type, with no element name, never
	 * matches a body element.
	 */
	public static boolean comparePartElement(Part part, SOAPBodyElement bodyElement) {

		QName partElementName = part.getElementName();
		if(partElementName != null)
			return WSDLUtils.equals(bodyElement.getElementName(), partElementName);
		return false;
	
	}
	
	/**
	 * The rpc wrapper element is named after the operation, in the namespace of the input
	 * soap:body. This assumes the input has a soap:body.
	 */
	public static QName getRPCElementName(BindingOperation bindingOp, BindingInput bin) {
		
		return new QName(getSOAPBody(bin).getNamespaceURI(), bindingOp.getName());
	}
	
	public static QName getRPCElementName(BindingOperation bindingOp, BindingOutput bout) {
		// The rpc response wrapper adds "Response" to the name, so an operation "getQuote" gives
		// "getQuoteResponse".
		String opName = bindingOp.getName() + "Response";
		return new QName(getSOAPBody(bout).getNamespaceURI(), opName);
	}

	public static QName getFaultRPCElementName(BindingOperation bindingOp) {
		return new QName(getSOAPBody(bindingOp.getBindingInput()).getNamespaceURI(), bindingOp.getName());
	}

	public static SOAPBody getSOAPBody(BindingInput bin) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
		Iterator extElements = bin.getExtensibilityElements().iterator();
		
    	while(extElements.hasNext()) {
    		ExtensibilityElement extEl = (ExtensibilityElement) extElements.next(); 
    		if(extEl instanceof SOAPBody)
    			return (SOAPBody) extEl;
    	}
		return null;
	}
	
	public static SOAPBody getSOAPBody(BindingOutput bout) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
		Iterator extElements = bout.getExtensibilityElements().iterator();
		
    	while(extElements.hasNext()) {
    		ExtensibilityElement extEl = (ExtensibilityElement) extElements.next(); 
    		if(extEl instanceof SOAPBody)
    			return (SOAPBody) extEl;
    	}
		return null;
	}

	public static SOAPBody getSOAPBody(BindingFault bfault) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
    	Iterator extElements = bfault.getExtensibilityElements().iterator();
		
    	while(extElements.hasNext()) {
    		ExtensibilityElement extEl = (ExtensibilityElement) extElements.next(); 
    		if(extEl instanceof SOAPBody)
    			return (SOAPBody) extEl;
    	}
		return null;
	}

	/**
	 * Keeps the message's part order, limited to the parts listed on soap:body. Body matching
	 * depends on that order.
	 */
	public static List getPartsBoundToSOAPBody(Message message, SOAPBody soapBody) {
        List soapBodyPartList = soapBody.getParts();
        return message.getOrderedParts(soapBodyPartList);
	}

	public static boolean isRPCStyle(String soapStyle) {
		return SOAP_STYLE_RPC.equals(soapStyle);
	}

	private static boolean isDocumentStyle(String soapStyle) {
		return SOAP_STYLE_DOCUMENT.equals(soapStyle);
	}

	/**
	 * The operation-level style overrides the binding-level style, which overrides the default of
	 * "document". A null style at either level leaves the previous value in place.
	 */
	public static String getSoapStyle(SOAPBinding soapBinding, SOAPOperation soapOp) {
        
		String style = SOAP_STYLE_DOCUMENT;
       if(soapBinding != null) {
		   String bindingStyle = soapBinding.getStyle();
		   if(bindingStyle != null)
			   style = bindingStyle;
        }
        
        if(soapOp != null) {
           String opStyle = soapOp.getStyle();
           if(opStyle != null) 
        	   style = opStyle;
        }
        
        return style;
	}
	
	public static SOAPBinding getSOAPBinding(Binding binding) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
       
		SOAPBinding soapBinding = null;		
        Iterator bindingExtElements = binding.getExtensibilityElements().iterator();
        while(bindingExtElements.hasNext()) {
            ExtensibilityElement extEl = (ExtensibilityElement) bindingExtElements.next(); 
            // Only the first SOAP binding element is used; later ones are ignored.
            if(extEl instanceof SOAPBinding) {
               soapBinding = (SOAPBinding) extEl;
               break;
            }
        }
        return soapBinding;
	}
	
	public static SOAPAddress getSOAPAddress(Port port) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
       
		SOAPAddress soapAddress = null;		
        Iterator portExtElements = port.getExtensibilityElements().iterator();
        while(portExtElements.hasNext()) {
            ExtensibilityElement extEl = (ExtensibilityElement) portExtElements.next(); 
            // The first soap:address wins. A port without one yields null and is skipped by
            // getPorts.
            if(extEl instanceof SOAPAddress) {
               soapAddress = (SOAPAddress) extEl;
               break;
            }
        }
        return soapAddress;
	}

	public static SOAPOperation getSOAPOperation(BindingOperation bindingOp) {
        // The extensibility elements are not strongly coupled to the entities in
        // the model, so they are searched by type.
       
		SOAPOperation soapBindingOp = null;		
        Iterator bindingOpExtElements = bindingOp.getExtensibilityElements().iterator();
        while(bindingOpExtElements.hasNext()) {
            ExtensibilityElement extEl = (ExtensibilityElement) bindingOpExtElements.next(); 
            // The first soap:operation wins. Null means the operation has no SOAPAction or style
            // of its own.
            if(extEl instanceof SOAPOperation) {
               soapBindingOp = (SOAPOperation) extEl;
               break;
            }
        }
        return soapBindingOp;
	}
}
