package com.bradetec.mf.common.config;

import com.bradetec.mf.common.config.impl.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Brings the attributes of one element (or set) to those of another through the element's own
 * setters, so the target records the changes and its doneUpdate hands them over as a delta.
 */
public final class MergeUtil
{
    private MergeUtil()
    {
    }

    /**
     * Makes target's attributes equal to source's: new and changed attributes are set, attributes
     * source lacks are deleted. A read-only target element is made writable first.
     */
    public static void mergeModifications(IElement target, IElement source) throws ConfigException
    {
        // Only an Element can be made writable here; any other read-only target stays read-only.
        if (target.isReadOnly() && target instanceof Element)
            ((Element) target).setReadOnly(false);
        // deleteMissing is true here, so attributes source lacks are removed from target.
        merge(target.getAttributes(), source.getAttributes(), true);
    }

    /**
     * Adds source's new attributes to target and sets its changed ones; attributes only target
     * has stay, unless source marked them deleted (mergeUtilHint_markAttributeDeleted).
     */
    public static void mergeAddAndSet(IAttributeSet target, IAttributeSet source) throws ConfigException
    {
        merge(target, source, false);
    }

    private static void merge(IAttributeSet target, IAttributeSet source, boolean deleteMissing) throws ConfigException
    {
        HashMap sourceAttributes = source.getAttributes();
        Iterator entries = sourceAttributes.entrySet().iterator();
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next();
            String name = (String) entry.getKey();
            Object value = entry.getValue();
            Object old = target.getAttribute(name);
            if (value instanceof IAttributeSet)
            {
                // A set replaces any value that is not a set: the old value is deleted, and an
                // empty set is created under the name and then filled.
                if (!(old instanceof IAttributeSet))
                {
                    if (old != null)
                        target.deleteAttribute(name);
                    old = target.createAttributeSet(name);
                }
                // Nested sets are merged in place, so only their changed attributes end up in the
                // delta.
                merge((IAttributeSet) old, (IAttributeSet) value, deleteMissing);
            }
            else if (value instanceof IAttributeList)
            {
                // Lists are not merged item by item: a list that differs anywhere is deleted and
                // rebuilt whole from source.
                if (!(old instanceof IAttributeList) || !sameItems((IAttributeList) old, (IAttributeList) value))
                {
                    if (old != null)
                        target.deleteAttribute(name);
                    copyItems(target.createAttributeList(name), (IAttributeList) value);
                }
            }
            else if (!sameValue(old, value))
                target.setObjectAttribute(name, value);
        }

        // Names source marked deleted are removed even when deleteMissing is false; names target
        // lacks are skipped.
        String[] hinted = source.mergeUtilHint_getAttributesMarkedDeleted();
        for (int i = 0; i < hinted.length; i++)
        {
            if (target.getAttribute(hinted[i]) != null)
                target.deleteAttribute(hinted[i]);
        }
        if (deleteMissing)
        {
            // A copy of the names is walked, so deleting attributes cannot disturb the iteration.
            Iterator names = new ArrayList(target.getAttributes().keySet()).iterator();
            while (names.hasNext())
            {
                String name = (String) names.next();
                if (!sourceAttributes.containsKey(name))
                    target.deleteAttribute(name);
            }
        }
    }

    /**
     * Byte arrays compare by content. A null a never counts as equal, so an attribute target lacks
     * is always set.
     */
    private static boolean sameValue(Object a, Object b)
    {
        if (a instanceof byte[] && b instanceof byte[])
            return Arrays.equals((byte[]) a, (byte[]) b);
        return a != null && a.equals(b);
    }

    /**
     * Item by item, in order; nested sets and lists compare by content.
     */
    private static boolean sameItems(IAttributeList a, IAttributeList b)
    {
        if (a.getCount() != b.getCount())
            return false;
        for (int i = 0; i < a.getCount(); i++)
        {
            Object x = a.getItem(i);
            Object y = b.getItem(i);
            if (x instanceof IAttributeSet && y instanceof IAttributeSet)
            {
                if (!sameSets((IAttributeSet) x, (IAttributeSet) y))
                    return false;
            }
            else if (x instanceof IAttributeList && y instanceof IAttributeList)
            {
                if (!sameItems((IAttributeList) x, (IAttributeList) y))
                    return false;
            }
            else if (!sameValue(x, y))
                return false;
        }
        return true;
    }

    private static boolean sameSets(IAttributeSet a, IAttributeSet b)
    {
        HashMap x = a.getAttributes();
        HashMap y = b.getAttributes();
        // Differing name sets differ at once; after that each value compares as in sameItems.
        if (!x.keySet().equals(y.keySet()))
            return false;
        Iterator names = x.keySet().iterator();
        while (names.hasNext())
        {
            Object name = names.next();
            Object u = x.get(name);
            Object v = y.get(name);
            if (u instanceof IAttributeSet && v instanceof IAttributeSet)
            {
                if (!sameSets((IAttributeSet) u, (IAttributeSet) v))
                    return false;
            }
            else if (u instanceof IAttributeList && v instanceof IAttributeList)
            {
                if (!sameItems((IAttributeList) u, (IAttributeList) v))
                    return false;
            }
            else if (!sameValue(u, v))
                return false;
        }
        return true;
    }

    private static void copySet(IAttributeSet target, IAttributeSet source) throws ConfigException
    {
        merge(target, source, false);
    }

    /**
     * Appends copies of source's items; nested sets and lists are built fresh in target, not
     * shared.
     */
    private static void copyItems(IAttributeList target, IAttributeList source) throws ConfigException
    {
        for (int i = 0; i < source.getCount(); i++)
        {
            Object item = source.getItem(i);
            if (item instanceof IAttributeSet)
                copySet(target.addNewAttributeSetItem(), (IAttributeSet) item);
            else if (item instanceof IAttributeList)
                copyItems(target.addNewAttributeListItem(), (IAttributeList) item);
            else
                target.addObjectItem(item);
        }
    }
}
