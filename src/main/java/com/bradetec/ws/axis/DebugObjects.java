package com.bradetec.ws.axis;

import progress.message.zclient.DebugObject;

/**
 * The named debug objects of the web-services layer: one per area (handlers, policies, delivery,
 * protocol, the reliable-messaging sender and receiver state machines). Each is switched on
 * through the usual DebugState settings under its name.
 */
public final class DebugObjects
{
    /**
     * Built once at class load and shared by every handler. Renaming one changes the settings key
     * under which its tracing is switched on.
     */
    private static final DebugObject s_handlerDebug = new DebugObject("WSHandlers");
    private static final DebugObject s_policyDebug = new DebugObject("WSPolicy");
    private static final DebugObject s_deliveryDebug = new DebugObject("WSDelivery");
    private static final DebugObject s_protocolDebug = new DebugObject("WSProtocol");
    private static final DebugObject s_senderFSMDebug = new DebugObject("WSRMSenderFSM");
    private static final DebugObject s_receiverFSMDebug = new DebugObject("WSRMReceiverFSM");

    private DebugObjects()
    {
    }

    public static DebugObject getHandlerDebug()
    {
        return s_handlerDebug;
    }

    public static DebugObject getPolicyDebug()
    {
        return s_policyDebug;
    }

    public static DebugObject getDeliveryDebug()
    {
        return s_deliveryDebug;
    }

    public static DebugObject getProtocolDebug()
    {
        return s_protocolDebug;
    }

    public static DebugObject getSenderFSMDebug()
    {
        return s_senderFSMDebug;
    }

    public static DebugObject getReceiverFSMDebug()
    {
        return s_receiverFSMDebug;
    }
}
