// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk.helpers;

import com.actional.lg.interceptor.sdk.ClientInteraction;
import com.actional.lg.interceptor.sdk.ServerInteraction;
import com.actional.lg.interceptor.sdk.SiteStub;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** The correlation header that carries a flow from a sender to its receiver. */
public class InterHelpBase
{
    /** The header of a sending interaction: its flow and interaction, Base64. */
    public static String writeHeader(ClientInteraction ci)
    {
        return Base64.getEncoder().encodeToString((ci.getFlowID() + "|" + ci.getInteractionID()).getBytes(StandardCharsets.UTF_8));
    }

    /** Joins the receiving interaction to the flow of the header. */
    public static void readHeader(String header, ServerInteraction si)
    {
        si.continueFrom((SiteStub) SiteStub.deserialize(Base64.getDecoder().decode(header)));
    }
}
