/*
 * Builds the SOAP body of the reply to an inbound web-service request, using the SOAP version of
 * the request. A success reply gets an empty envelope, and a destination lookup failure gets a
 * SOAP fault with status 500. If building fails, the exception is only printed to standard output
 * and no response is built.
 */
package com.bradetec.net.http.ws;

import com.bradetec.net.http.DestinationLookupException;
import com.bradetec.net.http.soap.SOAPUtils;
import com.bradetec.net.http.soap.SoapHttpInResponse;

import org.mortbay.http.HttpResponse;

public class WSHttpInResponse extends SoapHttpInResponse
{

    /**
     * Standard Constructor
     * @param res the mort bay http response to wrap
     */
    public WSHttpInResponse(HttpResponse res)
    {
        super(res);
    }
    
    
    @Override
    public void buildSuccessResponse(int statusCode)
    {
        
        try
        {
            // The empty message is kept in m_axisMessage before buildResponse, so the response
            // holds the same message that was sent.
            m_axisMessage = SOAPUtils.createEmptyMessage(SOAPUtils.getSoapConstants(getSoapVersion()));
            buildResponse(m_axisMessage, statusCode);
        }
        catch(Exception e)
        {
            System.out.println("Failed to create response " + e.toString());
        }
    }
    

    public void createResponse(DestinationLookupException dle)
    {
        try
        {
            m_axisMessage = SOAPUtils.buildFaultMessage(getSoapVersion(), dle);
            // Lookup failures always get HTTP 500, whatever the fault holds.
            buildResponse(m_axisMessage, 500);
        }
        catch(Exception e)
        {
            System.out.println("Failed to create response " + e.toString());
        }
    }
    

}
