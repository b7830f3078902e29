package progress.message.msg;

import java.util.Collection;

/**
 * Access to an acknowledgement list (type 28).
 */
public interface IAckListHandle {
  void addAck(long tracking, int channel);

  /**
   * The long forms add client ID, guarantee, ack tracking and transaction details to the same
   * tracking and channel.
   */
  void addAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, boolean isTxn, int txnId, int channel);

  void addQAck(long msgTracking, int channel);

  void addQAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, boolean isTxn, int txnId, int channel);

  void addSplitDeliveryAck(long msgTracking, int channel, short subjectTracking);

  void addSplitDeliveryAck(long msgTracking, long clientID, boolean isGuar, long ackTracking, boolean isTxn, int txnId, int channel, short subjectTracking);

  /**
   * Raw collections; the element type is not declared.
   */
  Collection getPubSubList();

  Collection getPtpList();
}
