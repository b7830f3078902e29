/*
 * Builds and reads the packets of a multi-connection link: handshake requests and replies,
 * per-flow data sequence numbers, and batched acks, selective nacks and syncs. Each kind has a
 * create method, an is test and getters. The ack, nack and sync creators take a stream count
 * together with arrays of flow ids and of sequence numbers, or, for nacks, Object sno sets. Their
 * getters hand back those values as arrays.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOPacket;

public interface IIOMultiConnectionPacketManager
{
  //////////////////////////////////////////////////
  // HandShake request
  //////////////////////////////////////////////////

  IIOPacket createHandshakeRequest(String requestId);
  boolean isHandshakeRequest(IIOPacket packet);
  String getHandshakeRequestId(IIOPacket packet);

  //////////////////////////////////////////////////
  // HandShake reply
  //////////////////////////////////////////////////

  IIOPacket createHandshakeReply(boolean status, String description);
  boolean isHandshakeReply(IIOPacket packet);
  boolean getHandshakeReplyStatus(IIOPacket packet);
  String getHandshakeReplyDesc(IIOPacket packet);

  //////////////////////////////////////////////////
  // Data operations
  //////////////////////////////////////////////////

  long getDataFlowId(IIOPacket packet);
  /**
   * Unlike the create methods, this takes an existing packet and returns nothing.
   */
  void setDataSequenceNumber(IIOPacket packet, long sno);
  long getDataSequenceNumber(IIOPacket packet);

  //////////////////////////////////////////////////
  // Ack
  //
  // Create a packet that can acknowledge receipt of multiple packets
  //////////////////////////////////////////////////

  IIOPacket createAck(int streamCount, long[] flowIds, long[] snos);
  boolean isAck(IIOPacket packet);
  long[] getAckFlowIds(IIOPacket packet);
  long[] getAckSnos(IIOPacket packet);

  //////////////////////////////////////////////////
  // Selective Nack
  //
  // Create a packet that can nack multiple packets
  //////////////////////////////////////////////////

  IIOPacket createNack(int streamCount, long[] flowIds, Object[] snoSets);
  boolean isNack(IIOPacket packet);
  long[] getNackFlowIds(IIOPacket packet);
  /**
   * The element type of the sno sets is not fixed by this interface.
   */
  Object[] getNackSnoSets(IIOPacket packet);

  //////////////////////////////////////////////////
  // Sync
  //
  // Create a packet that can sync multiple packets
  //////////////////////////////////////////////////

  IIOPacket createSync(int streamCount, long[] flowIds, long[] snos);
  boolean isSync(IIOPacket packet);
  long[] getSyncFlowIds(IIOPacket packet);
  long[] getSyncSnos(IIOPacket packet);
}
