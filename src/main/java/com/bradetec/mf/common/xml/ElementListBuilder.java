package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IElement;

/**
 * Writes a list of elements as one XML document.
 */
public class ElementListBuilder
{
    private final IElement[] m_elements;
    private final XMLStringWriter m_writer = new XMLStringWriter();
    private IDirectoryAdminService m_directoryService;

    public ElementListBuilder(IElement[] elements)
    {
        m_elements = elements;
    }

    public void setDirectoryService(IDirectoryAdminService directoryService)
    {
        m_directoryService = directoryService;
    }

    /**
     * Elements are written in array order under one Domain or ConfigElements element. An empty
     * array gives just that element.
     */
    public void init()
    {
        ElementBuilder.startDocument(m_writer, m_directoryService);
        for (int i = 0; i < m_elements.length; i++)
            ElementBuilder.writeElement(m_writer, m_elements[i]);
        ElementBuilder.endDocument(m_writer, m_directoryService);
    }

    public String getXMLString()
    {
        return m_writer.toString();
    }
}
