package com.bradetec.util.msgutil.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.bradetec.util.msgutil.ConverterException;
import com.bradetec.util.msgutil.XmlToJMSMessageConverter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.jms.Queue;
import javax.jms.TextMessage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import progress.message.jclient.Part;
import progress.message.jimpl.xmessage.MultipartMessage;
import progress.message.jimpl.xmessage.XMLMessage;

/** The XML form of a message turned into the client library's JMS messages (no broker needed). */
class XmlToJmsConverterTest
{
    final XmlToJMSMessageConverter conv = new XmlToJMSMessageConverterImpl();

    @Test
    void textMessageWithHeadersAndTypedProperties() throws Exception
    {
        String xml = "<m:message xmlns:m='urn:x' type='TextMessage'>"
            + "<m:header name='JMSPriority' value='7'/>"
            + "<m:header name='JMSReplyTo' value='replies' dest-type='Queue'/>"
            + "<m:header name='JMSCorrelationID' value='order-42'/>"
            + "<m:header name='count' java-type='java.lang.Long'>12</m:header>"
            + "<m:header name='n' java-type='java.lang.Integer' value='3'/>"
            + "<m:header name='region' value='emea'/>"
            + "<m:body content-type='text/plain' content-id='b1'>hello</m:body></m:message>";
        assertTrue(conv.isMessage(BuilderFactory.newBuilder().parse(new ByteArrayInputStream(xml.getBytes()))));
        TextMessage m = (TextMessage) conv.createMessage(xml);
        assertEquals("hello", m.getText());
        assertEquals(7, m.getJMSPriority());
        assertEquals("order-42", m.getJMSCorrelationID());
        assertEquals("replies", ((Queue) m.getJMSReplyTo()).getQueueName());
        assertEquals(Long.valueOf(12), m.getObjectProperty("count"));
        assertEquals(Integer.valueOf(3), m.getObjectProperty("n"));
        assertEquals("emea", m.getStringProperty("region"));
        assertEquals("text/plain", m.getStringProperty("Content-Type"));

        XMLMessage x = (XMLMessage) conv.createMessage(new ByteArrayInputStream(
            "<message type='XMLMessage'><body><order><id>1</id></order></body></message>".getBytes()));
        assertEquals("<order><id>1</id></order>", x.getText());

        javax.jms.Message plain = conv.createMessage("<message type='Message'><header name='JMSType' value='ping'/></message>");
        assertEquals("ping", plain.getJMSType());

        ConverterException e = assertThrows(ConverterException.class,
            () -> conv.createMessage("<message type='MapMessage'/>"));
        assertFalse(conv.isMessage(BuilderFactory.newBuilder().parse(new ByteArrayInputStream("<other/>".getBytes()))));
        assertNotNull(e.getMessage());
    }

    @Test
    void textMessageWithAnEmptyBody() throws Exception
    {
        assertEquals("", ((TextMessage) conv.createMessage("<message type='TextMessage'><body/></message>")).getText());
    }

    @Test
    void multipartMessageWithInlineXmlAndFileParts(@TempDir File dir) throws Exception
    {
        File f = new File(dir, "note.txt");
        Files.write(f.toPath(), "caf\u00e9 note".getBytes(StandardCharsets.UTF_8));
        String xml = "<message type='MultipartMessage'>"
            + "<part content-type='text/plain' content-id='p1' x-origin='shop'>first</part>"
            + "<part content-type='text/xml' content-id='p2'><order id='9'/></part>"
            + "<part content-type='text/plain; charset=UTF-8' content-id='p3' file-ref='" + f.toURI() + "'/>"
            + "</message>";
        MultipartMessage m = (MultipartMessage) conv.createMessage(xml);
        assertEquals(3, m.getPartCount());
        Part p1 = m.getPart("p1");
        assertEquals("first", p1.getContent());
        assertEquals("shop", p1.getHeader().getHeaderField("x-origin"));
        assertEquals("<order id=\"9\"/>", m.getPart("p2").getContent());
        assertEquals("caf\u00e9 note", m.getPart("p3").getContent());

        Part alone = conv.createMessagePart("<part content-type='text/plain' content-id='solo'>just me</part>");
        assertEquals("solo", alone.getHeader().getContentId());
        assertEquals("just me", alone.getContent());
        assertThrows(ConverterException.class, () -> conv.createMessagePart(
            "<part content-type='text/plain' file-ref='" + new File(dir, "missing.txt").toURI() + "'/>"));
    }

    @Test
    void messageNamingAnExternalDtdIsReadWithoutIt(@TempDir File dir) throws Exception
    {
        String xml = "<!DOCTYPE message SYSTEM '" + new File(dir, "message.dtd").toURI() + "'>"
            + "<message type='TextMessage'><body>hi</body></message>";
        assertEquals("hi", ((TextMessage) conv.createMessage(xml)).getText());
    }
}
