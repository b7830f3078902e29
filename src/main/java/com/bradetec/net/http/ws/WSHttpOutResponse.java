/*
 * Carries the Axis response message of an outbound web-service call and turns it into the HTTP
 * response and JMS message. buildResponse copies the Axis MIME headers into the response
 * properties and makes sure a Content-Type exists. It then creates the message and streams in
 * either the serialized SOAP envelope or the internal fault stream. handleCopyAllProperties adds
 * reliable-messaging group properties, the SOAP version and the message-exchange correlator to the
 * JMS message. setAxisResponse must be called before buildResponse for any Axis headers or content
 * to be used.
 */
package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.soap.SoapHttpOutResponse;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.common.CreateOperationContext;
import com.bradetec.ws.rm.common.SequenceCapsule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.soap.MimeHeader;

import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.soap.SOAP12Constants;
import org.apache.axis.soap.SOAPConstants;

public class WSHttpOutResponse extends SoapHttpOutResponse
{

    /**
     * When null, buildResponse copies no Axis headers and sends only the internal fault stream.
     */
    private Message     m_axisResponse = null;

    /**
     * Write the outgoing SOAP response, including the required response
     * header fields.
     * @param response the HTTP response being built
     * @param connection the URL connection
     * @param handler the outbound handler to access its configuration
     */
    @Override
    public void buildResponse(HttpOutResponse response, URLConnection connection, HttpOutboundHandler handler)
        throws HttpServiceException
    {
        try
        {
            if (m_axisResponse != null)
            {
                // Headers come from the SOAP part of the Axis message and are copied before
                // createMessage, so they end up in the created message.
                Iterator it = m_axisResponse.getSOAPPart().getAllMimeHeaders();
                String key = null;
                String value = null;
                while (it.hasNext())
                {
                    MimeHeader mh = (MimeHeader)it.next();
                    key = mh.getName();
                    value = mh.getValue();

                    if (key != null && value != null)
                    {
                        // Special case to force Content-Type header to the right place
                        if (key.toLowerCase().equals("Content-Type".toLowerCase()))
                        {
                            // Content-Type and Content-Length are matched ignoring case and never
                            // replace a value the response already has. Either way the loop moves
                            // on without the generic copy below.
                            if (response.getContentType() == null)
                                response.setProperty("Content-Type",value);
                            continue;
                        }
                        // Special case to force Content-Length to the right place
                        if (key.toLowerCase().equals("Content-Length".toLowerCase()))
                        {
                            // A negative content length means none is known yet, so only then is
                            // the Axis value used.
                            if (response.getContentLength() < 0)
                                response.setProperty("Content-Length",value);
                            continue;
                        }
                        response.setProperty(key,value);
                    }
                }
            }
            // Ensure Properties/Headers are set
            if (response.getContentType() == null)
            {
                // A response with no Content-Type from either source is labelled text/xml.
                response.setProperty("Content-Type", "text/xml");
            }

            // We may have copied some of these headers in response.properties
            response.createMessage(handler.getContentMappings());

            // The cast assumes the response is a SoapHttpOutResponse; a ClassCastException is
            // wrapped in HttpServiceException below.
            InputStream internalFaultStream = ((SoapHttpOutResponse)response).getInternalFaultStream();
            InputStream axisStream = null;
            // Axis content wins when there is no internal fault stream or the Axis message has an
            // envelope. For example, an Axis response without an envelope plus a fault stream
            // sends the fault stream. The same Axis response with no fault stream sends an empty
            // body.
            if (m_axisResponse != null && (internalFaultStream == null || HandlerUtils.hasSOAPEnvelope(m_axisResponse)))
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                if (HandlerUtils.hasSOAPEnvelope(m_axisResponse))
                {
                    m_axisResponse.writeTo(baos);
                    axisStream = new ByteArrayInputStream(baos.toByteArray());
                }
                else
                    axisStream = new ByteArrayInputStream(new byte[0]);
            }
                    
            // The Axis stream uses the response's known content length, while the fault stream is
            // sent with -1 because its length is unknown.
            if (axisStream != null)
                response.handleContent(axisStream, response.getContentLength());
            else
                response.handleContent(internalFaultStream, -1);
        }
        catch (Exception e)
        {
            // Any failure, including header or serialization errors, reaches the caller as
            // HttpServiceException.
            throw new HttpServiceException(e);
        }
    }

    @Override
    protected void handleCopyAllProperties()
    {
        super.handleCopyAllProperties();
        // Nothing beyond the inherited properties is added unless an Axis response was set.
        if (m_axisResponse != null)
        {
            MessageContext mc = m_axisResponse.getMessageContext();
            SOAPConstants sc = null;
        	String soapVersion = "SOAP 1.1";
            SequenceCapsule cap = (SequenceCapsule)mc.getProperty("com.bradetec.ws.rm.common.RxSequenceCapsule");
            CreateOperationContext coc = (CreateOperationContext)mc.getProperty("com.bradetec.ws.rm.common.CreateOperationContext");
            String mepCorrelator = (String)mc.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR");
            progress.message.jclient.Message m = this.getMessage();
            // An exception from any setter below skips the remaining steps and is discarded, so
            // the JMS message may be only partly tagged.
            try
            {
                // A receive-side sequence capsule takes precedence. Only without one is the offer
                // context of a create operation used for the return group.
                if (cap != null)
                {
                    m.setStringProperty("JMSXGroupID", cap.getId());
                    // The sequence number from the capsule becomes the JMS group sequence as an
                    // int.
                    m.setIntProperty("JMSXGroupSeq", cap.getNr().intValue());
                    m.setBooleanProperty("JMS_SonicMQ_lastMessageInGroup", cap.getLast());
                    if (cap.getReturnId() != null)
                        m.setStringProperty("X-WS-ReturnGroupID", cap.getReturnId());
                }
                else if (coc != null && coc.getOfferContext() != null)
                {
                    m.setStringProperty("X-WS-ReturnGroupID", coc.getOfferContext().getId());
                }

                // An existing SOAP version property is kept. Otherwise it is "SOAP 1.2" only when
                // the context holds SOAP12Constants, else "SOAP 1.1".
                if (!m.propertyExists("X-HTTP-SOAPVersion"))
                {
                    sc = mc.getSOAPConstants();
                    if (sc != null && sc instanceof SOAP12Constants)
                        soapVersion = "SOAP 1.2";
                	m.setStringProperty("X-HTTP-SOAPVersion", soapVersion);
                }
                
                if (mepCorrelator != null)
                		m.setStringProperty("X-WS-MessageExchangeCorrelator", mepCorrelator);
                
            }
            catch (Exception e)
            {
            }
            
        }
    }

    /**
     * @param axisResponse the m_axisResponse to set
     */
    public void setAxisResponse(Message axisResponse)
    {
        this.m_axisResponse = axisResponse;

    }
    
    /**
     * @return the m_axisResponse
     */
    public Message getAxisResponse()
    {
        return m_axisResponse;
    }
    
    

    /**
     * This method is called by the handler when it receives an undeliverable
     * message to destination.  Implementation may attempt to save as much of
     * the message as possible.
     * @param invalidHeaders the headers that could not be delivered
     */
    @Override
    public void saveUndeliveredHeaders(Hashtable invalidHeaders)
    {
        // Only defers to the inherited behaviour.
        super.saveUndeliveredHeaders(invalidHeaders);
    }
    
}
