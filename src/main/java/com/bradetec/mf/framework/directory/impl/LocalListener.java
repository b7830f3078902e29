package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.elementversion.IArrayElementNotificationListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The listener of a directory service used in-process (containerless): hands each changed element
 * to the change handlers registered for all elements and to those registered for its name.
 */
class LocalListener implements IArrayElementNotificationListener
{
    /**
     * Sets: registering the same handler twice gives one call per change.
     */
    private final HashSet m_globalHandlers = new HashSet();
    private final HashMap m_elementHandlers = new HashMap();

    synchronized void registerElementChangeHandler(IElementChangeHandler handler)
    {
        m_globalHandlers.add(handler);
    }

    synchronized void registerElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        HashSet handlers = (HashSet)m_elementHandlers.get(elementName);
        if (handlers == null)
            m_elementHandlers.put(elementName, handlers = new HashSet());
        handlers.add(handler);
    }

    synchronized void unregisterElementChangeHandler(IElementChangeHandler handler)
    {
        // Removes only the all-elements registration; registrations for names stay.
        m_globalHandlers.remove(handler);
    }

    synchronized void unregisterElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        HashSet handlers = (HashSet)m_elementHandlers.get(elementName);
        // A name's set is dropped once its last handler is removed.
        if (handlers != null && handlers.remove(handler) && handlers.isEmpty())
            m_elementHandlers.remove(elementName);
    }

    public void elementsChanged(IDirElement[] elements)
    {
        // The cast only selects the other overload.
        elementsChanged((IBasicElement[])elements);
    }

    public void elementsChanged(IBasicElement[] elements)
    {
        for (int i = 0; i < elements.length; i++)
        {
            IBasicElement element = elements[i];
            boolean replacement = false;
            // An envelope marked DRE is not reported; one marked R is a replacement.
            if (element instanceof IEnvelope)
            {
                IEnvelope envelope = (IEnvelope)element;
                if (envelope.getProperty("DRE") != null)
                    continue;
                replacement = envelope.getProperty("R") != null;
                // Handlers are then looked up by the enveloped element's name.
                element = envelope.getEnvelopedElement();
            }
            HashSet handlers;
            synchronized (this)
            {
                // The union is taken under the lock; a handler registered both for all elements
                // and for this name is called once.
                handlers = (HashSet)m_globalHandlers.clone();
                HashSet named = (HashSet)m_elementHandlers.get(element.getIdentity().getName());
                if (named != null)
                    handlers.addAll(named);
            }
            // Handlers run outside the lock; an exception from one stops the remaining handlers
            // and elements.
            IElementChange change = new ElementChange(element, replacement);
            for (Iterator it = handlers.iterator(); it.hasNext(); )
                ((IElementChangeHandler)it.next()).handleElementChange(change);
        }
    }

    private static final class ElementChange implements IElementChange
    {
        private final IBasicElement m_element;
        private final boolean m_replacement;

        ElementChange(IBasicElement element, boolean replacement)
        {
            m_element = element;
            m_replacement = replacement;
        }

        public IBasicElement getElement()
        {
            return m_element;
        }

        /** 1 update (a delta), 2 delete, 3 replacement, 0 create. */
        public short getChangeType()
        {
            // A delta is checked first; anything else must be an IElement for the cast.
            if (m_element instanceof IDeltaElement)
                return 1;
            if (((IElement)m_element).isDeleted())
                return 2;
            // A delete wins over the replacement mark.
            return m_replacement ? (short)3 : (short)0;
        }
    }
}
