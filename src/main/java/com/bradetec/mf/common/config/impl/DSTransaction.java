package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The actions of a directory file system transaction, in order. The directory service runs them
 * together and fills in the storage names (m_newStorageName) as it goes. An AttachBlob holds a
 * stream, so before a transaction travels to a remote service its attaches are replaced by the
 * blob's last piece (addAppendBlob).
 */
public final class DSTransaction implements IDSTransaction, Serializable
{
    private static final long serialVersionUID = 0L;

    /**
     * Actions in the order they were added; the service runs them in that order.
     */
    private final ArrayList m_actions = new ArrayList();

    /**
     * The live list, not a copy: changing it changes the transaction.
     */
    public ArrayList getActions()
    {
        return m_actions;
    }

    public void addCreateElement(IDirElement element)
    {
        m_actions.add(new CreateElement(element));
    }

    public void addUpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty)
    {
        m_actions.add(new UpdateElement(element, doNotUpdateIfEmpty));
    }

    public void addDeleteElement(String elementPath)
    {
        m_actions.add(new DeleteElement(elementPath));
    }

    public void addCreateFolder(String folderPath)
    {
        addCreateFolder(folderPath, false);
    }

    public void addCreateFolder(String folderPath, boolean existingOk)
    {
        m_actions.add(new CreateFolder(folderPath, existingOk));
    }

    public void addSetAttributes(String path, HashMap attributes)
    {
        m_actions.add(new SetAttributes(path, attributes));
    }

    /**
     * Local only: m_stream is transient and is lost when the transaction is serialized.
     */
    public void addAttachBlob(IBasicElement element, InputStream stream)
    {
        m_actions.add(new AttachBlob(element, stream));
    }

    /**
     * Replaces attach with the last piece of its blob (the earlier pieces were sent already),
     * starting at offset src.
     */
    public void addAppendBlob(AttachBlob attach, byte[] blob, int src)
    {
        // AttachBlob does not override equals, so indexOf matches only this very object.
        int position = m_actions.indexOf(attach);
        AppendBlob append = new AppendBlob(attach.m_element, blob, src);
        // An attach not in the list gets its append added at the end instead.
        if (position < 0)
            m_actions.add(append);
        else
            m_actions.set(position, append);
    }

    public static final class CreateElement implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDirElement m_element;
        /**
         * Filled in by the directory service when it runs the action.
         */
        public String m_newStorageName;

        CreateElement(IDirElement element)
        {
            m_element = element;
        }
    }

    public static final class CreateElements implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDirElement[] m_elements;
        public String[] m_newStorageNames;

        CreateElements(IDirElement[] elements)
        {
            m_elements = elements;
        }
    }

    public static final class UpdateElement implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDeltaDirElement m_element;
        public boolean m_doNotUpdateIfEmpty;

        UpdateElement(IDeltaDirElement element, boolean doNotUpdateIfEmpty)
        {
            m_element = element;
            m_doNotUpdateIfEmpty = doNotUpdateIfEmpty;
        }
    }

    public static final class DeleteElement implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_elementName;

        DeleteElement(String elementName)
        {
            m_elementName = elementName;
        }
    }

    public static final class SetAttributes implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_name;
        public HashMap m_attributes;

        SetAttributes(String name, HashMap attributes)
        {
            m_name = name;
            m_attributes = attributes;
        }
    }

    public static final class CreateFolder implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_folderName;
        public boolean m_existingOk;

        CreateFolder(String folderName, boolean existingOk)
        {
            m_folderName = folderName;
            m_existingOk = existingOk;
        }
    }

    public static final class DeleteFolder implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_folderName;

        DeleteFolder(String folderName)
        {
            m_folderName = folderName;
        }
    }

    public static final class Rename implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_oldName;
        public String m_newName;

        Rename(String oldName, String newName)
        {
            m_oldName = oldName;
            m_newName = newName;
        }
    }

    /**
     * Attaches the content of a stream (a local transaction only: the stream does not travel).
     */
    public static final class AttachBlob implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_element;
        /**
         * Transient, so it does not survive serialization; this is why attaches become AppendBlob
         * actions before a transaction is sent.
         */
        public transient InputStream m_stream;
        public byte[] m_blob;
        public String m_newStorageName;

        AttachBlob(IBasicElement element, InputStream stream)
        {
            m_element = element;
            m_stream = stream;
        }
    }

    /**
     * The last piece of a blob, from offset m_src.
     */
    public static final class AppendBlob implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_element;
        public byte[] m_blob;
        /**
         * Offset into m_blob where the piece starts.
         */
        public int m_src;
        public String m_newStorageName;

        AppendBlob(IBasicElement element, byte[] blob, int src)
        {
            m_element = element;
            m_blob = blob;
            m_src = src;
        }
    }

    public static final class DetachBlob implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IDeltaDirElement m_delta;

        DetachBlob(IDeltaDirElement delta)
        {
            m_delta = delta;
        }
    }

    public static final class SubclassElement implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_delta;
        public String m_newElementPath;
        public String m_newStorageName;

        SubclassElement(IBasicElement delta, String newElementPath)
        {
            m_delta = delta;
            m_newElementPath = newElementPath;
        }
    }

    /**
     * Clone of an element given as a delta (or new element).
     */
    public static final class CloneElement0 implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public IBasicElement m_delta;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public String m_newStorageName;

        CloneElement0(IBasicElement delta, String newElementPath, boolean createTemplate)
        {
            m_delta = delta;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }
    }

    /**
     * Clone of an element given by its path.
     */
    public static final class CloneElement1 implements Serializable
    {
        private static final long serialVersionUID = 0L;
        public String m_sourcePath;
        public String m_newElementPath;
        public boolean m_createTemplate;
        public String m_newStorageName;

        CloneElement1(String sourcePath, String newElementPath, boolean createTemplate)
        {
            m_sourcePath = sourcePath;
            m_newElementPath = newElementPath;
            m_createTemplate = createTemplate;
        }
    }
}
