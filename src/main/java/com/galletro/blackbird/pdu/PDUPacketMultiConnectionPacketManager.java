/*
 * Adapts the PDU packet classes to the multi-connection I/O layer. Its create methods build
 * handshake, ack, nack and sync packets, its is methods recognise an incoming packet by the type
 * code in its header, and its getters read that packet's fields. Each getter casts to a concrete
 * packet class, so callers must first confirm the kind with the matching is method or a
 * ClassCastException follows. Data packets carry their sequence number in a multi-connection
 * subheader rather than in the body.
 */
package com.galletro.blackbird.pdu;

import com.galletro.blackbird.io.IIOPacket;
import com.galletro.blackbird.io.multi.IIOMultiConnectionPacketManager;

public final class PDUPacketMultiConnectionPacketManager
  implements IIOMultiConnectionPacketManager {

  /**
   * Instances come only from create, which returns a new one on each call; the class holds no
   * state of its own.
   */
  private PDUPacketMultiConnectionPacketManager() {
  }

  public IIOPacket createHandshakeRequest(String id) {
    return PDUPacketMultiConnectionHandshakeRequest.create(id);
  }

  public boolean isHandshakeRequest(IIOPacket packet) {
    // The type codes tested in this class are 11 for ack, 12 for nack, 13 for sync, 14 for
    // handshake request and 15 for handshake reply.
    return ((PDUPacket) packet).getHeader().getType() == 14;
  }

  public String getHandshakeRequestId(IIOPacket packet) {
    return ((PDUPacketMultiConnectionHandshakeRequest) packet).getId();
  }

  public IIOPacket createHandshakeReply(boolean status, String desc) {
    return PDUPacketMultiConnectionHandshakeReply.create(status, desc);
  }

  public boolean isHandshakeReply(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 15;
  }

  public boolean getHandshakeReplyStatus(IIOPacket packet) {
    return ((PDUPacketMultiConnectionHandshakeReply) packet).getStatus();
  }

  public String getHandshakeReplyDesc(IIOPacket packet) {
    return ((PDUPacketMultiConnectionHandshakeReply) packet).getDesc();
  }

  public final long getDataFlowId(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getFlow();
  }

  public final void setDataSequenceNumber(IIOPacket packet, long sno) {
    ((PDUPacket) packet).getHeader().setMultiConnectionSubHeader(
      new PDUPacketSubHeaderMultiConnection(sno));
  }

  public final long getDataSequenceNumber(IIOPacket packet) {
    PDUPacketSubHeaderMultiConnection mcsh =
      ((PDUPacket) packet).getHeader().getMultiConnectionSubHeader();
    // A packet without the subheader reports 0, the same value a stored sequence number of 0 would
    // give.
    if (mcsh != null) {
      return mcsh.getSequenceNumber();
    }
    return 0;
  }

  public final IIOPacket createAck(int count, long[] flowIds, long[] sno) {
    return PDUPacketMultiConnectionAck.create(count, flowIds, sno);
  }

  public final boolean isAck(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 11;
  }

  public final long[] getAckFlowIds(IIOPacket packet) {
    return ((PDUPacketMultiConnectionAck) packet).getFlowIds();
  }

  public final long[] getAckSnos(IIOPacket packet) {
    return ((PDUPacketMultiConnectionAck) packet).getSnos();
  }

  public final IIOPacket createNack(
    int count,
    long[] flowIds,
    Object[] snoSets) {

    return
      PDUPacketMultiConnectionNack.create(count, flowIds, snoSets);
  }

  public final boolean isNack(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 12;
  }

  public final long[] getNackFlowIds(IIOPacket packet) {
    return ((PDUPacketMultiConnectionNack) packet).getFlowIds();
  }

  public final Object[] getNackSnoSets(IIOPacket packet) {
    // Each element of the returned array is a long[] of sequence numbers for the flow at the same
    // index in getNackFlowIds.
    return ((PDUPacketMultiConnectionNack) packet).getSnoSets();
  }

  public final IIOPacket createSync(int count, long[] flowIds, long[] snos) {
    return PDUPacketMultiConnectionSync.create(count, flowIds, snos);
  }

  public final boolean isSync(IIOPacket packet) {
    return ((PDUPacket) packet).getHeader().getType() == 13;
  }

  public final long[] getSyncFlowIds(IIOPacket packet) {
    return ((PDUPacketMultiConnectionSync) packet).getFlowIds();
  }

  public final long[] getSyncSnos(IIOPacket packet) {
    return ((PDUPacketMultiConnectionSync) packet).getSnos();
  }

  public static IIOMultiConnectionPacketManager create() {
    return new PDUPacketMultiConnectionPacketManager();
  }

}
