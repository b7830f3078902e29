package progress.message.zclient;

import java.util.LinkedList;

/**
 * The envelopes waiting for a message handler's threads, each with the inner handler it goes to.
 * A thread takes the next envelope with nextEnvelope, then its handler with nextIHandler, both
 * under the queue's lock.
 */
public class MessageHandlerQueue {
  private final LinkedList m_envelopes = new LinkedList();
  /**
   * Kept in step with m_envelopes: the handler at each index goes with the envelope at the same
   * index.
   */
  private final LinkedList m_handlers = new LinkedList();
  private IMessageHandler m_current;

  public synchronized void addElement(Envelope env, IMessageHandler imh) {
    m_envelopes.addLast(env);
    m_handlers.addLast(imh);
    notifyAll();
  }

  /** Takes the next envelope, waiting for one. */
  public synchronized Envelope nextEnvelope() throws InterruptedException {
    // Checks again after each wakeup, since another thread may have taken the envelope.
    while (m_envelopes.isEmpty()) {
      wait();
    }
    // Remembered for nextIHandler; another nextEnvelope replaces it, so a thread holds the queue's
    // lock across both calls.
    m_current = (IMessageHandler) m_handlers.removeFirst();
    return (Envelope) m_envelopes.removeFirst();
  }

  /** The handler of the envelope nextEnvelope took. */
  public synchronized IMessageHandler nextIHandler() {
    return m_current;
  }

  public synchronized int getQueueSize() {
    return m_envelopes.size();
  }
}
