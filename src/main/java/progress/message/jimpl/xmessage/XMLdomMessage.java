package progress.message.jimpl.xmessage;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/**
 * The DOM side of an XMLMessage: builds, parses and writes the message's document. XMLMessage
 * loads the implementation by class name (XMLdomMessageImpl by default).
 */
public interface XMLdomMessage
{
    /**
     * Returns the document this message holds; parse replaces it.
     */
    public Document getDocument() throws JMSException;

    public void setDocument(Document document) throws JMSException;

    /** Writes the document as UTF-8 XML text. */
    public void marshal(OutputStream out) throws JMSException;

    /** Replaces the document with the one parsed from the stream. */
    public void parse(InputStream in) throws JMSException;

    public String getDocumentBuilderFactory();

    /**
     * Takes a class name rather than a factory instance; getDocumentBuilderFactory returns that
     * name.
     */
    public void setDocumentBuilderFactory(String classname);

    public void setNamespaceAware(boolean aware);

    public boolean isNamespaceAware();
}
