package progress.message.jclient;

import javax.jms.JMSException;

import org.w3c.dom.Document;

/** A text message whose body is an XML document, read and set as text or as a DOM document. */
public interface XMLMessage extends TextMessage
{
    public void setDocument(Document document) throws JMSException;

    public Document getDocument() throws JMSException;
}
