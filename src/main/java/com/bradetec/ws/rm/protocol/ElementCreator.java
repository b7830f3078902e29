package com.bradetec.ws.rm.protocol;

import java.util.UUID;

import javax.xml.namespace.QName;
import javax.xml.soap.SOAPException;

import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.message.addressing.Address;
import org.apache.axis.message.addressing.EndpointReference;
import org.apache.axis.soap.SOAPConstants;

/**
 * Builds WS-RM envelopes and puts RM headers into envelopes. The WS-Addressing headers To and
 * Action of a request are left to the addressing handler of the chain that sends it.
 */
public class ElementCreator
{
    private ElementCreator()
    {
    }

    /** A new unique URI, for sequence ids and message ids. */
    public static String generateUUID()
    {
        // The result has the form "urn:uuid:" followed by a random 36-character UUID.
        return "urn:uuid:" + UUID.randomUUID().toString();
    }

    /** Declares the wsrm prefix for the RM version on the envelope. */
    public static void addNamespaceDeclarations(SOAPEnvelope env, Constants rmc) throws SOAPException
    {
        // The RM elements built in this class use the wsrm prefix, which this declaration binds to
        // the version's namespace.
        env.addNamespaceDeclaration("wsrm", rmc.getNSURI());
    }

    /** Adds the Sequence header (and LastMessage when last). */
    public static void insertSequenceElement(SOAPEnvelope env, String id, long nr, boolean last, Constants rmc) throws SOAPException
    {
        Sequence s = new Sequence(rmc);
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(id);
        s.setIdentifier(ide);
        MessageNumber mn = new MessageNumber(rmc);
        mn.setMessageNumber(nr);
        s.setMessageNumber(mn);
        // When not last, no LastMessage element is written at all; its presence alone marks the
        // end.
        if (last)
            s.setLastMessage(new LastMessage(rmc));
        s.toSOAPEnvelope(env);
    }

    /** Adds an AckRequested header for the sequence. */
    public static void insertAckRequestedElement(SOAPEnvelope env, String id, Constants rmc) throws SOAPException
    {
        AckRequested ar = new AckRequested(rmc);
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(id);
        ar.setIdentifier(ide);
        ar.toSOAPEnvelope(env);
    }

    /**
     * An envelope whose body is TerminateSequence for the sequence.
     * @param to the endpoint it goes to (addressed by the sending chain)
     */
    public static SOAPEnvelope createTerminateSequence(String id, EndpointReference to, SOAPConstants sc, Constants rmc) throws SOAPException
    {
        SOAPEnvelope env = new SOAPEnvelope(sc);
        TerminateSequence ts = new TerminateSequence(rmc);
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(id);
        ts.setIdentifier(ide);
        ts.toSOAPEnvelope(env);
        return env;
    }

    /** An envelope whose body is CreateSequence, acknowledgements to address. */
    public static SOAPEnvelope createCreateSequence(String address, SOAPConstants sc, Constants rmc) throws Exception
    {
        // Zero lifetimes write no Expires, and a null return identifier writes no Offer.
        return createCreateSequence(address, 0, 0, null, sc, rmc);
    }

    /**
     * An envelope whose body is CreateSequence, acknowledgements to address, with the lifetime
     * asked for (milliseconds, none when 0 or less) and, when returnSequenceIdentifier is set, an
     * Offer of a return sequence with that id and lifetime.
     */
    public static SOAPEnvelope createCreateSequence(String address, long sequenceExpires, long returnSequenceExpires,
                                                    String returnSequenceIdentifier, SOAPConstants sc, Constants rmc) throws Exception
    {
        SOAPEnvelope env = new SOAPEnvelope(sc);
        // The body is assembled directly here, in the order AcksTo, Expires, Offer, rather than
        // through a CreateSequence object.
        SOAPBodyElement body = new SOAPBodyElement(new MessageElement("CreateSequence", "wsrm", rmc.getNSURI()));
        AcksTo acksTo = new AcksTo(rmc);
        // Address rejects a malformed URI, and that exception propagates from this method.
        acksTo.setAddress(new EndpointReference(new Address(address)));
        acksTo.toSOAPEnvelope(body);
        // Only a positive lifetime is written; zero or less leaves the sequence lifetime
        // unspecified.
        if (sequenceExpires > 0)
        {
            Expires ex = new Expires(rmc);
            ex.setExpires(sequenceExpires);
            ex.toSOAPEnvelope(body);
        }
        if (returnSequenceIdentifier != null)
        {
            Offer offer = new Offer(rmc);
            Identifier ide = new Identifier(rmc);
            ide.setIdentifier(returnSequenceIdentifier);
            offer.setIdentifier(ide);
            // The return sequence's lifetime is handled independently of the sequence's own; zero
            // or less writes no Expires inside the Offer.
            if (returnSequenceExpires > 0)
            {
                Expires ex = new Expires(rmc);
                ex.setExpires(returnSequenceExpires);
                offer.setExpires(ex);
            }
            offer.toSOAPEnvelope(body);
        }
        env.addBodyElement(body);
        return env;
    }

    /** An envelope with the given header and body element, each when not null. */
    public static SOAPEnvelope createSimpleEnvelope(MessageElement header, MessageElement body, SOAPConstants sc, Constants rmc) throws SOAPException
    {
        SOAPEnvelope env = new SOAPEnvelope(sc);
        if (header != null)
            env.addHeader(new SOAPHeaderElement(header));
        if (body != null)
            env.addBodyElement(new SOAPBodyElement(body));
        return env;
    }

    /** The CreateSequenceResponse to a request, with no lifetime and no Accept. */
    public static SOAPEnvelope createCreateSequenceResponseEnvelope(String id, AddressingHeaders request, SOAPConstants sc, Constants rmc) throws Exception
    {
        // Long.MAX_VALUE is the marker for no Expires, and null means no Accept.
        return createCreateSequenceResponseEnvelope(id, request, sc, rmc, null, Long.MAX_VALUE);
    }

    /**
     * The CreateSequenceResponse to a request: the new sequence's id, its lifetime (milliseconds,
     * none when Long.MAX_VALUE), an Accept when acceptAcksTo is set, and a RelatesTo the request's
     * MessageID.
     */
    public static SOAPEnvelope createCreateSequenceResponseEnvelope(String id, AddressingHeaders request, SOAPConstants sc, Constants rmc,
                                                                    EndpointReference acceptAcksTo, long expires) throws Exception
    {
        SOAPEnvelope env = new SOAPEnvelope(sc);
        CreateSequenceResponse csr = new CreateSequenceResponse(rmc);
        Identifier ide = new Identifier(rmc);
        ide.setIdentifier(id);
        csr.setIdentifier(ide);
        // Only the exact marker suppresses Expires, so 0 is written as a zero-length duration.
        if (expires != Long.MAX_VALUE)
        {
            Expires ex = new Expires(rmc);
            ex.setExpires(expires);
            csr.setExpires(ex);
        }
        if (acceptAcksTo != null)
        {
            Accept accept = new Accept(rmc);
            AcksTo acksTo = new AcksTo(rmc);
            acksTo.setAddress(acceptAcksTo);
            accept.setAcksTo(acksTo);
            csr.setAccept(accept);
        }
        // The body is serialized here from the current state of csr, before the addressing headers
        // are added.
        env.addBodyElement(new SOAPBodyElement(csr.getSoapElement()));

        AddressingHeaders response = new AddressingHeaders();
        response.setAction(rmc.getCreateSequenceResponseAction());
        // RelatesTo is written only when there is a request with a MessageID; a null request is
        // allowed. The relationship type is Reply, in the WS-Addressing namespace.
        if (request != null && request.getMessageID() != null)
            response.addRelatesTo(request.getMessageID().toString(), new QName(Constants.WSA_NS_URI, "Reply", "wsa"));
        // Unlike requests, the response carries its Action, and any RelatesTo, written into the
        // envelope here.
        response.toEnvelope(env);
        return env;
    }
}
