package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeList;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.Reference;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Change set for one attribute list: positions deleted and positions modified (both counted in
 * the list as it was), with the new values or nested deltas, and the items added at the end.
 */
final class DeltaAttributeList implements IDeltaAttributeList, IDelta, Serializable, ICanReplaceRef
{
    private static final long serialVersionUID = 0L;

    private int[] m_deletedItems;
    private HashMap m_modifiedItems;
    private Object[] m_newItems;

    DeltaAttributeList(int[] deletedItems, HashMap modifiedItems, Object[] newItems)
    {
        m_deletedItems = deletedItems;
        m_modifiedItems = modifiedItems;
        m_newItems = newItems;
    }

    public int[] getDeletedItemNumbers()
    {
        return m_deletedItems;
    }

    public HashMap getModifiedItems()
    {
        return m_modifiedItems;
    }

    public Object[] getNewItems()
    {
        return m_newItems;
    }

    /**
     * Writes this delta as plain attributes under fixed names, with a marker flag, the way
     * DeltaAttributeSet.toAttributeSet does.
     */
    void toAttributeSet(IAttributeSet attributeSet) throws Exception
    {
        // The marker flag is what sets this written form apart from an ordinary attribute set.
        attributeSet.setBooleanAttribute("_MF_DELTA_LIST_OJECT_IMPL", Boolean.TRUE);
        IAttributeList deleted = attributeSet.createAttributeList("DELETED_ITEMS");
        for (int i = 0; i < m_deletedItems.length; i++)
            deleted.addIntegerItem(new Integer(m_deletedItems[i]));
        IAttributeSet modified = attributeSet.createAttributeSet("MODIFIED_ITEMS");
        Iterator entries = m_modifiedItems.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            // Keys become attribute names as strings, so a modified position 3 is written under
            // "3".
            String key = entry.getKey().toString();
            Object value = entry.getValue();
            // A nested delta gets its own sub-set, written recursively in this same form; the
            // casts require the DeltaAttributeSet and DeltaAttributeList implementations.
            if (value instanceof IDeltaAttributeSet)
                ((DeltaAttributeSet) value).toAttributeSet(modified.createAttributeSet(key));
            else if (value instanceof IDeltaAttributeList)
                ((DeltaAttributeList) value).toAttributeSet(modified.createAttributeSet(key));
            else
                ((AttributeSet) modified).setAttributeObject(key, value, false);
        }
        IAttributeList newItems = attributeSet.createAttributeList("NEW_ITEMS");
        // New items are written in their order, the order in which they are added to the list.
        for (int i = 0; i < m_newItems.length; i++)
            newItems.addObjectItem(m_newItems[i]);
    }

    public boolean replaceReferences(boolean isSystemAtts, IReplaceRef replaceSrvc)
    {
        boolean retVal = true;
        // Putting a new value for a key already in the map is not a structural change, so the key
        // iterator stays valid while references are swapped in.
        Iterator keys = m_modifiedItems.keySet().iterator();
        while (keys.hasNext())
        {
            Object key = keys.next();
            Object value = m_modifiedItems.get(key);
            if (value instanceof ICanReplaceRef)
            {
                // Nested nodes are always asked with false, whatever isSystemAtts is here.
                if (!((ICanReplaceRef) value).replaceReferences(false, replaceSrvc))
                    retVal = false;
            }
            else if (value instanceof Reference)
            {
                Reference newRef = replaceSrvc.replace((Reference) value);
                // A "/NO_STORAGE:" name makes the result false, but the loop still replaces every
                // other reference.
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                    retVal = false;
                m_modifiedItems.put(key, newRef);
            }
        }
        // Deleted positions hold no values, so only modified and new items can carry references.
        for (int i = 0; i < m_newItems.length; i++)
        {
            if (m_newItems[i] instanceof ICanReplaceRef)
            {
                if (!((ICanReplaceRef) m_newItems[i]).replaceReferences(false, replaceSrvc))
                    retVal = false;
            }
            else if (m_newItems[i] instanceof Reference)
            {
                Reference newRef = replaceSrvc.replace((Reference) m_newItems[i]);
                if (newRef.getElementName().startsWith("/NO_STORAGE:"))
                    retVal = false;
                m_newItems[i] = newRef;
            }
        }
        return retVal;
    }
}
