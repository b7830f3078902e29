package progress.message.msg;

import java.util.LinkedList;

import progress.message.client.ESecurityGeneralException;
import progress.message.zclient.IMessageProtection;

/**
 * Access to an operation mgram (type 25) or a batch (type 27): an operation type and a list of
 * mgrams carried after the mgram itself.
 */
public interface IOperationHandle {
  int getOperationType();

  void setOperationType(int operationType);

  /**
   * Adds m to the mgrams carried after this operation or batch mgram.
   */
  void addMgram(IMgram m);

  LinkedList getMgramList();

  /**
   * The carried list has three lengths, one for each of memory, network and serialized form.
   */
  int getMgramListMemoryLength();

  int getMgramListNetworkLength();

  int getMgramListSerializedLength();

  void macMgramListMessagesWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;

  void macMgramListHeadersWithMessageKey(IMessageProtection mp) throws ESecurityGeneralException;
}
