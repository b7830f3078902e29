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
        }
        catch (AxisFault af)
        {
            if (mc.getProperty("COM_SONIC_WS_AXISFAULT") == null)
                mc.setProperty("COM_SONIC_WS_AXISFAULT", af);
            throw af;
        }
    }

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
        if (DebugObjects.getHandlerDebug().getDebug())
            DebugObjects.getHandlerDebug().debug(s + " " + (mc == null ? "null" : Integer.toString(mc.hashCode())));
    }
}
