package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import java.util.Hashtable;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundProtocolHolder;

/**
 * Handler for adding or removing protocols of an HTTP acceptor.
 * This is invoked when the list of protocol attributes of the AcceptorDirect object are changed.
 */
public class AddNewAcceptorDirectProtocolHandler implements IAttributeChangeHandler {
	
	/** debug trace output switch **/
	private static boolean TRACE = false; 
    /**
     * The context and bind helper are static, so they are shared by every instance. Each new
     * instance overwrites s_bindHelper.
     */
    private static IComponentContext s_context              = null;
    private static ConfigurationChangeBindHelper s_bindHelper        = null; 
	/**
	 * This map is the one passed in by the caller, not a copy, so changes made here are visible to
	 * the caller. It maps a protocol attribute name to its acceptor entry name.
	 */
	private HTTPAcceptor m_httpAcceptor                     = null;
	// map each protocol name to an entry name
	private Hashtable m_names;

    /**
     *  Sets the context used to read the protocol configurations.
     */
    public static void init( IComponentContext context )
    {
        if (TRACE) 
        	if (context == null) 
        		System.out.println("Null context");
        	else System.out.println("not null context");
        
    	// Until init is called with a non-null context, itemModified neither adds nor removes any
    	// protocol.
    	s_context = context;
    }
	
    /**
     * Construct a new AddNewAcceptorDirectProtocolHandler  object
     **/
    public AddNewAcceptorDirectProtocolHandler ( 
		ConfigurationChangeBindHelper bindHelper, HTTPAcceptor httpAcceptor, Hashtable names)
    {   
        s_bindHelper = bindHelper;
        m_httpAcceptor = httpAcceptor;
        m_names = names;
    } /* END Constructor */

    /**
     * Required implementation for the IAttributeChangeHandler interface
     * Return no meaningful implementation
     */
    public void itemDeleted()
    {
    }

    /**
     * Received a notification about a change in the handler attributes
     */
    public void itemModified( Object newValue )
    {
		// This trace line dereferences m_httpAcceptor before the null check on newValue.
		if (TRACE) {
			System.out.println("AddNewAcceptorDirectProtocolHandler.itemModified:  " +
				m_httpAcceptor.getURL());
		}
        if( newValue == null ) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;

		// We know the protocol is modified by adding or removing a protocol
		String[] newProtocols = delta.getNewAttributesNames();
		// Deletions are processed before additions, so a name that is both removed and re-added in
		// one delta ends up mapped to the new entry.
		String[] oldProtocols = delta.getDeletedAttributesNames();
		for( int i = 0; i < oldProtocols.length; i++ ) {
			String attributeName = oldProtocols[i];
            if (s_context != null) {
                // get the entry name
                String eName = (String) m_names.get(attributeName);
                // Only protocols recorded in m_names can be removed. Names never added through
                // this map are left in place.
                if (eName != null) {
                   m_httpAcceptor.removeProtocolEntry(eName);
                   m_names.remove(attributeName);
                }
            }
		}

		for( int i = 0; i < newProtocols.length; i++ ) {
			String attributeName = newProtocols[i];
			try {
				Object obj = delta.getNewValue(attributeName);
				Reference protocolRef = (Reference)obj;
				String protocolCID = protocolRef.getElementName();
				if (TRACE) {
					System.out.println("protocolCID: " + protocolCID);
					System.out.println("s_context: " + s_context);
				}
                // With no context set, new protocols are skipped silently and never recorded.
                if (s_context != null) {
                    IElement protocolConfigElem = 
                        s_context.getConfiguration( protocolCID, true );
					// The entry name returned by this holder is the one stored, and it is the key
					// used later for removal.
					HTTPDirectInboundProtocolHolder iph = ConfigPropertiesPopulator.processHTTPDirectProtocol(
                          s_context, protocolConfigElem, m_httpAcceptor);
                    // add the new protocol
                    m_httpAcceptor.addProtocolEntry(iph);
					// remember the entry name
                    m_names.put(attributeName, iph.getEntryName());
                }
            } catch (NotModifiedAttException nmae) {
				// An attribute reported as not modified is skipped.
				if (TRACE) {
					System.out.println("AddNewAcceptorDirectURLHandler.itemModified:");
				} 
			}
		}
    } /* END itemModified */


}  /* END public class AddNewAcceptorDirectProtocolHandler */
