/*
 * Wraps a Hashtable and checks every key and value passed in against a class with isInstance,
 * throwing ClassCastException on a mismatch. Hashtable rejects null, so a map built with nullkeys
 * or nullvalues swaps null for a per-map PrivateNull object on the way in, through inputKey and
 * inputValue. It swaps the object back to null on the way out, through outputKey and outputValue.
 * The enumerators, TypedMapIterator and the collection views all read through keys() and get(), so
 * they see null rather than the sentinel. Custom serialization writes the sentinel together with
 * the table, so the identity test still matches after reading.
 */
package com.zenvenix.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * TypedMap is a Map backed by a Hashtable whose keys and values may be
 * restricted to objects of a particular class or interface.
 * The class or interface of keys and values can be specified in the
 * TypedMap constructor.
 *
 * As with Hashtable, null is generally not allowed as a key, while it
 * is usually allowed as a value.  In TypedMap, these restrictions can be
 * relaxed by specifying that null keys or values are permitted in the
 * constructor.  Null keys and/or values must be specifically enabled, if
 * that is desired.
 */
 
public class TypedMap implements Map, Cloneable, Serializable
{
    /**
     * Selectors shared with TypedMapEnumerator, TypedMapIterator and the views to choose what each
     * returns.
     */
    static final int KEYS = 0;
    static final int VALUES = 1;
    static final int ENTRIES = 2;

    private Hashtable table;
    
    private Class keytype;

    private Class valuetype;

    boolean nullkeys;

    boolean nullvalues;

    /**
     * Stored in the table in place of null and compared by identity, so it must be the very object
     * the table holds.
     */
    PrivateNull privatenull;
    
    private Object inputKey (Object key) 
    {
        if (key != null)
        {
            if (keytype.isInstance(key) == false)
                throw new java.lang.ClassCastException(
                      "Key is not of class " + keytype);
        }
        // When null keys are not enabled, a null key reaches the Hashtable unchanged, and the
        // Hashtable throws NullPointerException.
        if (nullkeys && key == null)
            return privatenull;
        else
            return key;
    }
    
    private Object inputValue (Object value) 
    {
        if (value != null)
        {
            if (valuetype.isInstance(value) == false)
                throw new java.lang.ClassCastException(
                      "Value is not of class " + valuetype);
        }
        if (nullvalues && value == null)
            return privatenull;
        else
            return value;
    }

    Object outputKey (Object key) 
    {
        // Identity comparison: only this map's own sentinel is turned back into null.
        if (nullkeys && key == privatenull)
            key = null;
        return key;
    }

    Object outputValue (Object value) 
    {
        if (nullvalues && value == privatenull)
            value = null;
        return value;
    }

    public TypedMap(int initialCapacity, Class keytype, Class valuetype, 
                          boolean nullkeys, boolean nullvalues)
    {
        super();
        table = new Hashtable(initialCapacity);
        this.keytype = keytype;
        this.valuetype = valuetype;
        this.nullkeys = nullkeys;
        this.nullvalues = nullvalues;
        privatenull = new PrivateNull();
    }

    public int size() 
    {
        return table.size();
    }

    public boolean isEmpty() 
    {
        return table.isEmpty();
    }

    public void clear()
    {
        table.clear();
    }

    public boolean containsValue(Object value)
    {
        // Hashtable.contains searches values, so contains and containsValue give the same answer.
        return table.contains(inputValue(value));
    }

    public boolean contains (Object value)
    {
        return table.contains(inputValue(value));
    }

    public boolean containsKey (Object key)
    {
        return table.containsKey(inputKey(key));
    }

    public Enumeration elements ()
    {
        return new TypedMapEnumerator(table.elements(), VALUES);
    }

    public Enumeration keys ()
    {
        return new TypedMapEnumerator(table.keys(), KEYS);
    }

    public Object get(Object key) 
    {
       // A missing key gives null from the table. With nullvalues on, a stored null comes back as
       // the sentinel and is also turned into null, so callers cannot tell the two cases apart.
       return outputValue(table.get(inputKey(key)));
    }

    public Object put(Object key, Object value) 
    {
        // The previous value passes through outputValue, so a replaced null comes back as null,
        // not as the sentinel.
        return outputValue(table.put(inputKey(key), inputValue(value)));
    }

    public Object remove(Object key) 
    {
        return outputValue(table.remove(inputKey(key)));
    }

    public void putAll(Map m) 
    {
        throw new UnsupportedOperationException();
    }

    public Set keySet() 
    {
        // Views are live: they hold this map and call back into it rather than copying the table.
        return new TypedMapSetView(this, KEYS);
    }

    public Collection values() 
    {
        return new TypedMapCollectionView(this, VALUES);
    }

    public Set entrySet() 
    {
        return new TypedMapSetView(this, ENTRIES);
    }

    public Set entries() 
    {
        return entrySet();
    }

    @Override
    public boolean equals(Object arg)
    {
        if(arg == this) { return true; }
            else if(!(arg instanceof Map)) { return false; }

        Map m = (Map)arg;
        Set mySet = keySet();
        Set hisSet = m.keySet();

        // Key sets are compared first, through the view's equals, which checks size and
        // containsAll.
        if(!mySet.equals(hisSet)) { return false; }

        Iterator iter = mySet.iterator();

        while(iter.hasNext())
        {
            Object myObj = iter.next();
            Object hisObj = m.get(myObj);

            // Values are compared null-aware: a match is both null, or equal by this map's value's
            // equals.
            if(get(myObj) == null)
            {
                if(m.get(myObj) != null) { return false; }
            }
            else if(!(get(myObj).equals(hisObj))) { return false; }
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        int h = 0;
        // Sums the hash codes of the TypedMapEntry objects the iterator builds for each mapping.
        Iterator iter = entries().iterator();

        while (iter.hasNext()) {
            Object obj = iter.next();
            h += obj.hashCode();
        }
        return h;
    }

    class TypedMapEnumerator implements Enumeration
    {
        private Enumeration enumeration;

        private int enumerateWhat;

        TypedMapEnumerator(Enumeration enumeration, int enumerateWhat)
        {
            this.enumeration = enumeration;
            this.enumerateWhat = enumerateWhat;
            // ENTRIES is refused because this enumerator yields only keys or values.
            if (this.enumerateWhat != KEYS && this.enumerateWhat != VALUES)
                throw new java.lang.IllegalArgumentException(
                       "unrecognized enumeration flag in TypedMapEnumerator");
        }

        public boolean hasMoreElements ()
        {
            return enumeration.hasMoreElements();
        }

        public Object nextElement ()
        {
            switch (enumerateWhat) {
                case KEYS:
                    return outputKey(enumeration.nextElement());
                case VALUES:
                    return outputValue(enumeration.nextElement());
                default:
                    throw new java.lang.
                            IllegalArgumentException(
                            "unrecognized enumeration flag in TypedMapEnumerator");
            }
        }
    } 

    private void writeObject(ObjectOutputStream out)
         throws IOException 
    {
        // Fields are written in this order, and readObject must read them back in the same order.
        out.writeObject(table);
        // Writing the sentinel in the same stream as the table keeps one shared object, so table
        // entries that held it still match privatenull by identity after reading.
        out.writeObject(privatenull);
        out.writeObject(keytype);
        // a class without superclass (Object) is written as a marker string
        if (valuetype.getSuperclass() == null && !valuetype.isInterface()) {
            out.writeObject("ObjectClass");
        } else{
            out.writeObject(valuetype);
        }
        out.writeBoolean(nullkeys);
        out.writeBoolean(nullvalues);
    }

    private void readObject(ObjectInputStream in)
         throws IOException, ClassNotFoundException
    {
        table = (Hashtable)in.readObject();
        privatenull = (PrivateNull) in.readObject();
        keytype = (Class) in.readObject();
        Object vt = in.readObject();
        // Any String read at this position is taken as the marker and restores Object.class.
        if (vt instanceof String) {
            valuetype = Object.class;
        } else {
            valuetype = (Class) vt;
        }
        nullkeys = in.readBoolean();
        nullvalues = in.readBoolean();
    }

    /**
     * Carries no state; only the identity of each instance matters.
     */
    static class PrivateNull implements Serializable
    {
        static final long serialVersionUID = 8337855163722157559L;
    }

    static final long serialVersionUID = 6748488955223602099L;
}
