package com.bradetec.security.pass.mf;

/** Receives the change events of an external authentication source. */
public interface INotificationListener
{
    /**
     * The event is one of the IEvent subinterfaces; the receiver tests its type to read the
     * change.
     */
    public void onNotification(IEvent event);
}
