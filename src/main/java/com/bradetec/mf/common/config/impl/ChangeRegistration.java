/*
 * Keeps handler trees for attribute changes, keyed by element name and guarded by one lock. A
 * per-thread pending change holds either an updated element's delta or a deleted element's name. A
 * caller records a change with setDelta or setDeletedElementName and later, on the same thread,
 * calls fireAttributeChangeHandlers or adjustHandlers to consume it. Notifications are collected
 * while the lock is held and delivered only after it is released, if requested. A deletion also
 * drops the element's handler tree.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.query.AttributeName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

public final class ChangeRegistration implements IChangeRegistration
{
    // Handler trees keyed by element name, guarded by m_lock.
    private HashMap m_registrationTable = new HashMap(); 
    /**
     * Used only as a monitor; every access to m_registrationTable happens while holding it.
     */
    private Integer m_lock = new Integer(0);

    // Pending change per thread: either the delta element of an updated
    // element or the name of a deleted element.
    private Hashtable m_deltaTable = new Hashtable();
       
    public void registerAttributeChangeHandler(AttributeName nameObject, IAttributeChangeHandler client)
    {
        
        synchronized (m_lock)
        {
            String elementName = nameObject.getElementName();
            
            // Handlers must be tied to a named element because the table is keyed by element name.
            if ((elementName == null) || (elementName.length() == 0))
            {      
                throw new IllegalArgumentException("registerHandler: No element name.");
            }
            AttributeAssociationTree elementTable = (AttributeAssociationTree)m_registrationTable.get(elementName);
            
            // if this is the first attribute to be registered then we need to add the new element to the array
            if (elementTable == null)
            { 
                // Trees are created lazily on the first registration for an element.
                elementTable = new AttributeAssociationTree();
                m_registrationTable.put(elementName, elementTable);
            }
                 
            elementTable.insertPayload(nameObject, client);    
            
        }
        
        return;
    }
    
	public void unregisterAttributeChangeHandler(AttributeName nameObject) 
	{
		synchronized (m_lock)
		{
			String elementName = nameObject.getElementName();

			if ((elementName == null) || (elementName.length() == 0)) 
			{
				throw new IllegalArgumentException("registerHandler: No element name.");
			}

			AttributeAssociationTree elementTable = (AttributeAssociationTree) m_registrationTable
					.get(elementName);

			// we are trying to remove a nonexisting handler
			if (elementTable == null) 
			{
				// Unregistering from an element with no handlers is a no-op.
				return;
			}

			elementTable.removePayload(nameObject);
		
			// Empty trees are dropped, so the table holds only elements that still have handlers.
			if (elementTable.size() == 0)
				m_registrationTable.remove(elementName);

			return;
		}
	}

    /**
     * When notifyAfterExit is false, the tree is still removed but the collected notifications are
     * discarded.
     */
    private void fireElementDeletedHandler(String deletedElementName, boolean notifyAfterExit)
    {
        ArrayList notificationsList = new ArrayList();
        
        synchronized (m_lock)
        {
            AttributeAssociationTree elementTable = (AttributeAssociationTree) m_registrationTable.get(deletedElementName);

            // No handlers means nothing to notify and nothing to remove.
            if (elementTable == null)
				return;

            ProcessDeltaNotifications.handleElementDeletion(elementTable, notificationsList);

            // Clean deleted element tree. Do not check for its existency.
            m_registrationTable.remove(deletedElementName);
        }
        
		// Delivery happens after the synchronized block, so handlers run without m_lock held.
		if (notifyAfterExit)
		{
			ProcessDeltaNotifications.doNotifications(notificationsList);
		}
    }

	private void fireAttributeChangeHandlers(IDeltaElement delta, boolean notifyAfterExit)
    {
        ArrayList notificationsList = new ArrayList();

        synchronized (m_lock)
        {
			AttributeAssociationTree elementTable = (AttributeAssociationTree) m_registrationTable
					.get(delta.getIdentity().getName()); 

			if (elementTable == null)
				return;

			Object attributes = delta.getDeltaAttributes();
			// A full attribute set is checked before a delta set; any other attribute type
			// produces no notifications.
			if (attributes instanceof IAttributeSet)
			{
				ProcessDeltaNotifications.processDelta((IAttributeSet) attributes, elementTable, notificationsList);
			} 
			else if (attributes instanceof IDeltaAttributeSet)
			{
				ProcessDeltaNotifications.processDelta((IDeltaAttributeSet) attributes, elementTable, notificationsList);
			}        	
        }
        
        if (notifyAfterExit)
        {
        	ProcessDeltaNotifications.doNotifications(notificationsList);
        }
    }

	/**
	 * Keyed by thread, so a second call on the same thread before firing replaces the first;
	 * Hashtable rejects a null change with a NullPointerException.
	 */
	public void setDelta(IDeltaElement ch)
    {
		// Remember the change for the current thread.
        m_deltaTable.put(Thread.currentThread(), ch);
    }

	public void setDeletedElementName(String elementName)
	{
		// Remember the deleted element for the current thread.
		m_deltaTable.put(Thread.currentThread(), elementName);
	}

	public void fireAttributeChangeHandlers(boolean notifyAfterExit)
    {
		// Removing the entry makes each pending change consumable once; a repeated call on the
		// same thread throws IllegalStateException.
		Object ch = m_deltaTable.remove(Thread.currentThread());
		if (ch == null)
			throw new IllegalStateException(
			"fireAttributeChangeHandlers can be called only for IElementChange.ELEMENT_UPDATED and IElementChange.ELEMENT_DELETD configuration changes.");
		if (ch instanceof IDeltaElement)
		{
			fireAttributeChangeHandlers((IDeltaElement)ch, notifyAfterExit);
		} 
		else if (ch instanceof String) 
		{
			fireElementDeletedHandler((String)ch, notifyAfterExit);
		} 
		else 
		{
			Error e = new Error("Wrong change type.");
			e.printStackTrace();
			throw e;
		}
    }

	/**
	 * Consumes the pending change like fireAttributeChangeHandlers but never delivers
	 * notifications and returns quietly when nothing is pending; for a deletion it still drops the
	 * element's handler tree.
	 */
	public void adjustHandlers()
    {
		Object ch = m_deltaTable.remove(Thread.currentThread());
		if (ch == null)	return; // no pending change for this thread
		if (ch instanceof IDeltaElement)
		{
			fireAttributeChangeHandlers((IDeltaElement)ch, false);
		}
		else if (ch instanceof String)
		{
			fireElementDeletedHandler((String)ch, false);
		}
		else
		{
			Error e = new Error("Wrong change type.");
			e.printStackTrace();
			throw e;
		}
	}
}
