package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;

/**
 * Writes a directory of the directory service, with its sub-directories and elements, as one
 * XML document: a Directory element for each directory, followed by its elements.
 */
public class DirectoryBuilder
{
    private final String m_directoryName;
    /**
     * The output builds up here. getXMLString returns it after init.
     */
    private final XMLStringWriter m_writer = new XMLStringWriter();
    private IDirectoryAdminService m_directoryService;

    public DirectoryBuilder(String directoryName)
    {
        m_directoryName = directoryName;
    }

    public void setDirectoryService(IDirectoryAdminService directoryService)
    {
        m_directoryService = directoryService;
    }

    public void init() throws DirectoryServiceException
    {
        // Checked before anything is written, so a failed init leaves the writer empty.
        if (m_directoryService == null)
            throw new DirectoryServiceException("No directory service to export " + m_directoryName + " from.");
        ElementBuilder.startDocument(m_writer, m_directoryService);
        writeDirectory(m_directoryName);
        ElementBuilder.endDocument(m_writer, m_directoryService);
    }

    private void writeDirectory(String directoryName) throws DirectoryServiceException
    {
        // The root "/" gets no Directory element, and its elements sit straight under the document
        // element. Other directories get a Directory element with no end tag, followed by their
        // elements rather than nesting them.
        if (!directoryName.equals("/"))
            m_writer.startElement("Directory", new String[] {"name", directoryName}, true);
        IElementIdentity[] elements = m_directoryService.listElements(directoryName);
        for (int i = 0; i < elements.length; i++)
        {
            // A null element is skipped, so the listing and the reads need not agree.
            IDirElement element = m_directoryService.getElement(elements[i].getName(), false);
            if (element != null)
                ElementBuilder.writeElement(m_writer, element);
        }
        // Each directory's elements come before its sub-directories, which are walked depth first.
        IDirIdentity[] directories = m_directoryService.listDirectories(directoryName);
        for (int i = 0; i < directories.length; i++)
            writeDirectory(directories[i].getName());
    }

    public String getXMLString()
    {
        return m_writer.toString();
    }
}
