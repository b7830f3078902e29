package com.bradetec.ws.util.xml;

import net.sf.saxon.event.NamespaceReducer;

/**
 * The namespace reducer of the serializer pipeline in SaxonSerializationUtils: drops namespace
 * declarations that an ancestor already made, so that a copied fragment declares each namespace
 * once.
 */
public class SonicNamespaceReducer extends NamespaceReducer
{
    /**
     * Adds no behaviour of its own; all reduction is done by Saxon's NamespaceReducer.
     */
    public SonicNamespaceReducer()
    {
        super();
    }
}
