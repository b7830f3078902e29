/*
 * Holds the 2002-policy message parts as a list of policy MessageParts groups, each wrapping WSS4J
 * part entries. It renders them either as a semicolon-joined string or as qualified names. Only
 * bulk adding is allowed; single add, remove and clear always throw UnsupportedOperationException.
 */
package com.bradetec.ws.security.action;

import com.bradetec.ws.security.policy.MessagePartWSS4J;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * WS-SecurityPolicy 2002 message parts list implementation.
 * 
 */
public class MessageParts2002 extends SP2002 implements MessageParts
{
   /**
    * @see com.bradetec.ws.security.action.MessageParts
    */
    public void addParts( List parts ) 
    {
        if ( parts == null || parts.isEmpty() ) {
            return;
        } 
        // Only the first entry's type is checked; a list starting with anything other than a
        // policy MessageParts is rejected with a RuntimeException before anything is added.
        Object entry = parts.get( 0 );
        if ( entry instanceof com.bradetec.ws.security.policy.MessageParts ) {
            if ( m_parts == null ) {
                m_parts = new ArrayList( parts );
            } else {
                m_parts.addAll( parts );
            }           
        } else {
            throw new RuntimeException( "Invalid message parts type: " + entry.getClass().getName() );
        } 
    }

   /**
    * Not supported in WS-SecurityPolicy 2002.
    * 
    * @return Nothing. Exception is thrown.
    */ 
    public void addPart( Object obj ) 
    {
        throw new UnsupportedOperationException( "Invalid operation for WS-SecurityPolicy 2002 MessageParts" );
    }

   /**
    * Not supported in WS-SecurityPolicy 2002.
    * 
    * @return Nothing. Exception is thrown.
    */
    public boolean removePart( Object obj ) 
    {
        throw new UnsupportedOperationException( "Invalid operation for WS-SecurityPolicy 2002 MessageParts" );
    }

   /**
    * Not supported in WS-SecurityPolicy 2002.
    */
    public void clear() 
    {
        throw new UnsupportedOperationException( "Invalid operation for WS-SecurityPolicy 2002 MessageParts" );
    }

   /**
    * @see com.bradetec.ws.security.action.MessageParts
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
		 StringBuffer parts = new StringBuffer();

		 if ( m_parts != null && m_parts.size() > 0 ) 
		 {
			 // index counts only groups that produced text, and a separator follows a group while
			 // index is below the list size; for groups rendering to a and b the result is a;b.
			 short index = 0;
			 Iterator iter = m_parts.iterator();
			 while ( iter.hasNext() ) {
				com.bradetec.ws.security.policy.MessageParts msgParts = (com.bradetec.ws.security.policy.MessageParts)iter.next();
				String s = getParts( msgParts ); 
				if ( s!=null && s.trim().length() > 0 ) {
					parts.append( s );				
					index++;
					if ( index < m_parts.size() ) {
						parts.append( ";" );
					}
				}
			 }
		 } 
		return parts.toString();
     }

	/**
	 * Gets this list of parts of MessageParts object as a string in specified format.
	 * 
	 * @return String representation of this list of parts of MessageParts object. 
	 */
	private String getParts( com.bradetec.ws.security.policy.MessageParts parts  )
	{     
		// Returns null for a null group, for one with no parts, or for one whose joined text is
		// blank, so the caller skips it.
		if ( parts == null ) return null;

		MessagePartWSS4J[] wss4jParts = parts.getParts();
		if ( wss4jParts == null || wss4jParts.length == 0 ) {
			return null;
		}
		
		StringBuffer buffer = new StringBuffer();
		
		for ( int i = 0; i < wss4jParts.length; i++ )
		{
			MessagePartWSS4J msgPartsQName = wss4jParts[i];
			buffer.append( msgPartsQName.getWss4jPartString() );
            // The separator goes only between entries, so parts x, y and z render as x;y;z.
            if ( i+1 < wss4jParts.length ) {
                buffer.append( ";" );
            }			
		}
		
        String s = buffer.toString();
        if ( s!=null && s.trim().length() == 0 ) {
            s = null;
        }
		return s;		
	}

    /**
     * @see com.bradetec.ws.security.action.MessageParts
     */
    public QName[] getPartsAsQNames()
    {
        QName[] requiredParts = new QName[0];
        if ( m_parts == null || m_parts.isEmpty() ) {
            return requiredParts;
        }

        Iterator iter = m_parts.iterator();

        // Only the first group is read; parts in any later group are not included in the result.
        com.bradetec.ws.security.policy.MessageParts mp = (com.bradetec.ws.security.policy.MessageParts)iter.next();

        MessagePartWSS4J[] wss4JParts = mp.getParts();
        ArrayList aList = new ArrayList();

        for ( int i = 0; i < wss4JParts.length; i++ ) {
            MessagePartWSS4J wss4JPart = wss4JParts[i];

            // Null part entries are skipped, so the returned array can be shorter than the group's
            // part array.
            if ( wss4JPart != null ) {
                aList.add( wss4JPart.getQName() );
            }
        }

        // Passing the zero-length array makes toArray allocate a QName array of exactly the
        // collected size.
        return (QName[])aList.toArray( requiredParts );
    }

    /**
    * Internal storage for the list of message parts.
    */
    List m_parts = new ArrayList();
}
