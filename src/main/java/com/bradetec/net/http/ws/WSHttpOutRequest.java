package com.bradetec.net.http.ws;

import com.bradetec.net.http.HttpOutboundHandler;
import com.bradetec.net.http.MessageHandlingException;
import com.bradetec.net.http.direct.DirectHttpOutRequest;
import com.bradetec.net.http.soap.SOAPUtils;

import java.io.ByteArrayOutputStream;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * An outbound web-service request: the message's SOAP envelope with its HTTP headers, plus the
 * SOAP version (X-HTTP-SOAPVersion) and the routing's signing identity (X.509 alias and key
 * password) used by the security handler.
 */
public class WSHttpOutRequest extends DirectHttpOutRequest
{
    /**
     * This default stays unless the message's sideband data holds a String X-HTTP-SOAPVersion; a
     * value of any other type is ignored.
     */
    private String m_soapVersion = SOAPUtils.SOAP_11;
    private String m_signingCertAlias = null;
    private char[] m_signingCertPwd = null;

    public WSHttpOutRequest()
    {
        super();
    }

    @Override
    public void buildRequest(IMgram msg, HttpOutboundHandler handler) throws MessageHandlingException
    {
        // The superclass request is built first. If it throws, the SOAP version and signing
        // identity are left unset.
        super.buildRequest(msg, handler);

        ISidebandData sd = msg.getSidebandData();
        Object v = (sd == null) ? null : sd.getProperty("X-HTTP-SOAPVersion");
        if (v instanceof String)
            m_soapVersion = (String) v;

        RoutingConnectionInfo rci = (handler == null) ? null : handler.getRoutingConnectionInfo();
        // Without a handler or routing info, the signing alias and password stay null.
        if (rci != null)
        {
            m_signingCertAlias = rci.getX509Alias();
            m_signingCertPwd = rci.getX509Password();
        }
    }

    public String getSoapVersion()
    {
        return m_soapVersion;
    }

    public String getSigningCertAlias()
    {
        return m_signingCertAlias;
    }

    public char[] getSigningCertPrivateKeyPwd()
    {
        return m_signingCertPwd;
    }

    /** The body of a message as the bytes an HTTP request would carry. */
    byte[] contentOf(IMgram mgram) throws Exception
    {
        // handleContent prepares the message's content before contentToStream writes it; nothing
        // else of the request is needed.
        handleContent(mgram);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        contentToStream(bos);
        return bos.toByteArray();
    }
}
