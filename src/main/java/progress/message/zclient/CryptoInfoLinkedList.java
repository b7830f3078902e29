package progress.message.zclient;

import java.util.LinkedList;

/**
 * The pieces of a message, in order, for a MAC or a cipher. removeFirst gives null once the list is
 * used up, so a consumer can loop on it.
 */
public class CryptoInfoLinkedList extends LinkedList<CryptoInfo> {
  public CryptoInfoLinkedList() {
    super();
  }

  @Override
  public CryptoInfo removeFirst() {
    // LinkedList would throw NoSuchElementException when empty; null ends a consumer's loop
    // instead.
    return isEmpty() ? null : super.removeFirst();
  }
}
