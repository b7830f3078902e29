/*
 * String-keyed dictionary backed by a HashMap that stores values of any type without conversion.
 * One constructor seeds USER_NAME and PASSWORD entries when they are given. m_set is a live key
 * view of m_table. It is not serialized, so both the constructor and readObject rebuild it from
 * the table. Serialization writes a version number and then the table.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.AttributeSetTypeException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final class UntypedAttSet implements IDictionary, Serializable
{
	// serialVersionUID stamp for this class
	private static final long serialVersionUID = 0L;
	// current version to check as upon de-serialization
	private static final int SERIALIZATION_VERSION = 3;
	

	/**
	 * Any code that replaces m_table must also refresh this view, or attributes() will read the
	 * old or a null key set.
	 */
	private transient Set m_set;
	private HashMap m_table;
	
	// cTor
	UntypedAttSet(String user, byte[] password)
	{
		// this() creates the table and key view before the puts below use them.
		this();
		try
		{
			// A null user or password leaves that key absent rather than storing null.
			if(user != null)
			{
				put("USER_NAME", user);
			}
			if(password != null)
			{
				put("PASSWORD", password);
			}
		}
		catch(AttributeSetTypeException e)
		{
			// This is not supposed to ever happen: we are putting byte[] here that
			//	correspond to a byte[].
			e.printStackTrace();
			throw new Error(e.toString());
		}
	}
	
	UntypedAttSet()
	{
		m_table = new HashMap();
		m_set = m_table.keySet();
	}

	public int estimateSize()
	{
		// 16 is class overhead & m_table attribute size
		return 16 + Util.estimateHashMapSize(m_table);
	}

	// ----------------------------------------------------------------
	// Serializable
	// ----------------------------------------------------------------

	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		// Version comes before the table; readObject reads them in this same order.
		s.writeInt(SERIALIZATION_VERSION);
		s.writeObject(m_table);
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		// version
		int version = s.readInt();
        if(version != SERIALIZATION_VERSION)
        {
            Util.throwSerialVersionMismatch(version, SERIALIZATION_VERSION);
        }
  
		m_table = (HashMap)s.readObject();
		// Rebuilding the view is required: without it m_set stays null after deserialization and
		// attributes() fails.
		m_set = m_table.keySet();
	}

	// ----------------------------------------------------------------
	// IDictionary
	// ----------------------------------------------------------------

	public int size()
	{
		return m_table.size();
	}
	
	public String[] attributes()
	{
		// The count comes from the table and keys come from the live view, so the array order is
		// HashMap iteration order.
		int count = m_table.size();
		String[] result = new String[count];
		java.util.Iterator iterator = m_set.iterator();
		for(int i = 0; i < count; i++)
		{
			result[i] = (String)iterator.next();
		}
		return result;
	}
	
	public Object[] values()
	{
		int count = m_table.size();
		Object[] result = new Object[count];
		java.util.Iterator iterator = m_table.values().iterator();
		for(int i = 0; i < count; i++)
		{
			result[i] = iterator.next();
		}
		return result;
	}
	
	/**
	 * No type check happens here: a value comes back exactly as stored, or null if the key is
	 * absent.
	 */
	public Object get(String attName) throws AttributeSetTypeException
	{
		// return the bytes since this is untyped
		return m_table.get(attName);
	}
	
	/**
	 * Accepts any value type and returns the previous value under that key, or null.
	 */
	public Object put(String attName, Object value) throws
		AttributeSetTypeException
	{
		return m_table.put(attName, value);
	}
	
	public Object remove(String key) throws AttributeSetTypeException
	{	
		return m_table.remove(key);
	}
	
	/**
	 * The set holds no external resources, so there is nothing to release.
	 */
	public void delete()
	{
		// noop
	}
}
