package progress.message.jimpl.xmessage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XMLdomMessageTest
{
    static XMLdomMessage parse(String xml) throws Exception
    {
        // XMLMessage loads its DOM side by this class name
        XMLdomMessage dom = (XMLdomMessage) Class.forName("progress.message.jimpl.xmessage.XMLdomMessageImpl")
            .getDeclaredConstructor().newInstance();
        // Set before parse so that the namespace URI checked below is known.
        dom.setNamespaceAware(true);
        dom.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return dom;
    }

    @Test
    void bodyParsedAndMarshalledBack() throws Exception
    {
        // The non-ASCII é checks that the bytes marshal writes decode back as UTF-8.
        XMLdomMessage dom = parse("<o:order xmlns:o='urn:o' id='7'><item>caf\u00e9</item></o:order>");
        assertEquals("urn:o", dom.getDocument().getDocumentElement().getNamespaceURI());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        dom.marshal(out);
        XMLdomMessage again = parse(out.toString("UTF-8"));
        assertEquals("caf\u00e9", again.getDocument().getElementsByTagName("item").item(0).getTextContent());
        assertEquals("7", again.getDocument().getDocumentElement().getAttribute("id"));
    }

    @Test
    void cloneLeavesTheOriginalItsDocument() throws Exception
    {
        XMLMessage m = new XMLMessage();
        m.setText("<order><item>a</item></order>");
        // The document is fetched before cloning so the original already holds a parsed one; the
        // copy must not take it away from the original.
        m.getDocument();
        XMLMessage copy = (XMLMessage) m.clone();
        assertEquals("a", m.getDocument().getElementsByTagName("item").item(0).getTextContent());
        assertEquals("a", copy.getDocument().getElementsByTagName("item").item(0).getTextContent());
    }

    @Test
    void externalEntitiesAreNotRead() throws Exception
    {
        String xml = "<!DOCTYPE a [<!ENTITY x SYSTEM 'file:///etc/hostname'>]><a>&x;</a>";
        // The entity points at a local file; empty text shows it was not expanded into the
        // document.
        assertEquals("", parse(xml).getDocument().getDocumentElement().getTextContent());
    }
}
