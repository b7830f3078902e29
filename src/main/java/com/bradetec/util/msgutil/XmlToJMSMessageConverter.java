package com.bradetec.util.msgutil;

import java.io.InputStream;

import javax.jms.Message;

import org.w3c.dom.Document;

import progress.message.jclient.Part;

/**
 * Makes JMS messages, and parts of multipart messages, from their XML form (see
 * com.bradetec.util.msgutil.impl.XmlToJMSMessageConverterImpl).
 */
public interface XmlToJMSMessageConverter
{
    /**
     * True when the document's root element is a message of the XML form.
     */
    public boolean isMessage(Document document);

    /**
     * The document's root element must be the message element itself.
     */
    public Message createMessage(Document document) throws ConverterException;

    public Message createMessage(InputStream inputStream) throws ConverterException;

    public Message createMessage(String content) throws ConverterException;

    /**
     * A part is built from a part element whose attributes give its content type, content id and
     * headers.
     */
    public Part createMessagePart(Document document) throws ConverterException;

    public Part createMessagePart(InputStream inputStream) throws ConverterException;

    public Part createMessagePart(String content) throws ConverterException;
}
