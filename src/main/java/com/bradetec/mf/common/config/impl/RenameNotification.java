/*
 * Serializable holder pairing an old name, returned by getName, with a new name, returned by
 * getNewName, both fixed at construction.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IRenameNotification;

import java.io.Serializable;

public class RenameNotification implements IRenameNotification, Serializable
{
	private static final long serialVersionUID = 0L;
	private String m_name;
	private String m_newName;

	public RenameNotification(String oldName, String newName)
	{
		m_name = oldName;
		m_newName = newName;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getNewName()
	{
		return m_newName;
	}
	
}
