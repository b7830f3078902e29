package com.bradetec.ws.axis.handlers;

import com.bradetec.net.http.HttpLock;
import com.bradetec.net.http.ws.WSHttpOutRequest;
import com.bradetec.net.http.ws.WSHttpOutResponse;
import com.bradetec.net.http.ws.WSHttpOutboundHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

import progress.message.msg.IMgram;

/**
 * Last handler of the outbound response chain: hands the reply (or the bare HTTP status when
 * there is none) back to the outbound handler, which acknowledges the JMS message and delivers a
 * content reply.
 */
public class ApplicationResponseHandler extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        WSHttpOutboundHandler handler = (WSHttpOutboundHandler) mc.getProperty("com.bradetec.net.http.HttpOutboundHandler");
        WSHttpOutResponse response = (WSHttpOutResponse) mc.getProperty("com.bradetec.net.http.HttpOutResponse");
        WSHttpOutRequest request = (WSHttpOutRequest) mc.getProperty("com.bradetec.net.http.HttpOutRequest");
        HttpLock lock = (HttpLock) mc.getProperty("com.bradetec.net.http.HttpLock");
        IMgram mgram = (IMgram) mc.getProperty("progress.message.msg.IMgram");
        // Without handler, response or lock the handler does nothing. Request and mgram may be
        // null and are passed on as they are.
        if (handler == null || response == null || lock == null)
            return;

        // The response message may be null or empty; code and message from the lock are set either
        // way, so a bare HTTP status still reaches the outbound handler.
        response.setAxisResponse(mc.getResponseMessage());
        response.setResponseCode(lock.getErrorType());
        response.setResponseMessage(lock.getMessage());
        handler.onResponse(lock, mgram, request, response);
    }
}
