package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.Reference;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;

/**
 * Handler for adding new URLs to an HTTP acceptor.
 * This is invoked when the list of Inbound URL attributes of the container object are changed.
 */
public class AddNewAcceptorDirectURLHandler implements IAttributeChangeHandler {
	
	/** debug trace output switch **/
	private boolean TRACE = false; 
    /**
     * The context is static and shared by all instances. Calling itemModified before init throws a
     * NullPointerException at getConfiguration.
     */
    private static IComponentContext s_context              = null;
    private static ConfigurationChangeBindHelper s_bindHelper        = null; 
	private HTTPAcceptor m_httpAcceptor                     = null;
	private String m_handlerName                            = null;
	private String m_handlerType                            = null;
	
    /**
     *  Sets the context used to read the URL configurations.
     */
    public static void init( IComponentContext context )
    {
    	s_context = context;
    }
	
    /**
     * Construct a new AddNewAcceptorDirectURLHandler object
     * @param handlerType which is either DIRECT, SOAP, WS or JMS
     */
    public AddNewAcceptorDirectURLHandler ( 
		ConfigurationChangeBindHelper bindHelper, String parentName, String handlerType, 
        HTTPAcceptor httpAcceptor )
    {   
        // The bind helper is static, and each new instance overwrites it.
        s_bindHelper = bindHelper;
        m_httpAcceptor = httpAcceptor;
        m_handlerName = parentName;
        m_handlerType = handlerType;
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
		// TRACE is a per-instance field, but it is never changed after construction.
		if (TRACE)
			System.out.println("AddNewAcceptorDirectURLHandler.itemModified: handlerName = " 
			   + m_handlerName);
        if( newValue == null ) return;

        IDeltaAttributeSet delta = (IDeltaAttributeSet)newValue;


        // Only added URLs are handled here; deleted URL attributes are ignored.
        String[] newURLs = delta.getNewAttributesNames();
        
    	for( int i = 0; i < newURLs.length; i++ ) {
			String attributeName = newURLs[i];
			if (TRACE)
				System.out.println("AddNewAcceptorDirectURLHandler.itemModified: attributeName = " + attributeName);
			try {
				Object obj = delta.getNewValue(attributeName);
				Reference urlRef = (Reference)obj;
				String urlCID = urlRef.getElementName();
				IElement urlConfigElem = 
					s_context.getConfiguration( urlCID, true );
				// If the handler type matches none of the branches, entry stays null and is still
				// passed to addURLEntry.
				HTTPDirectInboundEntry entry = null;
				try {
					// The type match is case-sensitive, and SOAP and WS share the same populator.
					if (m_handlerType.equals("DIRECT"))
					  entry = ConfigPropertiesPopulator.processDirectURLEntry(
						s_context, urlConfigElem, m_handlerName, m_httpAcceptor);
					else if (m_handlerType.equals("SOAP") || m_handlerType.equals("WS"))
					  entry = ConfigPropertiesPopulator.processSOAPURLEntry(
						s_context, urlConfigElem, m_handlerName, m_httpAcceptor);
					else if ((m_handlerType.equals("JMS")))
					  entry = ConfigPropertiesPopulator.processJMSURLEntry(
						s_context, urlConfigElem, m_handlerName, m_httpAcceptor);
				} catch (Exception ex) {
				   // an invalid URL configuration is skipped
				   continue;
				}
				// add the new direct URL 
				m_httpAcceptor.addURLEntry(entry, m_handlerName);
	        } catch (NotModifiedAttException nmae) {
				// A URL attribute reported as not modified is skipped.
				if (TRACE)
					System.out.println("AddNewAcceptorDirectURLHandler.itemModified: exception");
			}
		}
    } /* END itemModified */


}  /* END public class AddNewAcceptorDirectURLHandler */
