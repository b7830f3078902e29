/*
 * Serializable holder for a name and an attribute HashMap, both taken from the constructor;
 * getAttributes returns that same map reference, so later changes to it by the caller show
 * through.
 */
package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IMetaAttributesChangeNotification;

import java.io.Serializable;
import java.util.HashMap;

public class MetaAttributesChangeNotification implements IMetaAttributesChangeNotification, Serializable
{
	// current version
	private static final long serialVersionUID = 0L;
	private String m_name;
	private HashMap m_attributes;
	
	public MetaAttributesChangeNotification(String name, HashMap attributes)
	{
		m_name = name;
		m_attributes = attributes;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public HashMap getAttributes()
	{
		return m_attributes;
	}

}
