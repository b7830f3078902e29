package com.bradetec.ws.security.action;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * The message parts a signature or encryption action covers. The 2002 form holds policy
 * MessageParts expressions; the 2005 form holds MessagePart objects.
 */
public interface MessageParts extends SPVersion
{
    /**
     * Adds a list of parts to the parts that exist already.
     */
    public void addParts( List parts );

    /**
     * Takes Object because the element type depends on the version: an expression for 2002, a
     * MessagePart for 2005.
     */
    public void addPart( Object part );

    public boolean removePart( Object part );

    public void clear();

    public List getPartList();

    /**
     * The parts as one string, parts separated by ";".
     */
    public String getPartsAsString();

    public QName[] getPartsAsQNames();
}
