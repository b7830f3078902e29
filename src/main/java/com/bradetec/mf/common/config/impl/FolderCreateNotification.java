/*
 * Serializable holder for one name, set once in the constructor and returned unchanged by getName,
 * usable wherever IFolderCreateNotification is expected.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IFolderCreateNotification;

import java.io.Serializable;

public class FolderCreateNotification implements IFolderCreateNotification, Serializable
{
	// current version
	private static final long serialVersionUID = 0L;
	private String m_name;

	public FolderCreateNotification(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}

}
