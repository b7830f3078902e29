package com.bradetec.mq.common.runtime;

/**
 * A connection member placed in the tree of a client's connection, with the node of its parent
 * (null at the connection itself).
 */
public interface IConnectionTreeNode
{
    public IConnectionMemberInfo getInfo();

    /**
     * Following getParent until null leads to the connection's node.
     */
    public IConnectionTreeNode getParent();
}
