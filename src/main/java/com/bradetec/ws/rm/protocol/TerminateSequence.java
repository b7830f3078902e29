/*
 * Models the reliable-messaging TerminateSequence body element, either built empty from Constants
 * or parsed from a received body element whose Identifier child becomes a wrapper. There are two
 * output paths: getSoapElement rebuilds the held element in place, while toSOAPEnvelope writes a
 * fresh wsrm-prefixed element into an envelope body.
 */
package com.bradetec.ws.rm.protocol;

import java.util.Iterator;

import javax.xml.soap.Name;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

public class TerminateSequence implements IElement {
    
    private Constants RMConstants;
    private MessageElement terminateSequence;
    private Identifier identifier;
  
    public TerminateSequence( Constants lRMConstants ) {
        RMConstants = lRMConstants;
        terminateSequence = new MessageElement(RMConstants.getNSURI(), "TerminateSequence" );
    }
    
    /**
     * Children are matched by exact name; with several Identifier children the last one wins, and
     * other children are ignored.
     */
    public TerminateSequence( SOAPBodyElement bodyElement ){
        terminateSequence = bodyElement;
        Iterator iterator = bodyElement.getChildElements();
        while ( iterator.hasNext() ) {
          
            MessageElement childElement = (MessageElement)iterator.next();
          if (childElement.getName().equals("Identifier"))
          {
            identifier = new Identifier( childElement );
          }
        }
    }
    
    public MessageElement getSoapElement() throws SOAPException {
        // Detaching first means repeated calls do not duplicate the Identifier; it also drops
        // children added through addChildElement.
        terminateSequence.detachAllChildren();
        terminateSequence.addChildElement( identifier.getSoapElement() );
        return terminateSequence;
    }
    
  /**
   * Creates the body if it is missing and adds a new element instead of the held one, so content
   * added through addChildElement is not written here. Unlike getSoapElement, this path treats the
   * identifier as optional.
   */
  public SOAPEnvelope toSOAPEnvelope(SOAPEnvelope env) throws SOAPException
  {
    if(env.getBody() == null)
    {
      env.addBody();
    }
    
    Name n = env.createName("TerminateSequence", "wsrm", RMConstants.getNSURI());
    
    SOAPBodyElement bh = (SOAPBodyElement)env.getBody().addBodyElement(n);
    
    if(identifier != null)
      identifier.toSOAPEnvelope(bh);

    return(env);
  }

  public void addChildElement(MessageElement element) throws javax.xml.soap.SOAPException
  {
    terminateSequence.addChildElement(element);   
  }
    
  public Identifier getIdentifier() {
        return identifier;
    }

  public void setIdentifier(Identifier identifier) {
        this.identifier = identifier;
    }


}
