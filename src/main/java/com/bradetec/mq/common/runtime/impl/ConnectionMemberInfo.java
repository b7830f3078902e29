package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionMemberInfo;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One member of a client's connection (connection, session or consumer) with the references of
 * its parent and children.
 */
public class ConnectionMemberInfo implements IConnectionMemberInfo, Serializable
{
    static final long serialVersionUID = 2760416312399258823L;

	private String m_id;
	private short m_memberType;
	private Long m_ref;
	private Long m_parentRef;
	private ArrayList m_children;

	public ConnectionMemberInfo(String id, short memberType, Long ref, Long parentRef,
	                            ArrayList children)
	{
		m_id = id;
		m_memberType = memberType;
		m_ref = ref;
		m_parentRef = parentRef;
		// A null children list becomes an empty one, so getChildren never returns null.
		m_children = children == null ? new ArrayList() : children;
	}

	public String getId()
	{
		return m_id;
	}

	public short getMemberType()
	{
		return m_memberType;
	}

	public Long getRef()
	{
		return m_ref;
	}

	public Long getParentRef()
	{
		return m_parentRef;
	}

	public ArrayList getChildren()
	{
		// The list itself, not a copy, so changes made by callers show in this member.
		return m_children;
	}
}
