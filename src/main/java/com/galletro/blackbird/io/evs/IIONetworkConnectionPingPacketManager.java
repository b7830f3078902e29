/*
 * Builds and recognises ping request and reply packets carrying an int sequence number. A reply is
 * built from its request, and both can be read back for their numbers.
 */
package com.galletro.blackbird.io.evs;

import com.galletro.blackbird.io.IIOPacket;

public interface IIONetworkConnectionPingPacketManager
{
    public IIOPacket createPingRequest(int sno);
    public boolean isPingRequest(IIOPacket packet);
    public int getPingRequestSno(IIOPacket packet);

    public IIOPacket createPingReply(IIOPacket request);
    public boolean isPingReply(IIOPacket packet);
    public int getPingReplySno(IIOPacket packet);
}
