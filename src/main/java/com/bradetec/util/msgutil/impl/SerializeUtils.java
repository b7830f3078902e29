package com.bradetec.util.msgutil.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.activation.MimeType;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Reads part contents: an XML node as text, and the contents of a referenced file as text or bytes.
 */
public class SerializeUtils
{
    private SerializeUtils()
    {
    }

    /**
     * The node as XML text, without an XML declaration.
     */
    public static String serializeNodeAsXml(Node node) throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // The text then holds only the node's markup, fit to be used as part content.
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    /**
     * The stream's contents as text, in the charset the content type names (UTF-8 when it names
     * none).
     */
    public static String getTextContent(InputStream inputStream, String contentType) throws IOException
    {
        Charset charset = StandardCharsets.UTF_8;
        // A malformed content type or an unknown or unsupported charset falls back to UTF-8 rather
        // than failing.
        try
        {
            String name = new MimeType(contentType).getParameter("charset");
            if (name != null)
                charset = Charset.forName(name);
        }
        catch (Exception e)
        {
            // no usable charset: UTF-8
        }
        // Reads the stream to its end; closing it is left to the caller.
        return new String(inputStream.readAllBytes(), charset);
    }

    public static byte[] getBinaryContent(InputStream inputStream) throws IOException
    {
        return inputStream.readAllBytes();
    }
}
