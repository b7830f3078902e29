package com.bradetec.wsdl.extensions.wsp;

import javax.wsdl.Binding;
import javax.wsdl.BindingFault;
import javax.wsdl.BindingInput;
import javax.wsdl.BindingOperation;
import javax.wsdl.BindingOutput;
import javax.wsdl.Definition;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.xml.namespace.QName;

/**
 * WS-Policy (2004/09) in WSDL documents: wsp:Policy and wsp:PolicyReference elements are kept,
 * as DOM elements, wherever WS-PolicyAttachment allows them, and written back unchanged.
 */
public final class WSPUtils
{
    public static final String NS_WSP = "http://schemas.xmlsoap.org/ws/2004/09/policy";
    public static final QName QN_POLICY = new QName(NS_WSP, "Policy");
    public static final QName QN_POLICY_REFERENCE = new QName(NS_WSP, "PolicyReference");

    /**
     * The WSDL elements that get Policy and PolicyReference handlers; no other parent is
     * registered.
     */
    private static final Class[] PARENTS = {
        Definition.class, Service.class, Port.class, Binding.class, BindingOperation.class,
        BindingInput.class, BindingOutput.class, BindingFault.class
    };

    private WSPUtils()
    {
    }

    public static void register(ExtensionRegistry extreg)
    {
        // One deserializer and one serializer are shared by all 16 registrations (8 parents times
        // 2 names).
        UnknownExtensionDeserializer deser = new UnknownExtensionDeserializer();
        UnknownExtensionSerializer ser = new UnknownExtensionSerializer();
        QName[] names = { QN_POLICY, QN_POLICY_REFERENCE };
        for (int i = 0; i < PARENTS.length; i++)
        {
            for (int j = 0; j < names.length; j++)
            {
                extreg.registerDeserializer(PARENTS[i], names[j], deser);
                extreg.registerSerializer(PARENTS[i], names[j], ser);
                // Mapping to UnknownExtensibilityElement is what lets WSPAUtils find these
                // elements by that class and read their DOM element.
                extreg.mapExtensionTypes(PARENTS[i], names[j], UnknownExtensibilityElement.class);
            }
        }
    }
}
