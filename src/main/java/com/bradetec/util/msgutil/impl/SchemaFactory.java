package com.bradetec.util.msgutil.impl;

/**
 * Gives the Schema of a namespace. The XML form of a message has one set of names, used in any
 * namespace (or none), so every namespace has a schema.
 */
public class SchemaFactory
{
    private SchemaFactory()
    {
    }

    /**
     * Never returns null; any namespace, null included, gets a schema.
     */
    public static Schema newSchema(String namespace)
    {
        return new Schema(namespace);
    }
}
