package com.bradetec.mf.common.dirconfig;

/**
 * A path runs through an element, as if it were a folder.
 */
public class ElementInPathException extends DirectoryServiceException
{
    private static final long serialVersionUID = 1L;

    private final String m_path;
    private final String m_elementName;

    /**
     * @param path the part of the path up to the element
     * @param elementName the element found there
     */
    public ElementInPathException(String message, String path, String elementName)
    {
        super(message);
        m_path = path;
        m_elementName = elementName;
    }

    public String getPath()
    {
        return m_path;
    }

    public String getElementName()
    {
        return m_elementName;
    }

    /** The storage name of the element the path runs through. */
    public String getStorageName()
    {
        return m_elementName;
    }

    /** The logical name of that element: the path searched up to it. */
    public String getLogicalName()
    {
        return m_path;
    }
}
