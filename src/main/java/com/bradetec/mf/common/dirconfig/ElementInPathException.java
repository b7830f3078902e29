package com.bradetec.mf.common.dirconfig;

/**
 * A logical path runs through an element (an archive) as if it were a folder.
 */
public class ElementInPathException extends DirectoryServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * Both names are kept beside the message, so a caller can act on the path without parsing
     * message text.
     */
    private final String m_logicalName;
    private final String m_storageName;

    /**
     * @param logicalName the logical path up to and including the element
     * @param storageName the element's storage name
     */
    public ElementInPathException(String message, String logicalName, String storageName)
    {
        super(message);
        m_logicalName = logicalName;
        m_storageName = storageName;
    }

    public String getLogicalName()
    {
        return m_logicalName;
    }

    public String getStorageName()
    {
        return m_storageName;
    }
}
