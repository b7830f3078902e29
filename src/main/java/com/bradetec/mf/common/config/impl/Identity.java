/*
 * Abstract serializable base that holds a mutable name string. Custom serialization writes and
 * reads only that name. getNameComponents splits the name by parsing it with EntityName.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IIdentity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public abstract class Identity implements IIdentity, Serializable
{
	// current version
	private static final long serialVersionUID = 0L;

	protected String m_name;
	
	Identity(String name)
	{
		m_name = name;
	}
	
	// Logic aid: Do not clone. Only Element needs to be clonable.

	// Serializable
	private void writeObject(ObjectOutputStream s)
		throws IOException
	{
		s.writeObject(m_name);
	}

	private void readObject(ObjectInputStream s)
		throws IOException, ClassNotFoundException
	{
		m_name = (String)s.readObject();
	}
	
	/**
	 * Returns null when EntityName rejects the name, because the ConfigException is caught and
	 * dropped.
	 */
	public String[] getNameComponents()
	{
		String[] components = null;
		try
		{
			EntityName eName = new EntityName(m_name);
			components = eName.getNameComponents();
		}
		catch(ConfigException e)
		{
			// Should never catch an exception here.
		}
		return components;
	}

	public String getName()
	{
		return m_name;
	}
	
	/**
	 * Returns the argument it was given, so a caller can use the assignment's value directly.
	 */
	public String setName(String newName)
	{
		m_name = newName;
		return newName;
	}
}
