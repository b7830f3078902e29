/*
 * Callback receiving a connection event as an int type and an untyped payload.
 */
package com.galletro.blackbird.io;

public interface IIOConnectionEventHandler
{
    public void handleEvent(int eventType, Object event);
}
