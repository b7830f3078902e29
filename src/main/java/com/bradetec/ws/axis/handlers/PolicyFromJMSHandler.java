package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.handlers.BasicHandler;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import progress.message.msg.IMgram;
import progress.message.zclient.ISidebandData;

/**
 * Outbound request chain: the WS-Policy a JMS message names for its delivery
 * (X-WS-MessagePolicy, a wsp:Policy document) is put in the message context. Its WS-RM assertion
 * becomes the RMPolicy of the exchange, so the RM handler sends the message in a sequence.
 * Security assertions in a message policy are refused, since nothing applies them on the way
 * out.
 */
public class PolicyFromJMSHandler extends BasicHandler
{
    /**
     * Namespaces in which an RMAssertion and its parameter elements are looked for; any match
     * counts, so their order does not matter.
     */
    static final String[] RM_NAMESPACES = {
        "http://schemas.xmlsoap.org/ws/2005/02/rm/policy",
        "http://schemas.xmlsoap.org/ws/2005/02/rm",
        "http://schemas.xmlsoap.org/ws/2004/03/rm"
    };

    /**
     * One element in any of these namespaces, anywhere in a message policy, faults the outbound
     * message.
     */
    static final String[] SECURITY_NAMESPACES = {
        "http://schemas.xmlsoap.org/ws/2005/07/securitypolicy",
        "http://schemas.xmlsoap.org/ws/2002/12/secext",
        "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702"
    };

    public void invoke(MessageContext mc) throws AxisFault
    {
        IMgram mgram = (IMgram) mc.getProperty("progress.message.msg.IMgram");
        ISidebandData sd = (mgram == null) ? null : mgram.getSidebandData();
        Object policy = (sd == null) ? null : sd.getProperty("X-WS-MessagePolicy");
        // No property, a value that is not a String, or blank text leaves the context unchanged.
        if (!(policy instanceof String) || ((String) policy).trim().length() == 0)
            return;

        DebugObjects.getPolicyDebug().debug("PolicyFromJMSHandler: message policy " + policy);
        Element root = parse((String) policy);
        // This check runs before RM extraction, so a policy that mixes RM and security assertions
        // fails as a whole.
        if (findFirst(root, SECURITY_NAMESPACES, null) != null)
            throw new AxisFault("Security assertions in X-WS-MessagePolicy are not supported for outbound messages");

        RMPolicy rmp = rmPolicyFrom(root);
        if (rmp != null)
            mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", rmp);
    }

    static Element parse(String xml) throws AxisFault
    {
        try
        {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            // External entities, external DTDs and XIncludes are not loaded, so the policy text
            // cannot make the parser fetch other files or URLs.
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setXIncludeAware(false);
            f.setExpandEntityReferences(false);
            return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
        }
        catch (Exception e)
        {
            // A policy that does not parse faults the message rather than letting it go without
            // its policy.
            throw new AxisFault("Invalid WS-Policy: " + e.getMessage(), e);
        }
    }

    /** The first element (the root included) in one of the namespaces, with the local name if given. */
    static Element findFirst(Element el, String[] namespaces, String localName)
    {
        // Depth-first in document order, so the first match in that order wins. An element without
        // a namespace never matches, but its children are still searched.
        String ns = el.getNamespaceURI();
        if (ns != null && (localName == null || localName.equals(el.getLocalName())))
        {
            for (int i = 0; i < namespaces.length; i++)
            {
                if (namespaces[i].equals(ns))
                    return el;
            }
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            Node n = children.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element found = findFirst((Element) n, namespaces, localName);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    /** The RMPolicy of an RMAssertion in the policy, or null when it has none. */
    static RMPolicy rmPolicyFrom(Element policy)
    {
        Element assertion = findFirst(policy, RM_NAMESPACES, "RMAssertion");
        if (assertion == null)
            return null;
        RMPolicy rmp = new RMPolicy();
        // Any RMAssertion makes RM required, even one without parameters; a parameter that is
        // absent leaves RMPolicy's own value in place.
        rmp.setRMPolicyRequired(true);
        long v = milliseconds(assertion, "InactivityTimeout");
        if (v >= 0)
            rmp.setInactivityTimeout(v);
        v = milliseconds(assertion, "BaseRetransmissionInterval");
        if (v >= 0)
            rmp.setBaseRetransmissionInterval(v);
        v = milliseconds(assertion, "AcknowledgementInterval");
        if (v >= 0)
            rmp.setAcknowledgementInterval(v);
        // The mere presence of the element turns backoff on; its content is not read.
        rmp.setExponentialBackoff(findFirst(assertion, RM_NAMESPACES, "ExponentialBackoff") != null);
        return rmp;
    }

    private static long milliseconds(Element assertion, String name)
    {
        // Milliseconds="500" gives 500. A missing attribute reads as "" and, like any non-numeric
        // text, gives -1. A negative number is returned as it is, and callers skip it like a
        // missing one.
        Element el = findFirst(assertion, RM_NAMESPACES, name);
        if (el == null)
            return -1;
        String ms = el.getAttribute("Milliseconds");
        try
        {
            return Long.parseLong(ms.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }
}
