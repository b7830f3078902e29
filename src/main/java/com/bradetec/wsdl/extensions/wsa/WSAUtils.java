package com.bradetec.wsdl.extensions.wsa;

import javax.wsdl.Binding;
import javax.wsdl.Input;
import javax.wsdl.Output;
import javax.wsdl.Port;
import javax.wsdl.extensions.AttributeExtensible;
import javax.wsdl.extensions.ExtensionRegistry;
import javax.wsdl.extensions.UnknownExtensibilityElement;
import javax.wsdl.extensions.UnknownExtensionDeserializer;
import javax.wsdl.extensions.UnknownExtensionSerializer;
import javax.xml.namespace.QName;

/**
 * WS-Addressing in WSDL documents: the wsa:Action / wsaw:Action attributes of operation inputs
 * and outputs are read as strings, and wsaw:UsingAddressing elements on bindings and ports are
 * kept and written back.
 */
public final class WSAUtils
{
    public static final String NS_WSA = "http://schemas.xmlsoap.org/ws/2004/08/addressing";
    public static final String NS_WSAW = "http://www.w3.org/2006/05/addressing/wsdl";
    public static final QName QN_WSA_ACTION = new QName(NS_WSA, "Action");
    public static final QName QN_WSAW_ACTION = new QName(NS_WSAW, "Action");
    public static final QName QN_USING_ADDRESSING = new QName(NS_WSAW, "UsingAddressing");

    private WSAUtils()
    {
    }

    public static void register(ExtensionRegistry extreg)
    {
        // Action is registered under both namespaces, on Input and Output alike, so either
        // spelling of the attribute is read as a plain string rather than a QName.
        extreg.registerExtensionAttributeType(Input.class, QN_WSA_ACTION, AttributeExtensible.STRING_TYPE);
        extreg.registerExtensionAttributeType(Output.class, QN_WSA_ACTION, AttributeExtensible.STRING_TYPE);
        extreg.registerExtensionAttributeType(Input.class, QN_WSAW_ACTION, AttributeExtensible.STRING_TYPE);
        extreg.registerExtensionAttributeType(Output.class, QN_WSAW_ACTION, AttributeExtensible.STRING_TYPE);

        // UsingAddressing has no typed class; on both binding and port it goes through the generic
        // unknown-element handlers, so it survives a read and write round trip.
        Class[] parents = { Binding.class, Port.class };
        for (int i = 0; i < parents.length; i++)
        {
            extreg.registerDeserializer(parents[i], QN_USING_ADDRESSING, new UnknownExtensionDeserializer());
            extreg.registerSerializer(parents[i], QN_USING_ADDRESSING, new UnknownExtensionSerializer());
            extreg.mapExtensionTypes(parents[i], QN_USING_ADDRESSING, UnknownExtensibilityElement.class);
        }
    }
}
