package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.IDeltaAttributeSet;

import progress.message.broker.HTTPAcceptor;

/**
 * Config change handler for an embedded HttpDirect protocol entry of an HTTP acceptor. Deleting
 * the entry stops the acceptor accepting it; its attributes are not updated at runtime.
 */
public class DirectProtocolConfigChangeHandler implements IAttributeChangeHandler
{
    private String m_name = null;
    private HTTPAcceptor m_acceptor = null;
    /**
     * The context is read once, when the handler is built, and may be null, so each log call
     * checks it first.
     */
    private IComponentContext m_context = BrokerComponent.getComponentContext();
    private boolean TRACE = false; // for debugging

    public DirectProtocolConfigChangeHandler(String name, HTTPAcceptor acceptor)
    {
        m_name = name;
        m_acceptor = acceptor;
    }

    public void itemDeleted()
    {
        // The entry is removed even when there is no context to log to.
        m_acceptor.removeProtocolEntry(m_name);
        if (m_context != null)
            m_context.logMessage("HttpDirect protocol entry \"" + m_name + "\" is removed ", 2);
    }

    public void itemModified(Object newValue)
    {
        // Attribute changes are never applied at runtime. With TRACE set, the changed names are
        // only printed.
        if (newValue == null)
            return;
        if (TRACE) {
            String[] modified = ((IDeltaAttributeSet) newValue).getModifiedAttributesNames();
            for (int i = 0; i < modified.length; i++)
                System.out.println("DirectProtocolConfigChangeHandler.itemModified not dynamic updated: " + m_name + "." + modified[i]);
        }
    }
}
