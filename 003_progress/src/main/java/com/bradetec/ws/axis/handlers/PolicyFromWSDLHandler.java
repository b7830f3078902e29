package com.bradetec.ws.axis.handlers;

import com.bradetec.ws.axis.DebugObjects;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.wsdl.WSDLContext;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.AddressingHeaders;
import org.apache.axis.handlers.BasicHandler;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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
        mc.setProperty(PolicyFromWSDLHandler.class.getName(), this);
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
            XmlObject[] policies = { rctx.getMessagePolicy(), rctx.getOperationPolicy(), rctx.getEndpointPolicy() };
            for (int i = 0; i < policies.length && rmp == null; i++)
            {
                Element root = root(policies[i]);
                if (root != null)
                    rmp = PolicyFromJMSHandler.rmPolicyFrom(root);
            }
            if (rmp != null && mc.getProperty("com.bradetec.ws.rm.policy.RMPolicy") == null)
                mc.setProperty("com.bradetec.ws.rm.policy.RMPolicy", rmp);
        }
        catch (AxisFault af)
        {
            throw af;
        }
        catch (Exception e)
        {
            throw new AxisFault(e.getMessage(), e);
        }
    }

    /**
     * Makes the inbound security policy of the request available to the security handler. The
     * WSDL policies here carry no WS-SecurityPolicy this broker can evaluate: a request whose
     * WSDL attaches security assertions is refused rather than let through unchecked.
     */
    public void getPolicy(MessageContext mc) throws AxisFault
    {
        Object o = mc.getProperty(DISPATCH_CONTEXT);
        if (!(o instanceof WSDLContext.DispatchContext))
            return;
        WSDLContext.DispatchContext rctx = (WSDLContext.DispatchContext) o;
        XmlObject[] policies = { rctx.getMessagePolicy(), rctx.getOperationPolicy(), rctx.getEndpointPolicy() };
        for (int i = 0; i < policies.length; i++)
        {
            Element root = root(policies[i]);
            if (root != null && PolicyFromJMSHandler.findFirst(root, PolicyFromJMSHandler.SECURITY_NAMESPACES, null) != null)
                throw new AxisFault("The WS-SecurityPolicy attached to the WSDL operation is not supported");
        }
    }

    private static Element root(XmlObject policy)
    {
        if (policy == null)
            return null;
        Node n = policy.getDomNode();
        if (n instanceof Document)
            return ((Document) n).getDocumentElement();
        return (n instanceof Element) ? (Element) n : null;
    }
}
