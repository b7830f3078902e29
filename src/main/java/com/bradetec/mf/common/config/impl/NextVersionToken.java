package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.INextVersionToken;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The identities of the elements a store created or changed, by element name. Element.getNextVersion
 * uses it to move a read-only element to the stored version.
 */
public final class NextVersionToken implements INextVersionToken, Serializable
{
    private static final long serialVersionUID = 0L;

    private HashMap m_ids;

    /**
     * @param ids element name to its stored ElementIdentity
     */
    public NextVersionToken(HashMap ids)
    {
        // The given map is kept as is, not copied; a null map becomes an empty token.
        m_ids = ids == null ? new HashMap() : ids;
    }

    /**
     * The union of ids and the identities of another token (which may be null).
     */
    public NextVersionToken(HashMap ids, NextVersionToken other)
    {
        this(ids);
        if (other != null)
        {
            // Copied before putAll so the caller's ids map is not changed; for a name in both,
            // other's identity wins.
            m_ids = new HashMap(m_ids);
            m_ids.putAll(other.m_ids);
        }
    }

    /**
     * The stored identity of the named element; null when this token does not know it.
     */
    public ElementIdentity getID(String elementName)
    {
        return (ElementIdentity) m_ids.get(elementName);
    }

    /**
     * A token with the element names replaced through replaceSrvc (e.g. storage names to logical
     * names).
     */
    public NextVersionToken replaceReferences(IReplaceRef replaceSrvc)
    {
        HashMap replaced = new HashMap();
        Iterator entries = m_ids.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String newName = replaceSrvc.replace((String) entry.getKey());
            // Cloned so this token's identities keep their old names; if two names map to one new
            // name, only one survives.
            ElementIdentity id = ((ElementIdentity) entry.getValue()).createClone();
            id.setName(newName);
            replaced.put(newName, id);
        }
        return new NextVersionToken(replaced);
    }
}
