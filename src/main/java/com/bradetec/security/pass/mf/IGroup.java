package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/** A group of an external authentication source. */
public interface IGroup
{
    public String getName();

    /**
     * The group's members, as users of the same source.
     */
    public IPasswordUser[] getGroupUsers();
}
