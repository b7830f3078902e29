/*
 * Wraps a reliable-messaging Offer element, either built empty under the namespace taken from
 * Constants or parsed from an existing element whose Identifier and Expires children become typed
 * wrappers. getSoapElement rebuilds the element's children from the current wrappers, so setter
 * changes show up only the next time it or toSOAPEnvelope is called.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;

public class Offer extends MessageElement implements IElement{
    private Constants RMConstants;
    private MessageElement offerElement;
    private Identifier identifier;
    private Expires expires;
    
    /**
     * @param lRMConstants protocol constants supplying the namespace URI
     */
    public Offer(Constants lRMConstants) {
        RMConstants = lRMConstants;
        offerElement = new MessageElement(RMConstants.getNSURI(),"Offer");
    }
    
    /**
     * The given element itself becomes the output element. Children are matched by exact name, so
     * other children are ignored, and if a name repeats, the last occurrence wins.
     */
    public Offer( MessageElement headerElement ) {
        offerElement = headerElement;
        Iterator iterator = headerElement.getChildElements();
        while ( iterator.hasNext() ) {
            MessageElement childElement = (MessageElement)iterator.next();
            if ( childElement.getName().equals( "Identifier" ) ) {
                identifier = new Identifier( childElement );
            }
            if ( childElement.getName().equals( "Expires" ) ) {
                expires = new Expires( childElement );
            }
            
        }
    }
    
    public MessageElement getSoapElement() throws javax.xml.soap.SOAPException {
    	
    	// Clearing first keeps repeated calls from stacking duplicate Identifier and Expires
    	// children; it also discards anything added earlier through addChildElement.
    	offerElement.detachAllChildren();
        offerElement.addChildElement( identifier.getSoapElement() );
        
        // Expires is optional and is left out when unset.
        if (expires != null)
        offerElement.addChildElement( expires.getSoapElement() );
        return offerElement;
    }
    
    public MessageElement toSOAPEnvelope( MessageElement msgElement ) throws SOAPException {
        msgElement.addChildElement(getSoapElement());
        return msgElement;
    }
    
    public void addChildElement(MessageElement element) throws javax.xml.soap.SOAPException
	  {
		offerElement.addChildElement(element);		
	  }
    
    public   Identifier getIdentifier() {
        return identifier;
    }
    
    public Expires  getExpires() {
        return expires;
    }
    
    public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }
    
    public void setExpires(Expires expires) {
        this.expires = expires;
    }
    
}
