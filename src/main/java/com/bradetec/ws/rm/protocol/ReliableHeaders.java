package com.bradetec.ws.rm.protocol;

import java.util.Iterator;
import java.util.Vector;

import org.apache.axis.AxisFault;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;

/**
 * The WS-RM elements of an envelope (either RM version): the Sequence, SequenceAcknowledgement
 * and AckRequested headers, and a CreateSequence, CreateSequenceResponse or TerminateSequence
 * body.
 */
public class ReliableHeaders
{
    private Sequence sequence;
    private Vector sequenceAcknowledgements = new Vector();
    private Vector ackRequests = new Vector();
    private CreateSequence createSequence;
    private CreateSequenceResponse createSequenceResponse;
    private TerminateSequence terminateSequence;

    public ReliableHeaders()
    {
    }

    /**
     * Both RM versions are recognized, so one instance can read either.
     */
    private static boolean isRM(MessageElement e)
    {
        String ns = e.getNamespaceURI();
        return Constants.NS_URI_FEB2005.equals(ns) || Constants.NS_URI_MAR2004.equals(ns);
    }

    /** Reads the RM elements of the envelope; others are left alone. */
    public void fromSOAPEnvelope(SOAPEnvelope env) throws AxisFault
    {
        Vector headers = env.getHeaders();
        for (Iterator it = headers.iterator(); it.hasNext();)
        {
            MessageElement h = (MessageElement) it.next();
            if (!isRM(h))
                continue;
            String name = h.getName();
            // A later Sequence header replaces an earlier one. Acknowledgements and ack requests
            // accumulate, since an envelope may carry several.
            if (name.equals("Sequence"))
                sequence = new Sequence(h);
            else if (name.equals("SequenceAcknowledgement"))
                sequenceAcknowledgements.add(new SequenceAcknowledgement(h));
            else if (name.equals("AckRequested"))
                ackRequests.add(new AckRequested(h));
        }
        Vector body = env.getBodyElements();
        for (Iterator it = body.iterator(); it.hasNext();)
        {
            Object o = it.next();
            // Body entries that are not SOAPBodyElement are skipped.
            if (!(o instanceof SOAPBodyElement))
                continue;
            SOAPBodyElement b = (SOAPBodyElement) o;
            if (!isRM(b))
                continue;
            String name = b.getName();
            // Only one of each body kind is kept, and a later one replaces an earlier one.
            if (name.equals("CreateSequence"))
                createSequence = new CreateSequence(b);
            else if (name.equals("CreateSequenceResponse"))
                createSequenceResponse = new CreateSequenceResponse(b);
            else if (name.equals("TerminateSequence"))
                terminateSequence = new TerminateSequence(b);
        }
    }

    /** True when the envelope carried any WS-RM element. */
    public boolean isAnyHeaderBlockPresent()
    {
        // This is true for an RM body element alone, even without any RM header.
        return sequence != null || !sequenceAcknowledgements.isEmpty() || !ackRequests.isEmpty()
            || createSequence != null || createSequenceResponse != null || terminateSequence != null;
    }

    public Sequence getSequence()
    {
        return sequence;
    }

    /** The SequenceAcknowledgement headers; empty when there are none. */
    public Vector getSequenceAcknowledgements()
    {
        // The returned Vector is this object's own list, not a copy.
        return sequenceAcknowledgements;
    }

    /** The AckRequested headers; empty when there are none. */
    public Vector getAckRequests()
    {
        // The returned Vector is this object's own list, not a copy.
        return ackRequests;
    }

    public CreateSequence getCreateSequence()
    {
        return createSequence;
    }

    public CreateSequenceResponse getCreateSequenceResponse()
    {
        return createSequenceResponse;
    }

    public TerminateSequence getTerminateSequence()
    {
        return terminateSequence;
    }
}
