package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.framework.directory.storage.IStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * The identities (element versions and directories) of everything in the directory service,
 * held in memory per directory. Changes made inside a transaction are undone by a rollback.
 * The cache is stored as the element /_MFSystem/idcache when the service closes and read back
 * when it opens; an empty or unreadable one is rebuilt from the storage.
 */
final class IDCache
{
    private static final String CACHE_ATTRIBUTE = "CACHE";

    /** directory name -> (base name -> identity) */
    private HashMap m_dirs = new HashMap();

    /** undo records of the current transaction: {name, previous identity or null}, or null when none */
    private ArrayList m_undo;

    /** Reads the cache stored by wrapAsElement; an element without content gives an empty cache. */
    IDCache(IDirElement cacheElement) throws Exception
    {
        byte[] bytes = (byte[])cacheElement.getAttributes().getAttribute(CACHE_ATTRIBUTE);
        // With no bytes the map stays empty, which isEmpty reports.
        if (bytes != null)
        {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes));
            m_dirs = (HashMap)in.readObject();
            in.close();
        }
    }

    /** Builds the cache from the directory service's storage, walking down from the root. */
    IDCache(DirectoryService ds) throws DirectoryServiceException
    {
        IStorage storage = ds.getStorage();
        try
        {
            EntityName root = new EntityName("/");
            // Every directory, the root included, needs its own map before read lists it, since
            // read fills the map found under the directory's name.
            m_dirs.put(root.getName(), new TreeMap());
            read(storage, root);
        }
        catch (DirectoryServiceException e)
        {
            // Rethrown as is so only other failures get wrapped with their cause.
            throw e;
        }
        catch (Exception e)
        {
            DirectoryServiceException de = new DirectoryServiceException("Unable to read the directory contents: " + e.toString());
            de.initCause(e);
            throw de;
        }
    }

    private void read(IStorage storage, EntityName dir) throws Exception
    {
        IIdentity[] ids = storage.listAll(dir);
        TreeMap children = (TreeMap)m_dirs.get(dir.getName());
        for (int i = 0; i < ids.length; i++)
        {
            EntityName name = new EntityName(ids[i].getName());
            children.put(name.getBaseName(), ids[i]);
            // Any identity that is not an element is taken as a directory and gets its own map
            // before its content is read.
            if (!(ids[i] instanceof IElementIdentity))
            {
                m_dirs.put(name.getName(), new TreeMap());
                read(storage, name);
            }
        }
    }

    /** An element whose content is nothing, so that the service rebuilds its cache when it opens. */
    static IDirElement createEmptyForOnlineBackup(String elementName)
    {
        // It has no CACHE attribute, so reading it back gives an empty cache.
        return ElementFactory.createElement(elementName, "idcache", "100");
    }

    IDirElement wrapAsElement(String elementName)
    {
        IDirElement element = ElementFactory.createElement(elementName, "idcache", "100");
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            // Only the write holds the lock, so the stored map is consistent with concurrent
            // changes.
            synchronized (this)
            {
                out.writeObject(m_dirs);
            }
            out.close();
            element.getAttributes().setBytesAttribute(CACHE_ATTRIBUTE, bytes.toByteArray());
        }
        catch (Exception e)
        {
            // an element without content makes the next open rebuild the cache
        }
        return element;
    }

    synchronized boolean isEmpty()
    {
        return m_dirs.isEmpty();
    }

    /**
     * The identity of the element or directory, or null when there is none (also when its
     * directory does not exist).
     */
    synchronized IIdentity get(EntityName name) throws DirectoryDoesNotExistException
    {
        // The root has no parent; it exists only while its own map does.
        if (name.isRoot())
            return m_dirs.containsKey(name.getName()) ? new DirIdentity(name.getName()) : null;
        // A missing parent directory gives null here, not an exception.
        TreeMap children = (TreeMap)m_dirs.get(name.getParent());
        return children == null ? null : (IIdentity)children.get(name.getBaseName());
    }

    /** The identities in a directory, its directories and/or its elements. */
    synchronized IIdentity[] list(EntityName dir, boolean directories, boolean elements) throws DirectoryDoesNotExistException
    {
        TreeMap children = (TreeMap)m_dirs.get(dir.getName());
        if (children == null)
            throw new DirectoryDoesNotExistException(dir.getName() + " does not exist.");
        ArrayList result = new ArrayList();
        for (Iterator it = children.values().iterator(); it.hasNext(); )
        {
            IIdentity id = (IIdentity)it.next();
            boolean isElement = id instanceof IElementIdentity;
            if (isElement ? elements : directories)
                result.add(id);
        }
        return (IIdentity[])result.toArray(new IIdentity[result.size()]);
    }

    synchronized void addElement(EntityName name, IElementIdentity id) throws DirectoryDoesNotExistException
    {
        put(name, id);
    }

    synchronized void addDirectory(EntityName name) throws DirectoryDoesNotExistException
    {
        put(name, new DirIdentity(name.getName()));
        // Re-adding an existing directory keeps its content.
        if (!m_dirs.containsKey(name.getName()))
            m_dirs.put(name.getName(), new TreeMap());
    }

    /** Removes an element, or a directory with all it holds. */
    synchronized void remove(EntityName name) throws DirectoryDoesNotExistException
    {
        if (name.isRoot())
            return;
        TreeMap children = (TreeMap)m_dirs.get(name.getParent());
        if (children == null || !children.containsKey(name.getBaseName()))
            return;
        IIdentity old = (IIdentity)children.get(name.getBaseName());
        if (!(old instanceof IElementIdentity))
        {
            // Children go first, each recorded on its own. The directory's record follows, so a
            // newest-first rollback restores its map before refilling it.
            IIdentity[] sub = list(name, true, true);
            for (int i = 0; i < sub.length; i++)
            {
                // Checked failures here are rethrown unchecked.
                try { remove(new EntityName(sub[i].getName())); }
                catch (Exception e) { throw new IllegalStateException(e.toString()); }
            }
            TreeMap gone = (TreeMap)m_dirs.remove(name.getName());
            record(name, old, gone);
        }
        else
            record(name, old, null);
        children.remove(name.getBaseName());
    }

    private void put(EntityName name, IIdentity id) throws DirectoryDoesNotExistException
    {
        TreeMap children = (TreeMap)m_dirs.get(name.getParent());
        if (children == null)
            throw new DirectoryDoesNotExistException(name.getParent() + " does not exist.");
        // The record keeps the previous identity and, for an existing directory, its map; a new
        // directory records null, so a rollback drops its map.
        boolean newDir = !(id instanceof IElementIdentity) && !m_dirs.containsKey(name.getName());
        record(name, (IIdentity)children.get(name.getBaseName()), newDir ? null : (TreeMap)m_dirs.get(name.getName()));
        children.put(name.getBaseName(), id);
    }

    private void record(EntityName name, IIdentity old, TreeMap oldChildren)
    {
        // Outside a transaction nothing is recorded.
        if (m_undo != null)
            m_undo.add(new Object[] { name, old, oldChildren });
    }

    synchronized void startTransaction()
    {
        // Starting again drops the undo records of an unfinished transaction.
        m_undo = new ArrayList();
    }

    synchronized void commitTransaction()
    {
        m_undo = null;
    }

    /** Undoes the changes of the current transaction, newest first. */
    synchronized void rollBackTransaction()
    {
        if (m_undo == null)
            return;
        ArrayList undo = m_undo;
        m_undo = null;
        // Newest first, so a name changed twice in one transaction ends at its value before the
        // first change.
        for (int i = undo.size() - 1; i >= 0; i--)
        {
            Object[] rec = (Object[])undo.get(i);
            EntityName name = (EntityName)rec[0];
            TreeMap children = (TreeMap)m_dirs.get(name.getParent());
            // If the parent is gone the record cannot be restored and is skipped.
            if (children == null)
                continue;
            if (rec[1] == null)
                children.remove(name.getBaseName());
            else
                children.put(name.getBaseName(), rec[1]);
            // Puts back the directory's previous map, or drops the one the transaction created.
            if (rec[2] != null)
                m_dirs.put(name.getName(), rec[2]);
            else
                m_dirs.remove(name.getName());
        }
    }
}
