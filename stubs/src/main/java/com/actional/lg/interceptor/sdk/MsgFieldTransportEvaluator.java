// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk;

import java.util.HashMap;

/** Gives message fields from a message's transport headers. */
public class MsgFieldTransportEvaluator
{
    private final HashMap m_headers;

    public MsgFieldTransportEvaluator(HashMap headers)
    {
        m_headers = headers;
    }
}
