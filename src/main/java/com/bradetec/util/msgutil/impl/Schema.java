package com.bradetec.util.msgutil.impl;

/**
 * The names of the XML form of a message in one namespace.
 */
public class Schema
{
    public static final String MESSAGE_LOCAL_NAME = "message";

    private final String m_namespace;

    /**
     * Package-private; instances come from SchemaFactory.newSchema.
     */
    Schema(String namespace)
    {
        m_namespace = namespace;
    }

    /**
     * The namespace of the form (null for none).
     */
    public String getNamespace()
    {
        return m_namespace;
    }

    /**
     * The local name of the root element of a message.
     */
    public String messageLocalName()
    {
        return MESSAGE_LOCAL_NAME;
    }
}
