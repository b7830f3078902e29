package com.bradetec.net.http.soap;

import com.bradetec.net.http.direct.DirectHttpInResponse;

import java.io.OutputStream;

import org.apache.axis.Message;
import org.apache.axis.soap.SOAPConstants;
import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

/**
 * The HTTP response to a SOAP request: a SOAP envelope (empty on success, a fault on failure) in
 * the SOAP version of the request.
 */
public class SoapHttpInResponse extends DirectHttpInResponse
{
    protected Message m_axisMessage = null;
    /**
     * Null until set, or until first derived by getSoapVersion.
     */
    private String m_soapVersion = null;

    public SoapHttpInResponse(HttpResponse res)
    {
        super(res);
    }

    /**
     * The SOAP version of the response: the one set, else the request's (SOAP 1.2 when it was
     * posted as application/soap+xml), else SOAP 1.1.
     */
    public String getSoapVersion()
    {
        if (m_soapVersion == null)
        {
            // With no response or request, the version falls back to SOAP 1.1.
            HttpRequest req = (m_res == null) ? null : m_res.getHttpRequest();
            String ct = (req == null) ? null : req.getContentType();
            // application/soap+xml in any case, with or without parameters, means 1.2; text/xml
            // and anything else mean 1.1.
            m_soapVersion = (ct != null && ct.toLowerCase().startsWith("application/soap+xml"))
                ? SOAPUtils.SOAP_12 : SOAPUtils.SOAP_11;
        }
        return m_soapVersion;
    }

    public void setSoapVersion(String soapVersion)
    {
        // A null version is ignored, so the derived one stays in use.
        if (soapVersion != null)
            m_soapVersion = soapVersion;
    }

    public Message getAxisMessage()
    {
        return m_axisMessage;
    }

    /** Writes the message as the response body with the given status. */
    public void buildResponse(Message msg, int statusCode)
        throws Exception
    {
        // The status is set before any body is written.
        setCode(statusCode);
        SOAPConstants sc = SOAPUtils.getSoapConstants(getSoapVersion());
        // The content type follows the version, for example text/xml; charset=utf-8 for SOAP 1.1.
        m_res.setContentType(sc.getContentType() + "; charset=utf-8");
        OutputStream os = getOutputStream();
        msg.writeTo(os);
        os.flush();
    }

    /** An empty envelope with the given status. */
    public void buildSuccessResponse(int statusCode)
    {
        try
        {
            m_axisMessage = SOAPUtils.createEmptyMessage(SOAPUtils.getSoapConstants(getSoapVersion()));
            buildResponse(m_axisMessage, statusCode);
        }
        catch (Exception e)
        {
            // If even an empty envelope cannot be written, a plain 500 with the error text is
            // sent.
            createResponse(HttpResponse.__500_Internal_Server_Error, e.getMessage());
        }
    }

    /** A SOAP fault made from the exception, with status 500. */
    public void createResponse(Throwable t)
    {
        try
        {
            m_axisMessage = SOAPUtils.buildFaultMessage(getSoapVersion(), t);
            buildResponse(m_axisMessage, HttpResponse.__500_Internal_Server_Error);
        }
        catch (Exception e)
        {
            // The plain 500 carries the original error's text, not that of the failure to build
            // the fault.
            createResponse(HttpResponse.__500_Internal_Server_Error, t.getMessage());
        }
    }
}
