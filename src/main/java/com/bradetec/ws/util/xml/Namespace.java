package com.bradetec.ws.util.xml;

/**
 * A namespace declaration: a prefix and the namespace URI it stands for.
 */
public class Namespace
{
    private final String m_prefix;
    private final String m_namespaceUri;

    public Namespace(String prefix, String namespaceUri)
    {
        m_prefix = prefix;
        m_namespaceUri = namespaceUri;
    }

    public String getPrefix()
    {
        return m_prefix;
    }

    public String getNamespaceUri()
    {
        return m_namespaceUri;
    }

    /**
     * Renders the declaration as an attribute, e.g. prefix p and URI urn:a give xmlns:p="urn:a".
     */
    public String toString()
    {
        return "xmlns:" + m_prefix + "=\"" + m_namespaceUri + "\"";
    }
}
