package com.bradetec.mq.common.runtime;

import java.util.ArrayList;

/**
 * One member of a client's connection to a broker (the connection, a session or a consumer): its
 * ID and type, its own reference, its parent's reference and its children's references.
 */
public interface IConnectionMemberInfo
{
    public String getId();

    public short getMemberType();

    public Long getRef();

    /**
     * Reference of the parent member, for placing this member in the connection tree.
     */
    public Long getParentRef();

    /**
     * ConnectionMemberInfo never returns null here.
     */
    public ArrayList getChildren();
}
