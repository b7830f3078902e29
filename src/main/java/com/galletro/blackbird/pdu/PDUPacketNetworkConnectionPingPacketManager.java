/*
 * Connects ping request packets (type 1) and ping reply packets (type 2) to the network-connection
 * I/O layer. It recognises each kind by its header type, reads its sequence number, and builds a
 * reply that carries the request's sequence number.
 */
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.evs.IIONetworkConnectionPingPacketManager;

public final class PDUPacketNetworkConnectionPingPacketManager
  implements IIONetworkConnectionPingPacketManager {

  private PDUPacketNetworkConnectionPingPacketManager() {
  }

  public final IIOPacket createPingRequest(int sno) {
    return PDUPacketNetworkConnectionPingRequest.create(sno);
  }

  public final boolean isPingRequest(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 1;
  }

  public final int getPingRequestSno(IIOPacket packet) {
    return ((PDUPacketNetworkConnectionPingRequest) packet).getSno();
  }

  public final IIOPacket createPingReply(IIOPacket packet) {
    // The packet must be a ping request, since getPingRequestSno casts it; the new reply takes its
    // sno.
    return PDUPacketNetworkConnectionPingReply.create(getPingRequestSno(packet));
  }

  public final boolean isPingReply(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 2;
  }

  public final int getPingReplySno(IIOPacket packet) {
    return ((PDUPacketNetworkConnectionPingReply) packet).getSno();
  }

  public static IIONetworkConnectionPingPacketManager create() {
    return new PDUPacketNetworkConnectionPingPacketManager();
  }

}
