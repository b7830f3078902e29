package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.addressing.AddressingUtils;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.message.addressing.MessageID;
import org.apache.axis.message.addressing.RelatesTo;

/**
 * Carries WS-Addressing information over to the JMS side. For a service request: whether the
 * reply goes back on the HTTP connection (no ReplyTo, or the anonymous address), which makes a
 * request/response operation wait for a content reply, and the request's MessageID as message
 * exchange correlator. For a reply: the MessageID of the request it relates to.
 */
public class AddressingToJMSHandler extends UniversalHandler
{
    private static AddressingHeaders headers(MessageContext mc, String property)
    {
        Object o = mc.getProperty(property);
        return (o instanceof AddressingHeaders) ? (AddressingHeaders) o : null;
    }

    public void handleServerRequest(MessageContext mc) throws AxisFault
    {
        debug("AddressingToJMSHandler:handleServerRequest", mc);
        AddressingHeaders ah = headers(mc, "org.apache.axis.message.addressing.REQUEST.HEADERS");
        // With no addressing headers at all, the reply counts as anonymous and goes back on the
        // HTTP connection.
        boolean anonymous = true;
        if (ah != null)
        {
            EndpointReference replyTo = ah.getReplyTo();
            // A ReplyTo without an address counts as anonymous too.
            anonymous = replyTo == null || replyTo.getAddress() == null
                || AddressingUtils.isAnonymousURI(replyTo.getAddress().toString());
            MessageID id = ah.getMessageID();
            // A correlator set earlier in the chain wins; the MessageID only fills an empty one.
            if (id != null && mc.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR") == null)
                mc.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", id.toString());
        }
        mc.setProperty("COM_SONIC_WS_ANONYMOUS_REPLYTO", Boolean.valueOf(anonymous));
    }

    public void handleClientResponse(MessageContext mc) throws AxisFault
    {
        debug("AddressingToJMSHandler:handleClientResponse", mc);
        AddressingHeaders ah = headers(mc, "org.apache.axis.message.addressing.RESPONSE.HEADERS");
        // As on the request side, a correlator that is already set is never overwritten.
        if (ah == null || mc.getProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR") != null)
            return;
        java.util.List relatesTo = ah.getRelatesTo();
        if (relatesTo != null && !relatesTo.isEmpty())
        {
            // Only the first RelatesTo is used, and its relationship type is not checked.
            RelatesTo r = (RelatesTo) relatesTo.get(0);
            if (r.getURI() != null)
                mc.setProperty("COM_SONIC_WS_MESSAGEEXCHANGE_CORRELATOR", r.getURI().toString());
        }
    }
}
