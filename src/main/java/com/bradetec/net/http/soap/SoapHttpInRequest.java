package com.bradetec.net.http.soap;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.PropertyBadValueException;
import com.bradetec.net.http.PropertyMissingException;
import com.bradetec.net.http.direct.DirectHttpInConfig;
import com.bradetec.net.http.direct.DirectHttpInRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TextMessage;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.mortbay.http.HttpRequest;

import progress.message.jclient.Message;

/**
 * An inbound HTTP request whose body is a SOAP envelope. The envelope is parsed once
 * (createSoapMessage); the JMS message made from the request carries the envelope, as the SOAP
 * handlers left it, as its body, and the SOAP version in X-HTTP-SOAPVersion.
 */
public class SoapHttpInRequest extends DirectHttpInRequest
{
    protected SOAPMessage m_soapMessage = null;
    /**
     * SOAP 1.1 until the body is parsed; createSoapMessage then sets the detected version.
     */
    protected String m_soapVersion = SOAPUtils.SOAP_11;
    /** The handler's configuration, remembered when the request's destination is mapped. */
    private DirectHttpInConfig m_defaultConfig = null;

    public SoapHttpInRequest(HttpRequest req)
    {
        super(req);
    }

    public SOAPMessage getSoapMessage()
    {
        return m_soapMessage;
    }

    /** Parses the request body as a SOAP message (once). */
    public SOAPMessage createSoapMessage()
        throws IOException, SOAPException
    {
        // Parsing consumes the body stream, so it is done once and later calls return the same
        // message.
        if (m_soapMessage == null)
        {
            // If the verifier throws, nothing is stored and the version stays as it was.
            SonicSoapVerifier verifier = new SonicSoapVerifier(getInputStream(), req.getContentType());
            m_soapMessage = verifier.getSoapMessage();
            m_soapVersion = verifier.getSoapVersion();
        }
        return m_soapMessage;
    }

    public String getSoapVersion()
    {
        return m_soapVersion;
    }

    @Override
    public Destination getJMSDestination(DirectHttpInConfig config, String requestPath)
        throws MalformedURLException, DestinationLookupException
    {
        // Only the first configuration is kept, so createJMSMessage(null) uses the one the
        // destination was mapped with.
        if (m_defaultConfig == null)
            m_defaultConfig = config;
        return super.getJMSDestination(config, requestPath);
    }

    /**
     * The JMS message of this request, built with the given configuration, or with the handler's
     * when null.
     */
    public Message createJMSMessage(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException
    {
        try
        {
            // A null config falls back to the remembered one.
            return handleMessage(config != null ? config : m_defaultConfig);
        }
        catch (UnsupportedEncodingException e)
        {
            // Callers see encoding failures as MessageHandlingException.
            throw new MessageHandlingException(e.getMessage());
        }
    }

    @Override
    protected Message handleMessage(DirectHttpInConfig config)
        throws JMSException, PropertyBadValueException, PropertyMissingException, MessageHandlingException, UnsupportedEncodingException
    {
        if (m_defaultConfig == null)
            m_defaultConfig = config;
        Hashtable contentMaps = config.getContentMappings();
        Message message = createMessage(contentMaps);
        handleCommonProperties(config);

        byte[] envelope;
        String charset;
        try
        {
            // Parses here when the protocol handler has not done so already.
            if (m_soapMessage == null)
                createSoapMessage();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The written envelope includes any changes the SOAP handlers made to the parsed
            // message.
            m_soapMessage.writeTo(bos);
            envelope = bos.toByteArray();
            Object enc = m_soapMessage.getProperty(SOAPMessage.CHARACTER_SET_ENCODING);
            // Text is decoded with the message's own character set, UTF-8 when none is set, so the
            // text matches the bytes written.
            charset = (enc instanceof String) ? (String) enc : "UTF-8";
        }
        catch (Exception e)
        {
            // IOException, SOAPException and other parse or write errors become
            // MessageHandlingException; only their text is kept.
            throw new MessageHandlingException(e.getMessage());
        }

        // Only text and bytes messages can hold the envelope; the content mappings decide which
        // type was created.
        if (message instanceof TextMessage)
            ((TextMessage) message).setText(new String(envelope, charset));
        else if (message instanceof BytesMessage)
            ((BytesMessage) message).writeBytes(envelope);
        else
            throw new MessageHandlingException("SOAP request maps to an unsupported JMS message type");

        // Outbound SOAP handlers read this property to pick the SOAP version of a fault.
        message.setStringProperty("X-HTTP-SOAPVersion", m_soapVersion);
        return message;
    }
}
