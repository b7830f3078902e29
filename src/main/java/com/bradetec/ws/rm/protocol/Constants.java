package com.bradetec.ws.rm.protocol;

/**
 * What differs between the WS-ReliableMessaging versions spoken: the namespace and the action URIs
 * built from it. One instance per version.
 */
public class Constants
{
    public static final String NS_URI_MAR2004 = "http://schemas.xmlsoap.org/ws/2004/03/rm";
    public static final String NS_URI_FEB2005 = "http://schemas.xmlsoap.org/ws/2005/02/rm";

    /** WS-Addressing namespace of the endpoint references in RM elements. */
    public static final String WSA_NS_URI = "http://schemas.xmlsoap.org/ws/2004/08/addressing";

    /**
     * The constructor is private, so these are the only instances, and comparing by identity is
     * enough.
     */
    public static final Constants MAR2004_CONSTANTS = new Constants(NS_URI_MAR2004);
    public static final Constants FEB2005_CONSTANTS = new Constants(NS_URI_FEB2005);

    private final String m_nsURI;

    private Constants(String nsURI)
    {
        m_nsURI = nsURI;
    }

    /** The constants of the namespace; the 2005/02 ones for any other. */
    public static Constants getConstants(String nsURI)
    {
        // A null or unknown namespace falls through to the 2005/02 constants, so callers cannot
        // tell an unknown namespace from 2005/02.
        if (NS_URI_MAR2004.equals(nsURI))
            return MAR2004_CONSTANTS;
        return FEB2005_CONSTANTS;
    }

    public String getNSURI()
    {
        return m_nsURI;
    }

    public String getCreateSequenceAction()
    {
        return m_nsURI + "/CreateSequence";
    }

    public String getCreateSequenceResponseAction()
    {
        return m_nsURI + "/CreateSequenceResponse";
    }

    public String getTerminateSequenceAction()
    {
        return m_nsURI + "/TerminateSequence";
    }

    public String getSequenceAcknowledgementAction()
    {
        return m_nsURI + "/SequenceAcknowledgement";
    }

    public String getAckRequestedAction()
    {
        return m_nsURI + "/AckRequested";
    }

    public String toString()
    {
        return m_nsURI;
    }
}
