package com.bradetec.ws.rm.common;

import org.apache.axis.MessageContext;

/**
 * Tests on WS-RM action URIs.
 */
public class RMUtils
{
    private static final String[] RM_NAMESPACES = {
        "http://schemas.xmlsoap.org/ws/2005/02/rm",
        "http://schemas.xmlsoap.org/ws/2004/03/rm"
    };

    private RMUtils()
    {
    }

    /**
     * True when the action (quoted or not) is one of the WS-RM protocol actions.
     */
    public static boolean isRMAction(String action)
    {
        if (action == null)
            return false;
        String a = action.trim();
        // Strips one pair of enclosing double quotes. The length check keeps a lone quote
        // character from being treated as both the opening and the closing quote.
        if (a.length() > 1 && a.startsWith("\"") && a.endsWith("\""))
            a = a.substring(1, a.length() - 1);
        for (int i = 0; i < RM_NAMESPACES.length; i++)
        {
            // The trailing slash requires an action below the namespace; the bare namespace URI
            // does not match.
            if (a.startsWith(RM_NAMESPACES[i] + "/"))
                return true;
        }
        return false;
    }

    /**
     * True when the request of the context carried a WS-RM protocol action (CreateSequence,
     * TerminateSequence, a stand-alone acknowledgement...), which the RM handler has answered
     * itself, so that nothing is left to deliver.
     */
    public static boolean hasConsumedRMRequestAction(MessageContext mc)
    {
        // A null context is not an RM request.
        if (mc == null)
            return false;
        return isRMAction(mc.getSOAPActionURI());
    }
}
