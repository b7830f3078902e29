/*
 * Serializable holder for one name, set once in the constructor and returned unchanged by getName,
 * usable wherever IElementCreateNotification is expected.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementCreateNotification;

import java.io.Serializable;

public class ElementCreateNotification implements IElementCreateNotification, Serializable
{
	// current version
	private static final long serialVersionUID = 0L;
	private String m_name;

	public ElementCreateNotification(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}

}
