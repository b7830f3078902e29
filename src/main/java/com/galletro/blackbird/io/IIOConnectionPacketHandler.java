/*
 * Callback receiving a packet together with an EIOException argument from a connection.
 */
package com.galletro.blackbird.io;

public interface IIOConnectionPacketHandler
{
    public void handlePacket(EIOException ex, IIOPacket packet);
}
