package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;

/**
 * An Axis handler that can sit in both client (outbound) and server (inbound) chains, on either
 * side of the pivot: invoke and onFault are dispatched to the method of the current leg. A fault
 * thrown by a leg is recorded in the context (COM_SONIC_WS_AXISFAULT) for the fault callbacks.
 */
public abstract class UniversalHandler extends BasicHandler
{
    public void invoke(MessageContext mc) throws AxisFault
    {
        // The before-advice runs ahead of the leg; for handlers other than security and RM it is
        // null and advise does nothing.
        com.bradetec.interceptor.SimpleContext event = advise(null, mc);
        try
        {
            if (mc.isClient())
            {
                if (mc.getPastPivot())
                    handleClientResponse(mc);
                else
                    handleClientRequest(mc);
            }
            else
            {
                if (mc.getPastPivot())
                    handleServerResponse(mc);
                else
                    handleServerRequest(mc);
            }
            // The after-advice runs only when the leg returns normally; a fault skips it.
            advise(event, mc);
        }
        catch (AxisFault af)
        {
            // Only the first fault is recorded, so the fault callbacks see the earliest one rather
            // than a later one it caused.
            if (mc.getProperty("COM_SONIC_WS_AXISFAULT") == null)
                mc.setProperty("COM_SONIC_WS_AXISFAULT", af);
            throw af;
        }
    }

    /**
     * Tells the interceptors of the SOAP pointcut of a leg of the security and RM handlers: before
     * it (event null; returns the event's context) and after it. Inbound legs are the server's
     * requests and the client's responses.
     */
    private com.bradetec.interceptor.SimpleContext advise(com.bradetec.interceptor.SimpleContext event, MessageContext mc)
    {
        // Only security and RM handlers are advised; every other subclass gets null in both calls.
        boolean security = this instanceof SecurityHandler;
        if (!security && !(this instanceof RMHandler))
            return null;
        boolean before = event == null;
        if (before)
        {
            event = new com.bradetec.interceptor.SimpleContext();
            event.setProperty("MessageContext", mc);
        }
        // Inbound when both flags are equal: client past the pivot (the reply, true == true) or
        // server before it (the request, false == false).
        boolean inbound = mc.isClient() == mc.getPastPivot();
        com.bradetec.interceptor.advisors.SOAPAdvisor a = com.bradetec.interceptor.advisors.SOAPAdvisor.getInstance();
        if (security && inbound)
        {
            if (before) a.beforeInboundSecurityHandler(event); else a.afterInboundSecurityHandler(event);
        }
        else if (security)
        {
            if (before) a.beforeoutboundSecurityHandler(event); else a.afterOutboundSecurityHandler(event);
        }
        else if (inbound)
        {
            if (before) a.beforeInboundRMHandler(event); else a.afterInboundRMHandler(event);
        }
        else if (before)
            a.beforeOutboundRMHandler(event);
        else
            a.afterOutboundRMHandler(event);
        return event;
    }

    /**
     * Same dispatch as invoke; the default fault callbacks do nothing.
     */
    public void onFault(MessageContext mc)
    {
        if (mc.isClient())
        {
            if (mc.getPastPivot())
                onClientResponseFault(mc);
            else
                onClientRequestFault(mc);
        }
        else
        {
            if (mc.getPastPivot())
                onServerResponseFault(mc);
            else
                onServerRequestFault(mc);
        }
    }

    /**
     * Default legs do nothing, so a subclass overrides only the legs it acts on.
     */
    public void handleClientRequest(MessageContext mc) throws AxisFault
    {
    }

    public void handleClientResponse(MessageContext mc) throws AxisFault
    {
    }

    public void handleServerRequest(MessageContext mc) throws AxisFault
    {
    }

    public void handleServerResponse(MessageContext mc) throws AxisFault
    {
    }

    public void onClientRequestFault(MessageContext mc)
    {
    }

    public void onClientResponseFault(MessageContext mc)
    {
    }

    public void onServerRequestFault(MessageContext mc)
    {
    }

    public void onServerResponseFault(MessageContext mc)
    {
    }

    protected void debug(String s)
    {
        if (DebugObjects.getHandlerDebug().getDebug())
            DebugObjects.getHandlerDebug().debug(s);
    }

    protected void debug(String s, MessageContext mc)
    {
        // The context's hash code lets the log lines of one message be matched across legs.
        if (DebugObjects.getHandlerDebug().getDebug())
            DebugObjects.getHandlerDebug().debug(s + " " + (mc == null ? "null" : Integer.toString(mc.hashCode())));
    }
}
