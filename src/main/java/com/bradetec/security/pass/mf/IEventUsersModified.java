package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/** A change event of an external authentication source. */
public interface IEventUsersModified extends IEvent
{
    /**
     * The users this event reports as changed in the source.
     */
    public IPasswordUser[] getUsersModified();
}
