package com.bradetec.security.pass.mf;

import com.bradetec.security.pass.client.IPasswordUser;

/** A change event of an external authentication source. */
public interface IEventUsersDeleted extends IEvent
{
    /**
     * The users this event reports as deleted from the source.
     */
    public IPasswordUser[] getUsersDeleted();
}
