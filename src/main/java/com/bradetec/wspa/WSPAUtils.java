package com.bradetec.wspa;

import com.bradetec.wsdl.WSDLContext;
import com.bradetec.wsp.PolicyException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.wsdl.Binding;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.WSDLElement;
import javax.wsdl.extensions.ElementExtensible;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;
import org.xmlsoap.schemas.ws.x2004.x09.policy.PolicyDocument;

/**
 * WS-PolicyAttachment for WSDL: the effective policy of an endpoint (port, binding, port type),
 * of an operation, and of an input or output message, made of the wsp:Policy elements attached
 * to those WSDL elements, the wsp:PolicyReference elements and the wsp:PolicyURIs attribute
 * (references "#id" to policies in the same WSDL, by wsu:Id or Name). Several policies of one
 * subject are combined into one wsp:Policy holding them all. Null when no policy is attached.
 */
public final class WSPAUtils
{
    public static final String NS_WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final String NS_WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
    private static final QName QN_POLICY_URIS = new QName(NS_WSP, "PolicyURIs");

    private WSPAUtils()
    {
    }

    public static PolicyDocument getEndpointPolicy(WSDLContext ctx, Port port)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        // Port first, then binding, then port type: the order the policies appear in inside the
        // merged wsp:Policy.
        List policies = new ArrayList();
        collect(ctx, port, policies);
        // A port without a binding gives only the port's own policies.
        Binding binding = port.getBinding();
        if (binding != null)
        {
            collect(ctx, binding, policies);
            if (binding.getPortType() != null)
                collect(ctx, binding.getPortType(), policies);
        }
        return merge(policies);
    }

    public static PolicyDocument getOperationPolicy(WSDLContext ctx, BindingOperation bindingOp)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        List policies = new ArrayList();
        // Binding operation first, then the abstract operation of the port type.
        collect(ctx, bindingOp, policies);
        if (bindingOp.getOperation() != null)
            collect(ctx, bindingOp.getOperation(), policies);
        return merge(policies);
    }

    public static PolicyDocument getInputMessagePolicy(WSDLContext ctx, BindingInput bindingInput, Input input)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        List policies = new ArrayList();
        // Either argument may be null; with both null, or nothing attached, the result is null.
        if (bindingInput != null)
            collect(ctx, bindingInput, policies);
        if (input != null)
        {
            collect(ctx, input, policies);
            // The message the input refers to is a policy subject too.
            if (input.getMessage() != null)
                collect(ctx, input.getMessage(), policies);
        }
        return merge(policies);
    }

    public static PolicyDocument getOutputMessagePolicy(WSDLContext ctx, BindingOutput bindingOutput, Output output)
        throws ParserConfigurationException, SAXException, XmlException, PolicyException, IOException
    {
        List policies = new ArrayList();
        if (bindingOutput != null)
            collect(ctx, bindingOutput, policies);
        if (output != null)
        {
            collect(ctx, output, policies);
            if (output.getMessage() != null)
                collect(ctx, output.getMessage(), policies);
        }
        return merge(policies);
    }

    private static boolean isWsp(Element e, String localName)
    {
        return NS_WSP.equals(e.getNamespaceURI()) && localName.equals(e.getLocalName());
    }

    private static void collect(WSDLContext ctx, ElementExtensible subject, List out)
        throws PolicyException
    {
        // Only UnknownExtensibilityElement entries are looked at, the class the wsp extension
        // registration maps Policy and PolicyReference to.
        for (Iterator it = subject.getExtensibilityElements().iterator(); it.hasNext(); )
        {
            Object o = it.next();
            if (!(o instanceof UnknownExtensibilityElement))
                continue;
            Element e = ((UnknownExtensibilityElement) o).getElement();
            if (e == null)
                continue;
            // Inline policies are taken as they are; a reference is replaced by the policy element
            // it names, and one that cannot be resolved throws.
            if (isWsp(e, "Policy"))
                out.add(e);
            else if (isWsp(e, "PolicyReference"))
                out.add(resolve(ctx, e.getAttribute("URI")));
        }

        if (subject instanceof WSDLElement)
        {
            // PolicyURIs holds a list of references; whitespace, brackets and commas all separate
            // them, so "#a #b" and "[#a,#b]" both give #a and #b.
            Object uris = ((WSDLElement) subject).getExtensionAttribute(QN_POLICY_URIS);
            if (uris != null)
            {
                StringTokenizer st = new StringTokenizer(uris.toString(), " \t\r\n[],");
                while (st.hasMoreTokens())
                    out.add(resolve(ctx, st.nextToken()));
            }
        }
    }

    private static Element resolve(WSDLContext ctx, String uri)
        throws PolicyException
    {
        // Only references into this document are supported; anything not starting with #, such as
        // an external URL, throws.
        if (uri == null || !uri.startsWith("#"))
            throw new PolicyException("Policy reference " + uri + " is not a reference into the WSDL document");
        String id = uri.substring(1);
        Definition def = ctx.getDefinition();
        // Only policies directly under the definitions element are searched; the first one whose
        // wsu:Id or Name matches wins.
        for (Iterator it = def.getExtensibilityElements().iterator(); it.hasNext(); )
        {
            Object o = it.next();
            if (!(o instanceof UnknownExtensibilityElement))
                continue;
            Element e = ((UnknownExtensibilityElement) o).getElement();
            if (e != null && isWsp(e, "Policy")
                && (id.equals(e.getAttributeNS(NS_WSU, "Id")) || id.equals(e.getAttribute("Name"))))
                return e;
        }
        throw new PolicyException("Policy " + uri + " not found in the WSDL document " + ctx.getWSDLUri());
    }

    private static PolicyDocument merge(List policies)
        throws ParserConfigurationException, XmlException
    {
        // No policies means no attached policy, reported as null rather than as an empty
        // wsp:Policy.
        if (policies.isEmpty())
            return null;
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().newDocument();
        // A single policy becomes the root itself, with no wrapping wsp:Policy.
        if (policies.size() == 1)
        {
            // importNode copies into the fresh document, so the result shares no nodes with the
            // WSDL's DOM.
            doc.appendChild(doc.importNode((Element) policies.get(0), true));
        }
        else
        {
            // nested policies are all required (WS-Policy: a nested wsp:Policy is a wsp:All)
            Element root = doc.createElementNS(NS_WSP, "wsp:Policy");
            doc.appendChild(root);
            for (Iterator it = policies.iterator(); it.hasNext(); )
                root.appendChild(doc.importNode((Element) it.next(), true));
        }
        // The merged DOM is parsed into XMLBeans before it is wrapped in the PolicyDocument view.
        return toPolicyDocument(XmlObject.Factory.parse(doc));
    }

    /** The parsed policy seen through the PolicyDocument type (XMLBeans has no compiled schema type here). */
    private static PolicyDocument toPolicyDocument(final XmlObject xo)
    {
        // Every PolicyDocument method called on the proxy is forwarded by reflection to the parsed
        // XmlObject.
        return (PolicyDocument) Proxy.newProxyInstance(PolicyDocument.class.getClassLoader(),
            new Class[] { PolicyDocument.class },
            (proxy, method, args) -> {
                try
                {
                    return method.invoke(xo, args);
                }
                catch (InvocationTargetException e)
                {
                    // Rethrows what the XmlObject method threw rather than the reflection wrapper,
                    // so callers see the original exception type.
                    throw e.getCause();
                }
            });
    }
}
