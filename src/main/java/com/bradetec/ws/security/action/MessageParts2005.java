package com.bradetec.ws.security.action;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * WS-SecurityPolicy 2005 message parts list implementation.
 *
 */
public class MessageParts2005 extends SP2005 implements MessageParts
{
   /**
    * Removes all parts from the list of message parts.
    */
   public void clear()
   {
      m_parts.clear();
   }

   /**
    * Adds a list of parts to the list of parts that exists already.
    * 
    * @param parts
    * a list of MessagePart objects to be added.
    */ 
    public void addParts( List parts ) 
    {
        // A null or empty list is ignored. Only the first entry is type-checked, so a mixed list
        // is accepted if it starts with a MessagePart.
        if ( parts == null || parts.isEmpty() ) {
            return;
        } 
        Object entry = parts.get( 0 );
        if ( entry instanceof MessagePart ) {
            m_parts.addAll( parts );
        } else {
            throw new RuntimeException( "Invalid message parts type: " + entry.getClass().getName() );
        } 
    }
    
   /**
    * Add a part to the list of message parts.
    *
    * @param part
    * the MessagePart to be added. 
    */
   public void addPart( Object part )
   {
      // A null part fails the instanceof check and throws.
      if ( part instanceof MessagePart ) {
         m_parts.add( (MessagePart)part );
      } else {
         throw new RuntimeException( "Invalid part type: " + part );
      }   
   }

   /**
    * Remove a part from the list of message parts.
    *
    * @param part
    * the MessagePart to be removed. 
    */
   public boolean removePart( Object part )
   {
      if ( part instanceof MessagePart ) {
         // Removal uses MessagePart.equals, so the name, namespace and encryption mode must all
         // match.
         return m_parts.remove( (MessagePart)part );
      } else {
         throw new RuntimeException( "Invalid part type: " + part );
      }   
   }

   /**
    * Get this MessageParts object list of parts.
    * 
    * @return List of MessagePart objects.
    */
   public List getPartList()
   {
      return m_parts;
   }

    /**
     * @see com.bradetec.ws.security.action.MessageParts
     */
    public String getPartsAsString() 
    {     	
       StringBuffer buf = new StringBuffer();

       if ( m_parts != null && !m_parts.isEmpty() ) {
          Iterator itor = m_parts.iterator();
          while ( itor.hasNext() ) {
             MessagePart part = (MessagePart)itor.next();
             // Each part is written as {Element|Content}{namespace}name, for example
             // "{Content}{ns}Body", and parts are separated by ";".
             buf.append( "{"+part.getEncryptionModifier()+"}");
             buf.append( "{"+part.getNamespace()+"}" );
             buf.append( part.getName() );
             if ( itor.hasNext() ) {
                buf.append( ";" );
             }  
          }
       } 
       
       return buf.toString();
    }

    /**
     * @see com.bradetec.ws.security.action.MessageParts
     */
    public QName[] getPartsAsQNames()
    {
        // Every stored entry is cast to MessagePart; addParts checks only the first entry, so any
        // other type stored here fails with ClassCastException.
        QName[] qNames = new QName[ m_parts.size() ];
        for ( int i = 0; i < qNames.length; i++ ) {
            qNames[i] = ((MessagePart)m_parts.get(i)).getQName();
        }
        return qNames;
    }

    /**
    * Internal storage for the list of parts.
    */
    List m_parts = new ArrayList();
}
