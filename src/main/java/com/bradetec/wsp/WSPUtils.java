package com.bradetec.wsp;

import javax.xml.namespace.QName;

/**
 * XMLBeans path expressions (selectPath) into policy assertions.
 */
public class WSPUtils
{
    private WSPUtils()
    {
    }

    /** The path of the child elements named qn of the current element. */
    public static String childElementXPath(QName qn)
    {
        return path(qn, "./");
    }

    /** The path of the attribute named qn of the current element. */
    public static String childAttributeXPath(QName qn)
    {
        return path(qn, "./@");
    }

    private static String path(QName qn, String step)
    {
        String ns = qn.getNamespaceURI();
        // With no namespace the bare local name is used, e.g. ./@Id.
        if (ns == null || ns.length() == 0)
            return step + qn.getLocalPart();
        // A namespaced name gets a declared prefix p; e.g. {urn:a}X gives declare namespace
        // p='urn:a' ./p:X.
        return "declare namespace p='" + ns + "' " + step + "p:" + qn.getLocalPart();
    }
}
