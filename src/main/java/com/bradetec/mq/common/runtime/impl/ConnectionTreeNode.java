package com.bradetec.mq.common.runtime.impl;

import com.bradetec.mq.common.runtime.IConnectionMemberInfo;
import com.bradetec.mq.common.runtime.IConnectionTreeNode;

import java.io.Serializable;

/**
 * A connection member in the tree of its connection, linked to its parent's node.
 */
public class ConnectionTreeNode implements IConnectionTreeNode, Serializable
{
    static final long serialVersionUID = 1430927658172291005L;

	private IConnectionMemberInfo m_info;
	private IConnectionTreeNode m_parent;

	/**
	 * The node keeps the member info given to it and does not check it against the parent's
	 * children.
	 */
	public ConnectionTreeNode(IConnectionMemberInfo info, IConnectionTreeNode parent)
	{
		m_info = info;
		// A null parent marks the connection's own node, the root of the tree.
		m_parent = parent;
	}

	public IConnectionMemberInfo getInfo()
	{
		return m_info;
	}

	public IConnectionTreeNode getParent()
	{
		return m_parent;
	}
}
