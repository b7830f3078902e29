// Stand-in for the class of this name in a monitoring agent's interceptor SDK (no registry serves
// it): a plain in-memory model with only the members the project calls; it reports to no agent.
package com.actional.lg.interceptor.sdk;

/** An interaction on the receiving side; split gives the stub a later step continues from. */
public class ServerInteraction extends Interaction
{
    public static ServerInteraction begin()
    {
        return new ServerInteraction();
    }

    /** Continues the flow of the stub, as its child. */
    public static ServerInteraction begin(SiteStub stub)
    {
        ServerInteraction si = new ServerInteraction();
        si.continueFrom(stub);
        return si;
    }

    /** Joins the flow of the stub, as its child (used by the header helper). */
    public void continueFrom(SiteStub stub)
    {
        m_flowID = stub.m_flowID;
        m_parentID = stub.m_interactionID;
    }

    public SiteStub split()
    {
        return new SiteStub(m_flowID, m_interactionID);
    }

    public void setFailure(String failure)
    {
        setFailureInternal(failure);
    }
}
