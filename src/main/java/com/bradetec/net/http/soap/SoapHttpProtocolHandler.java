package com.bradetec.net.http.soap;

import com.bradetec.net.http.HttpClientContext;
import com.bradetec.net.http.HttpConfigInfo;
import com.bradetec.net.http.HttpInRequest;
import com.bradetec.net.http.HttpInResponse;
import com.bradetec.net.http.direct.DirectHttpProtocolHandler;

import org.mortbay.http.HttpRequest;
import org.mortbay.http.HttpResponse;

import progress.message.util.DebugState;

/**
 * Inbound HTTP handler for SOAP requests: a POSTed SOAP envelope is checked, then sent to its JMS
 * destination as the direct handler does; a body that is no SOAP envelope is answered with a
 * SOAP fault.
 */
public class SoapHttpProtocolHandler extends DirectHttpProtocolHandler
{
    public SoapHttpProtocolHandler(HttpConfigInfo config)
    {
        super(config);
        if (DebugState.GLOBAL_DEBUG_ON)
            debugName("SoapHttpProtocolHandler " + config.toString());
    }

    public HttpInRequest getInRequest(HttpRequest req)
    {
        return new SoapHttpInRequest(req);
    }

    public HttpInResponse getInResponse(HttpResponse res)
    {
        return new SoapHttpInResponse(res);
    }

    public void service(HttpInRequest req, HttpInResponse res, HttpClientContext httpContext)
    {
        // Only a POST carries an envelope; other methods go straight to direct handling.
        if (req.isPost())
        {
            // These casts hold because getInRequest and getInResponse create the SOAP types.
            SoapHttpInRequest request = (SoapHttpInRequest) req;
            SoapHttpInResponse response = (SoapHttpInResponse) res;
            try
            {
                // Parsing before direct handling lets a bad body be answered as a SOAP fault, and
                // makes the response use the request's SOAP version.
                request.createSoapMessage();
                response.setSoapVersion(request.getSoapVersion());
            }
            catch (Exception e)
            {
                if (DEBUG) debug("not a SOAP request: " + e.getMessage());
                // Returns after the fault, so the body is never forwarded to JMS.
                response.createResponse(e);
                return;
            }
        }
        super.service(req, res, httpContext);
    }
}
