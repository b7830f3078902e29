package com.bradetec.net.http.soap;

import com.bradetec.net.http.ConfigurationException;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.HttpOutRequest;
import com.bradetec.net.http.HttpOutResponse;
import com.bradetec.net.http.HttpServiceException;
import com.bradetec.net.http.direct.DirectHttpOutRequest;
import com.bradetec.net.http.direct.DirectHttpOutboundHandler;

import java.net.URLConnection;

import progress.message.broker.RoutingConnectionInfo;
import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * Outbound HTTP handler for messages sent as SOAP (X-HTTP-ReplyAsSOAP, or a WS message policy):
 * the message body, a SOAP envelope, is posted as is; a failed exchange that expects a reply is
 * answered with a SOAP fault instead of a plain message.
 */
public class SoapHttpOutboundHandler extends DirectHttpOutboundHandler
{
    public SoapHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config)
        throws ConfigurationException, HttpServiceException
    {
        // never delegate again: this is the delegate
        super(connectInfo, config, true);
    }

    public SoapHttpOutboundHandler(RoutingConnectionInfo connectInfo, HttpConfigInfo config, boolean suppressDelegate)
        throws ConfigurationException, HttpServiceException
    {
        // suppressDelegate is ignored; delegation is always suppressed.
        super(connectInfo, config, true);
    }

    @Override
    public HttpOutRequest getHttpOutRequest(IMgram m)
    {
        // The body is already an envelope, so it is posted as a plain direct request.
        return new DirectHttpOutRequest();
    }

    @Override
    public HttpOutResponse getHttpOutResponse(IMgram m)
    {
        // The SOAP response type is what lets buildErrorResponse set an internal fault.
        return new SoapHttpOutResponse();
    }

    /** A reply is expected and the exchange failed. */
    @Override
    public boolean shouldReplyFault(HttpLock lock, IMgram m)
    {
        int code = lock.getErrorType();
        // Only 200 and 202 count as success; any other status, even another 2xx such as 204, is
        // answered with a fault when a reply is expected.
        return lock.getContentReplyExpected() && code != 200 && code != 202;
    }

    @Override
    public void buildErrorResponse(HttpLock lock, IMgram msg, URLConnection con, HttpOutResponse response)
    {
        // When no reply is expected, errors are handled as in the direct protocol.
        if (!shouldReplyFault(lock, msg))
        {
            super.buildErrorResponse(lock, msg, con, response);
            return;
        }
        try
        {
            if (response instanceof SoapHttpOutResponse)
                ((SoapHttpOutResponse) response).setInternalFault(getSoapVersion(msg), lock.getMessage());
            // Uses the internal fault when one was set; otherwise the remote content.
            response.buildResponse(response, con, this);
            // The dead-message reason and explanation from the lock go with the reply.
            response.setUndeliverdReason(lock.getDmqReason());
            response.setUndeliverdExplanation(lock.getDmqMessage());
        }
        catch (HttpServiceException exc)
        {
            // A failure to build the reply replaces the lock's error code with 610 and its message
            // with the failure text.
            lock.setError(610);
            lock.setMessage(exc.getMessage());
        }
    }

    /** The SOAP version the message names in X-HTTP-SOAPVersion (SOAP 1.1 when unset). */
    protected static String getSoapVersion(IMgram m)
    {
        ISidebandData sd = (m == null) ? null : m.getSidebandData();
        Object v = (sd == null) ? null : sd.getProperty("X-HTTP-SOAPVersion");
        // A property that is not a string also gives SOAP 1.1.
        return (v instanceof String) ? (String) v : SOAPUtils.SOAP_11;
    }
}
