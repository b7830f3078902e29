package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.direct.DirectHttpOutResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLConnection;

import org.apache.axis.AxisFault;
import org.apache.axis.Message;

/**
 * The reply to an outbound SOAP request. When the request failed before or while the HTTP
 * exchange took place, the reply is a SOAP fault built here (the internal fault) rather than the
 * remote content.
 */
public class SoapHttpOutResponse extends DirectHttpOutResponse
{
    /**
     * Null means the remote content is the reply.
     */
    private byte[] m_internalFault = null;

    public SoapHttpOutResponse()
    {
        super();
    }

    /** Makes the reply a SOAP fault with the given text, in the given SOAP version. */
    public void setInternalFault(String soapVersion, String faultString)
    {
        try
        {
            Message msg = SOAPUtils.buildFaultMessage(soapVersion, new AxisFault(faultString));
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            msg.writeTo(bos);
            m_internalFault = bos.toByteArray();
            // The content type follows the fault's SOAP version.
            setProperty("Content-Type", SOAPUtils.getSoapConstants(soapVersion).getContentType());
        }
        catch (Exception e)
        {
            // When the fault cannot be built, buildResponse falls back to the remote content.
            m_internalFault = null;
        }
    }

    /** The internal fault's envelope, or null when there is none. */
    public InputStream getInternalFaultStream()
    {
        // A new stream on each call, so the fault can be read more than once.
        return (m_internalFault == null) ? null : new ByteArrayInputStream(m_internalFault);
    }

    @Override
    public void buildResponse(HttpOutResponse response, URLConnection connection, HttpOutboundHandler handler)
        throws HttpServiceException
    {
        if (m_internalFault == null)
        {
            super.buildResponse(response, connection, handler);
            return;
        }
        try
        {
            // The reply message is made with the handler's content mappings, as for remote
            // content.
            response.createMessage(handler.getContentMappings());
            response.handleContent(getInternalFaultStream(), -1);
        }
        catch (Exception e)
        {
            // Any failure reaches the caller as HttpServiceException; buildErrorResponse then
            // records it on the lock.
            throw new HttpServiceException(e);
        }
    }
}
