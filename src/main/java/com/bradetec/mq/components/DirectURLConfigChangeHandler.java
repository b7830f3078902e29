package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.net.http.HttpConfigManager;

import progress.message.broker.HTTPAcceptor;
import progress.message.broker.HTTPDirectInboundEntry;

/**
 * Config Change handler for the embedded HttpDirect URL entry from the Broker
 */
public class DirectURLConfigChangeHandler implements IAttributeChangeHandler {

    private HTTPDirectInboundEntry m_urlEntry = null;
    private String m_protocolEntryName = null;
    private HTTPAcceptor m_acceptor = null;
    private IComponentContext m_context = BrokerComponent.getComponentContext();
    
    
    private boolean TRACE = false; // for debugging

    /**
     * Create a config change handler for a embedded HttpDirect URL entry.
     * 
     */
    public DirectURLConfigChangeHandler(HTTPDirectInboundEntry urlEntry, String protocolEntryName, HTTPAcceptor acceptor)
    {
        m_urlEntry = urlEntry;
        m_protocolEntryName = protocolEntryName;
        m_acceptor = acceptor;
    }

    /**
     * Called by the configuration to inform that the item was deleted from the configuration or one of the parents.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // The config manager may be absent for this protocol entry, so removal is skipped then,
        // but the deletion is still logged.
        HttpConfigManager configMgr = m_acceptor.getConfigManager(m_protocolEntryName);
                
        if (configMgr != null) {
            configMgr.removeInboundEntry(m_urlEntry);
        }

        m_context.logMessage("HttpDirect url entry \""+m_urlEntry.getURL()+"\" is removed ",2);
        
    }
    
    /**
     * Called by the configuration to inform that the item was modified.
     * @param newValue a delta set representing the difference between the old copy of the configured item and the new one.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified(Object newValue)
    {
        
        if ( TRACE ) {
            System.out.println("Entering DirectURLConfigChangeHandler.itemModified: parent = "+m_protocolEntryName+" entry.url = "+m_urlEntry.getURL());
        }
         
        // A null delta means nothing to apply.
        if (newValue == null)
        {
            return;
        }
        
        IDeltaAttributeSet delta = (IDeltaAttributeSet) newValue;
        
        // Only modified attributes are handled here; new and deleted attribute names in the delta
        // are ignored by this class.
        String modifiedAttributes[] = delta.getModifiedAttributesNames();
        int len = modifiedAttributes.length;
        
        String attributeName = null;
        for(int i = 0; i < len; ++i)
        {
            attributeName = modifiedAttributes[i];
            setAttribute(attributeName, delta);
        }
    } 
    
    
    /**
     * Private, so the subclass's own setAttribute does not override it; each class dispatches to
     * its own version.
     */
    private void setAttribute(String attributeName, IDeltaAttributeSet delta)
    {
         if ( TRACE ) {
            System.out.println("DirectURLConfigChangeHandler.itemModified: attributeName = "+attributeName);   
        }
         if (attributeName.equals("URL"))
         {
             try
             {
                 String url = (String) delta.getNewValue("URL");
                 // A null new URL leaves the entry unchanged. The log line reads the old URL
                 // before updateURLEntry is called, so it shows both the old and the new name.
                 if (url != null)
                 {
                     m_context.logMessage("HttpDirect url entry \""+m_urlEntry.getURL()+"\" is renamed to \""+url+"\"",2);
                     m_acceptor.updateURLEntry(m_urlEntry, m_protocolEntryName, url);
                 }
                     
             }
             catch (NotModifiedAttException nmae)
             {
                 // do nothing, the user didn't modify this
             }
         }
         else {
            if ( TRACE ) {
                System.out.println("DirectURLConfigChangeHandler.itemModified not dynamic updated: attributeName = "+attributeName);   
            }          
         }
    }
}
