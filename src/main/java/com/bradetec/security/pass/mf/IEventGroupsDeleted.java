package com.bradetec.security.pass.mf;

/** A change event of an external authentication source. */
public interface IEventGroupsDeleted extends IEvent
{
    /**
     * The groups this event reports as deleted from the source.
     */
    public IGroup[] getGroupsDeleted();
}
