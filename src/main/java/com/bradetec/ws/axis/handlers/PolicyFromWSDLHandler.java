package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.security.policy.SecurityPolicyAlternative;
import com.bradetec.ws.security.policy.SecurityTokenAssertion;
import com.bradetec.ws.security.policy.WSSPConstants;
import com.bradetec.wsdl.WSDLContext;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.handlers.BasicHandler;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Inbound (service) request chain: dispatches the request to its WSDL operation (by WS-Addressing
 * action, SOAPAction, or body content) and puts the dispatch context, with the policies WSDL
 * attaches to the port, operation and input message, in the message context. The WS-RM
 * assertion of those policies becomes the exchange's RMPolicy. The handler also puts itself in
 * the context so the security handler can ask it for the inbound security policy (getPolicy).
 */
public class PolicyFromWSDLHandler extends BasicHandler
{
    private static final String DISPATCH_CONTEXT = "com.bradetec.wsdl.WSDLContext$DispatchContext";

    public void invoke(MessageContext mc) throws AxisFault
    {
        // Registered before the early returns, so the security handler can reach getPolicy on the
        // client side and after the pivot as well.
        mc.setProperty(PolicyFromWSDLHandler.class.getName(), this);
        // Dispatch happens only for requests on the service side.
        if (mc.isClient() || mc.getPastPivot())
            return;

        WSDLContext wctx = (WSDLContext) mc.getProperty("com.bradetec.wsdl.WSDLContext");
        if (wctx == null || !HandlerUtils.hasSOAPEnvelope(mc.getRequestMessage()))
            return;

        try
        {
            String endpointURL = HandlerUtils.evaluateInboundHandlerURL(mc);
            String wsaAction = null;
            Object h = mc.getProperty("org.apache.axis.message.addressing.REQUEST.HEADERS");
            if (h instanceof AddressingHeaders && ((AddressingHeaders) h).getAction() != null)
                wsaAction = ((AddressingHeaders) h).getAction().toString();

            WSDLContext.RequestDispatchContext rctx =
                wctx.getRequestDispatchContext(endpointURL, wsaAction, mc.getSOAPActionURI(), mc.getRequestMessage());
            mc.setProperty(DISPATCH_CONTEXT, rctx);
            DebugObjects.getPolicyDebug().debug("PolicyFromWSDLHandler: dispatched to "
                + (rctx.getOperation() == null ? null : rctx.getOperation().getName()));

            RMPolicy rmp = null;
            // The order gives precedence to the message policy, then the operation's, then the
            // endpoint's. The first one with an RMAssertion is used, and the assertions are not
            // merged.
            XmlObject[] policies = { rctx.getMessagePolicy(), rctx.getOperationPolicy(), rctx.getEndpointPolicy() };
            for (int i = 0; i < policies.length && rmp == null; i++)
            {
                Element root = root(policies[i]);
                if (root != null)
                    rmp = PolicyFromJMSHandler.rmPolicyFrom(root);
            }
            // An RMPolicy set earlier in the chain is kept.
            if (rmp != null && mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy") == null)
                mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", rmp);
        }
        catch (AxisFault af)
        {
            // Faults pass through unchanged; any other exception is wrapped, so Axis reports it as
            // a SOAP fault.
            throw af;
        }
        catch (Exception e)
        {
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Makes the inbound security policy of the request available to the security handler: the
     * WS-Policy 2002 security token assertions (wssp:SecurityToken) of the policies WSDL attaches
     * to the request become one policy alternative that requires those tokens. No policy engine
     * evaluates the other security assertions: a request whose WSDL attaches any of them is
     * refused rather than let through unchecked.
     */
    public void getPolicy(MessageContext mc) throws AxisFault
    {
        Object o = mc.getProperty(DISPATCH_CONTEXT);
        // Without a dispatch context (client side, after the pivot, no WSDL or no envelope) no
        // inbound policy is set.
        if (!(o instanceof WSDLContext.DispatchContext))
            return;
        WSDLContext.DispatchContext rctx = (WSDLContext.DispatchContext) o;
        XmlObject[] policies = { rctx.getMessagePolicy(), rctx.getOperationPolicy(), rctx.getEndpointPolicy() };
        SecurityPolicyAlternative alternative = new SecurityPolicyAlternative();
        // Unlike the RM policy, the tokens of all three levels are combined into the one
        // alternative.
        for (int i = 0; i < policies.length; i++)
        {
            Element root = root(policies[i]);
            if (root != null)
                addSecurityTokens(root, alternative);
        }
        // When no token is found, the property stays unset rather than holding an empty
        // alternative.
        if (alternative.getActions().length > 0)
            mc.setProperty("com.bradetec.ws.security.policy.InboundPolicy", new SecurityPolicyAlternative[] { alternative });
    }

    /** Adds the wssp:SecurityToken assertions under el; refuses any other security assertion. */
    private static void addSecurityTokens(Element el, SecurityPolicyAlternative alternative) throws AxisFault
    {
        // findFirst returns el itself only when el is in a security namespace, so this tests the
        // current element, not its descendants.
        if (PolicyFromJMSHandler.findFirst(el, PolicyFromJMSHandler.SECURITY_NAMESPACES, null) == el)
        {
            // Only the 2002 SecurityToken is accepted. Any other security assertion, in any listed
            // namespace, fails the request.
            if (!WSSPConstants.NS_WSSP_2002.equals(el.getNamespaceURI()) || !"SecurityToken".equals(el.getLocalName()))
                throw new AxisFault("The WS-SecurityPolicy assertion " + el.getLocalName() + " attached to the WSDL operation is not supported");
            Element type = PolicyFromJMSHandler.findFirst(el, new String[] { WSSPConstants.NS_WSSP_2002 }, "TokenType");
            if (type == null)
                throw new AxisFault("A wssp:SecurityToken assertion without a wssp:TokenType");
            SecurityTokenAssertion token = new SecurityTokenAssertion();
            // the text of the element (the policy's DOM has no getTextContent)
            StringBuffer text = new StringBuffer();
            for (Node n = type.getFirstChild(); n != null; n = n.getNextSibling())
            {
                if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE)
                    text.append(n.getNodeValue());
            }
            token.setTokenType(qname(type, text.toString().trim()));
            alternative.addAction(token);
            // The children of a SecurityToken are not searched any further.
            return;
        }
        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++)
        {
            if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
                addSecurityTokens((Element) children.item(i), alternative);
        }
    }

    /** A prefixed name in the text of el, its prefix resolved by the declarations in scope there. */
    private static QName qname(Element el, String name)
    {
        // "p:T" gives prefix "p" and local name "T". Without a colon the prefix is empty, and the
        // default declaration (xmlns) is looked up.
        int colon = name.indexOf(':');
        String prefix = colon < 0 ? "" : name.substring(0, colon);
        String attribute = colon < 0 ? "xmlns" : "xmlns:" + prefix;
        // The walk goes from the element up to the document root; the nearest declaration wins, as
        // in XML scoping.
        for (Node n = el; n instanceof Element; n = n.getParentNode())
        {
            if (((Element) n).hasAttribute(attribute))
                return new QName(((Element) n).getAttribute(attribute), name.substring(colon + 1), prefix);
        }
        // When no attribute declares the prefix, the element's own namespace is used if its prefix
        // matches. Otherwise the name gets an empty namespace.
        return new QName(prefix.equals(el.getPrefix()) ? el.getNamespaceURI() : null, name.substring(colon + 1), prefix);
    }

    private static Element root(XmlObject policy)
    {
        if (policy == null)
            return null;
        Node n = policy.getDomNode();
        // An XmlObject's DOM node may be the document or the element itself; any other kind of
        // node gives no policy.
        if (n instanceof Document)
            return ((Document) n).getDocumentElement();
        return (n instanceof Element) ? (Element) n : null;
    }
}
