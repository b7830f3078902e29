package com.bradetec.mf.common.xml;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.bradetec.mf.common.IDSImport;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.DirIdentity;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.StringReader;
import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.xml.sax.SAXException;

/** Configuration elements imported from their XML form, and exported back to it. */
class XMLImportTest
{
    /**
     * Inside the CDATA "]_MF_]>" stands for "]]>", which CDATA cannot hold; import turns it back
     * (see DESC below). KEY is hex in either case: 0A = 10, fF = -1 as a byte.
     */
    static final String XML =
        "<Domain name='D1'><ConfigElement><ElementID name='/c/e1' type='MF_CONTAINER' releaseVersion='100'/>"
        + "<AttributeSet><Attribute name='HOST' type='string' value='h1'/>"
        + "<Attribute name='PORT' type='integer' value='2506'/>"
        + "<Attribute name='DESC' type='string'><![CDATA[a <b> ]_MF_]> c]]></Attribute>"
        + "<Attribute name='KEY' type='bytes' value='0AfF'/>"
        + "<AttributeSet><AttributeName name='SUB'/><Attribute name='ON' type='boolean' value='true'/></AttributeSet>"
        + "<AttributeList><AttributeName name='L'/><ListItem type='string' value='x'/><ListItem type='long' value='7'/>"
        + "<AttributeSet><Attribute name='N' type='string'/></AttributeSet></AttributeList>"
        + "</AttributeSet></ConfigElement>"
        + "<ConfigElement><ElementID name='/c/ds' type='MF_DIRECTORY_SERVICE' releaseVersion='100'/>"
        + "<AttributeSet/></ConfigElement></Domain>";

    @Test
    void importsElementsWithSetsListsAndTypes() throws Exception
    {
        // The domain argument must match the document's name attribute; "D2" is refused below.
        IDirElement[] elements = ElementFactory.importElementsFromXML(XML, "D1");
        assertEquals(2, elements.length);
        IAttributeSet top = elements[0].getAttributes();
        assertEquals("h1", top.getAttribute("HOST"));
        assertEquals(2506, top.getAttribute("PORT"));
        assertEquals("a <b> ]]> c", top.getAttribute("DESC"));
        assertArrayEquals(new byte[] {10, -1}, (byte[]) top.getAttribute("KEY"));
        assertEquals(Boolean.TRUE, ((IAttributeSet) top.getAttribute("SUB")).getAttribute("ON"));
        IAttributeList list = (IAttributeList) top.getAttribute("L");
        assertEquals("x", list.getItem(0));
        assertEquals(7L, list.getItem(1));
        // An attribute with neither value nor text imports as the empty string.
        assertEquals("", ((IAttributeSet) list.getItem(2)).getAttribute("N"));
        assertEquals("/c/ds", ElementFactory.importElementFromXML(XML, null, "MF_DIRECTORY_SERVICE").getIdentity().getName());
        // With no element of the requested type the result is null, not an exception.
        assertNull(ElementFactory.importElementFromXML(XML, null, "MF_BROKER"));
    }

    @Test
    void exportedElementImportsUnchanged() throws Exception
    {
        Element e = (Element) ElementFactory.createElement("/c/e2", "T", "1");
        IAttributeSet top = e.getAttributes();
        // Holds a CDATA terminator, a CDATA start, '&' and quotes, which the export has to escape
        // for the round trip.
        top.setStringAttribute("S", "x ]]> <![CDATA[ & \"q\"");
        top.setDateAttribute("D", new Date(1700000000000L));
        top.setBytesAttribute("B", new byte[] {1, 2});
        top.setReferenceAttribute("R", new Reference("/c/e1"));
        top.createAttributeList("L").addNewAttributeSetItem().setDecimalAttribute("N", new BigDecimal("1.50"));
        ElementBuilder builder = new ElementBuilder(e, null);
        builder.init();
        Element back = (Element) ElementFactory.importFromXML(builder.getXMLString(), null);
        // An empty delta means every attribute, including the date, bytes, reference and decimal,
        // came back equal.
        assertTrue(e.createDelta(back).emptyDelta());
    }

    @Test
    void importIntoDirectoryServiceCreatesMissingDirectories() throws Exception
    {
        // The mock also implements IDSImport so the parser can hand it each imported element.
        IDirectoryAdminService ds = mock(IDirectoryAdminService.class, withSettings().extraInterfaces(IDSImport.class));
        // Only "/a" exists; every other getIdentity returns the mock's default null, so those
        // directories are created.
        when(ds.getIdentity("/a")).thenReturn(new DirIdentity("/a"));
        Validator parser = new Validator(new StringReader("<Domain name='D1'><Directory name='/a/b/c'/>"
            + "<ConfigElement><ElementID name='/a/b/c/e' type='T' releaseVersion='1'/><AttributeSet/></ConfigElement></Domain>"));
        parser.setDirectoryService(ds);
        parser.setContentHandler("D1");
        parser.parseData();
        verify(ds, never()).createDirectory("/a");
        verify(ds).createDirectory("/a/b");
        verify(ds).createDirectory("/a/b/c");
        ArgumentCaptor<IBasicElement> imported = ArgumentCaptor.forClass(IBasicElement.class);
        verify((IDSImport) ds).importedElement(imported.capture());
        assertEquals("/a/b/c/e", imported.getValue().getIdentity().getName());
    }

    @Test
    void otherDomainOrTextOutsideStringsIsRefused()
    {
        assertThrows(SAXException.class, () -> ElementFactory.importFromXML(XML, "D2"));
        // Text content is taken only for string attributes; an integer with both a value and text
        // is refused.
        String bad = "<ConfigElement><ElementID name='/c/e' type='T' releaseVersion='1'/><AttributeSet>"
            + "<Attribute name='P' type='integer' value='1'><![CDATA[2]]></Attribute></AttributeSet></ConfigElement>";
        assertThrows(SAXException.class, () -> ElementFactory.importFromXML(bad, null));
    }

    @Test
    void documentWithDoctypeImportsWithoutItsDtd() throws Exception
    {
        IDirectoryAdminService ds = mock(IDirectoryAdminService.class, withSettings().extraInterfaces(IDSImport.class));
        // The DTD path does not exist, so the import must not need to load it.
        Validator parser = new Validator(new StringReader("<!DOCTYPE Domain SYSTEM 'no-such-dir/domain.dtd'><Domain name='D1'>"
            + "<ConfigElement><ElementID name='/e' type='T' releaseVersion='1'/><AttributeSet/></ConfigElement></Domain>"));
        parser.setDirectoryService(ds);
        // Imports even without setContentHandler being called.
        parser.parseData();
        verify((IDSImport) ds).importedElement(any());
    }
}
