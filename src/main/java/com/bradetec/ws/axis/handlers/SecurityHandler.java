package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.security.wss4j.WSSInboundHandler;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;

/**
 * WS-Security in the web-service chains: the messages that come in (service requests on the
 * server side, replies on the client side) are checked by the WSS inbound handler against the
 * security policy in force. Messages forwarded by a neighbour broker, already checked there
 * (COM_SONIC_WSS_SUPRESS), are let through.
 */
public class SecurityHandler extends UniversalHandler
{
    /**
     * Created on first use under getInbound's lock, then shared by every message passing this
     * handler instance.
     */
    private WSSInboundHandler m_inbound = null;

    private synchronized WSSInboundHandler getInbound()
    {
        if (m_inbound == null)
            m_inbound = new WSSInboundHandler();
        return m_inbound;
    }

    private static boolean suppressed(MessageContext mc)
    {
        // Only the String "true" suppresses the check; a Boolean true or any other value does not.
        return "true".equals(mc.getProperty("COM_SONIC_WSS_SUPRESS"));
    }

    public void handleServerRequest(MessageContext mc) throws AxisFault
    {
        debug("SecurityHandler:handleServerRequest", mc);
        // A request with no SOAP envelope goes on without the security check.
        if (suppressed(mc) || !HandlerUtils.hasSOAPEnvelope(mc.getRequestMessage()))
            return;
        getInbound().handleServerRequest(mc);
    }

    public void handleClientResponse(MessageContext mc) throws AxisFault
    {
        debug("SecurityHandler:handleClientResponse", mc);
        if (suppressed(mc) || !HandlerUtils.hasSOAPEnvelope(mc.getResponseMessage()))
            return;
        getInbound().handleClientResponse(mc);
    }
}
