// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk;

import java.nio.charset.StandardCharsets;

/** The flow and interaction a later step of the flow continues from; travels as bytes. */
public class SiteStub
{
    final String m_flowID;
    final String m_interactionID;

    SiteStub(String flowID, String interactionID)
    {
        m_flowID = flowID;
        m_interactionID = interactionID;
    }

    public byte[] serializeAsBytes()
    {
        return (m_flowID + "|" + m_interactionID).getBytes(StandardCharsets.UTF_8);
    }

    public static Object deserialize(byte[] data)
    {
        String s = new String(data, StandardCharsets.UTF_8);
        int bar = s.indexOf('|');
        if (bar < 0)
            throw new IllegalArgumentException("Not a site stub");
        return new SiteStub(s.substring(0, bar), s.substring(bar + 1));
    }
}
