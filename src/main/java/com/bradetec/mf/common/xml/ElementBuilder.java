package com.bradetec.mf.common.xml;

import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IAttributeSetType;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.Reference;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Writes one element in the XML form XMLDocumentHandler imports. Without a writer of its own
 * the result is a whole document, under a Domain element when a directory service is set.
 */
public class ElementBuilder
{
    private final IElement m_element;
    private final XMLStringWriter m_writer;
    private final boolean m_document;
    protected IDirectoryAdminService m_directoryService;

    /**
     * @param writer the writer to add the element to; null to build a document of its own
     */
    public ElementBuilder(IElement element, XMLStringWriter writer)
    {
        m_element = element;
        // Only a builder that owns its writer writes the document start and end. With a shared
        // writer, the caller writes them.
        m_document = writer == null;
        m_writer = writer == null ? new XMLStringWriter() : writer;
    }

    public void setDirectoryService(IDirectoryAdminService directoryService)
    {
        m_directoryService = directoryService;
    }

    public void init()
    {
        if (m_document)
            startDocument(m_writer, m_directoryService);
        writeElement(m_writer, m_element);
        if (m_document)
            endDocument(m_writer, m_directoryService);
    }

    public String getXMLString()
    {
        return m_writer.toString();
    }

    static void startDocument(XMLStringWriter writer, IDirectoryAdminService ds)
    {
        // The Domain element carries the service's domain name. A Validator given another domain
        // name refuses the document.
        if (ds != null)
            writer.startElement("Domain", new String[] {"name", ds.getDomain()}, false);
        else
            writer.startElement("ConfigElements", new String[0], false);
    }

    static void endDocument(XMLStringWriter writer, IDirectoryAdminService ds)
    {
        // Must choose the same tag as startDocument, so both calls must get the same service, or
        // both null.
        writer.endElement(ds != null ? "Domain" : "ConfigElements");
    }

    static void writeElement(XMLStringWriter writer, IElement element)
    {
        IElementIdentity id = element.getIdentity();
        writer.startElement("ConfigElement", new String[0], false);
        // ElementID is written as an element with no content, with name, type and release version
        // as attributes.
        writer.startElement("ElementID", new String[] {"name", id.getName(), "type", id.getType(),
                                                       "releaseVersion", id.getReleaseVersion()}, true);
        writer.startElement("AttributeSet", new String[0], false);
        writeSetContent(writer, element.getAttributes());
        writer.endElement("AttributeSet");
        writer.endElement("ConfigElement");
    }

    private static void writeSetContent(XMLStringWriter writer, IAttributeSet set)
    {
        // Set types are written before any attribute of the set.
        String[] types = set.getAllTypeNames();
        for (int i = 0; i < types.length; i++)
            writeType(writer, set.getAttributeSetType(types[i]));
        // Copied into a TreeMap so attributes come out sorted by name, giving the same text for
        // the same element whatever the HashMap order.
        TreeMap attributes = new TreeMap(set.getAttributes());
        Iterator names = attributes.keySet().iterator();
        while (names.hasNext())
        {
            String name = (String) names.next();
            Object value = attributes.get(name);
            if (value instanceof IAttributeSet)
            {
                // A nested set gives its type, then its name as an AttributeName element with no
                // content, then its own content.
                writer.startElement("AttributeSet", new String[] {"type", ((IAttributeSet) value).getTypeName()}, false);
                writer.startElement("AttributeName", new String[] {"name", name}, true);
                writeSetContent(writer, (IAttributeSet) value);
                writer.endElement("AttributeSet");
            }
            else if (value instanceof IAttributeList)
            {
                writer.startElement("AttributeList", new String[0], false);
                writer.startElement("AttributeName", new String[] {"name", name}, true);
                writeListContent(writer, (IAttributeList) value);
                writer.endElement("AttributeList");
            }
            else
                writeValue(writer, "Attribute", name, value);
        }
    }

    private static void writeType(XMLStringWriter writer, IAttributeSetType type)
    {
        writer.startElement("AttributeSetType", new String[] {"name", type.getName()}, false);
        String[] names = type.getAttributeNames();
        for (int i = 0; i < names.length; i++)
            writer.startElement("AttributeName", new String[] {"name", names[i]}, true);
        writer.endElement("AttributeSetType");
    }

    private static void writeListContent(XMLStringWriter writer, IAttributeList list)
    {
        String[] types = list.getAllTypeNames();
        for (int i = 0; i < types.length; i++)
            writeType(writer, list.getAttributeSetType(types[i]));
        // List items keep their positions and have no names.
        for (int i = 0; i < list.getCount(); i++)
        {
            Object item = list.getItem(i);
            if (item instanceof IAttributeSet)
            {
                writer.startElement("AttributeSet", new String[] {"type", ((IAttributeSet) item).getTypeName()}, false);
                writeSetContent(writer, (IAttributeSet) item);
                writer.endElement("AttributeSet");
            }
            else if (item instanceof IAttributeList)
            {
                writer.startElement("AttributeList", new String[0], false);
                writeListContent(writer, (IAttributeList) item);
                writer.endElement("AttributeList");
            }
            else
                writeValue(writer, "ListItem", null, item);
        }
    }

    /**
     * A simple value; strings go in a CDATA section so any text survives.
     */
    private static void writeValue(XMLStringWriter writer, String tag, String name, Object value)
    {
        // Strings are the only values with element content. Every other type becomes an empty
        // element with a value attribute.
        if (value instanceof String)
        {
            writer.startElement(tag, new String[] {"name", name, "type", "string"}, false);
            writer.cdata((String) value);
            writer.endElement(tag);
            return;
        }
        String type;
        String text;
        if (value instanceof Integer)
        {
            type = "integer";
            text = value.toString();
        }
        else if (value instanceof Long)
        {
            type = "long";
            text = value.toString();
        }
        else if (value instanceof Boolean)
        {
            type = "boolean";
            text = value.toString();
        }
        else if (value instanceof BigDecimal)
        {
            type = "bigdecimal";
            text = value.toString();
        }
        else if (value instanceof Reference)
        {
            type = "reference";
            // A reference keeps only its element name.
            text = ((Reference) value).getElementName();
        }
        else if (value instanceof byte[])
        {
            type = "bytes";
            // Two hex digits per byte, read back by ByteStringConverter.getBytesFromString.
            text = ByteStringConverter.getStringFromBytes((byte[]) value);
        }
        else if (value instanceof Date)
        {
            type = "date";
            // Dates are written in toGMTString form, always in GMT whatever the local time zone.
            text = ((Date) value).toGMTString();
        }
        else
            return;
        // Values of any other type, null included, returned above without being written and
        // without an error.
        writer.startElement(tag, new String[] {"name", name, "type", type, "value", text}, true);
    }
}
