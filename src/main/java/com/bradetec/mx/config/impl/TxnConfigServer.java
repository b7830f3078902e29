package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigServer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A config server whose stores and removes of config elements take effect only at commit(),
 * all in one directory transaction; rollback() drops them. Folder operations still apply at
 * once.
 */
public class TxnConfigServer extends ConfigServer
{
    private final List m_pendingElements = new ArrayList();
    private final List m_pendingDeletes = new ArrayList();

    public TxnConfigServer(IDirectoryFileSystemService ds) throws ConfigServiceException
    {
        super(ds, true, true);
    }

    public boolean isTransacted()
    {
        return true;
    }

    /** Queues the (already validated) elements and deletes until commit. */
    protected synchronized void _storeConfigElements(IConfigElement[] configElements, String[] deleteElements)
        throws ConfigServiceException
    {
        // Checked before anything is queued, so a disconnected server queues nothing.
        if (m_ds == null)
            throw new ConfigServiceException("cs-store-ces-not-connected");
        // Duplicate names are queued once; deletes keep the order in which they were first queued.
        if (deleteElements != null)
        {
            for (int i = 0; i < deleteElements.length; i++)
                addDelete(deleteElements[i]);
        }
        for (int i = 0; i < configElements.length; i++)
        {
            // Only elements of this server may be queued; the first foreign one throws, but those
            // before it stay queued.
            if (((ConfigElementImpl) configElements[i]).m_configServer != this)
                throw new ConfigServiceException("cs-store-ces-wrong-cs", new Object[] { configElements[i].getName() });
            // An element queued twice is stored once, in the position of its first store.
            if (!m_pendingElements.contains(configElements[i]))
                m_pendingElements.add(configElements[i]);
        }
    }

    public synchronized void removeConfigElements(String[] configElements) throws ConfigServiceException
    {
        if (m_ds == null)
            throw new ConfigServiceException("cs-remove-ces-not-connected");
        for (int i = 0; i < configElements.length; i++)
        {
            // Any queued store of the same element is dropped, so commit does not store what it
            // also deletes.
            addDelete(configElements[i]);
            IConfigElement configElement = loadLocalConfigElement(configElements[i]);
            if (configElement != null)
                m_pendingElements.remove(configElement);
        }
    }

    private void addDelete(String name)
    {
        if (!m_pendingDeletes.contains(name))
            m_pendingDeletes.add(name);
    }

    /** Stores the queued elements and removes the queued names in one directory transaction. */
    public synchronized void commit() throws ConfigServiceException
    {
        IConfigElement[] elements = new IConfigElement[m_pendingElements.size()];
        for (int i = 0; i < elements.length; i++)
            elements[i] = (IConfigElement) m_pendingElements.get(i);
        String[] deletes = (String[]) m_pendingDeletes.toArray(new String[m_pendingDeletes.size()]);
        // With nothing queued, the directory is not called at all.
        if (elements.length > 0 || deletes.length > 0)
        {
            ArrayList modified = new ArrayList();
            for (int i = 0; i < elements.length; i++)
            {
                // Unmodified elements are not sent to the directory, though queued deletes still
                // are.
                if (elements[i].isModified())
                    modified.add(elements[i]);
            }
            super._storeConfigElements((IConfigElement[]) modified.toArray(new IConfigElement[modified.size()]), deletes);
        }
        // If the store throws, these lines are not reached and the queues stay as they were, for
        // rollback() or another commit().
        m_pendingElements.clear();
        m_pendingDeletes.clear();
    }

    /**
     * Drops the queued work: new elements are forgotten, stored ones are read again from the
     * directory.
     */
    public synchronized void rollback() throws ConfigServiceException
    {
        ConfigServiceException failure = null;
        // Iterates over a copy, so calls made for each element cannot disturb the iteration.
        for (Iterator i = new ArrayList(m_pendingElements).iterator(); i.hasNext(); )
        {
            ConfigElementImpl element = (ConfigElementImpl) i.next();
            try
            {
                if (element.isNew())
                    elementRemoved(element);
                else
                    element.refresh();
            }
            catch (ConfigServiceException e)
            {
                // Keeps going after a failure so every element is handled; only the last failure
                // is thrown, after the queues are cleared.
                failure = e;
            }
        }
        m_pendingElements.clear();
        m_pendingDeletes.clear();
        if (failure != null)
            throw failure;
    }

    /** Applies the queued work now; the server stays transacted. */
    public synchronized void flush() throws ConfigServiceException
    {
        commit();
    }

    /** Another transaction on the same directory. */
    public synchronized IConfigServer subtransaction() throws ConfigServiceException
    {
        return connectTransacted();
    }
}
