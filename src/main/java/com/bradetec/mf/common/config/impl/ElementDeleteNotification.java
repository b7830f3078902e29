/*
 * Serializable holder for one name, set once in the constructor and returned unchanged by getName,
 * usable wherever IElementDeleteNotification is expected.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IElementDeleteNotification;

import java.io.Serializable;

public class ElementDeleteNotification implements IElementDeleteNotification, Serializable
{
	// current version
	private static final long serialVersionUID = 0L;
	private String m_name;

	public ElementDeleteNotification(String name)
	{
		m_name = name;
	}
	
	public String getName()
	{
		return m_name;
	}

}
