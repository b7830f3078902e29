package progress.message.zclient;

import java.io.EOFException;
import java.io.IOException;

import progress.message.client.EGeneralException;
import progress.message.client.ENotConnected;
import progress.message.client.ESecurityPolicyViolation;

/**
 * A subscription of a connection at the broker: the subject, how its messages are delivered
 * (the label), the message selector and the other options of the subscribe request. Subscribing
 * the same subject again counts up; the subscription goes when the count is back to zero.
 *
 * The status is 3 while the subscribe request is sent, 1 once the broker took it and 0 when it
 * was cancelled. The broker answers a subscribe or unsubscribe request with an int, 0 for success
 * or an error code.
 */
public class Subscription extends DebugObject {
  private final Connection m_connection;
  private final ISubject m_subject;
  /**
   * A new subscription starts at a count of 1: the subscribe that made it.
   */
  private int m_count = 1;
  private int m_status = 0;
  /**
   * Replaced by the setters; never null unless a caller passes null.
   */
  private Label m_deliveryLabel = new Label();
  private String m_messageSelector;
  private boolean m_selectorAtBroker;
  private String m_subscriptionName;
  private boolean m_durableStrictMessageOrder;
  private int m_flowToDisk;
  private boolean m_JMSDurable;

  public Subscription(Connection connection, ISubject subject) {
    super(null);
    m_connection = connection;
    m_subject = subject;
  }

  public ISubject getSubject() {
    return m_subject;
  }

  public synchronized int getStatus() {
    return m_status;
  }

  public synchronized void setStatus(int status) {
    m_status = status;
  }

  public synchronized int incrementCount() {
    return ++m_count;
  }

  public synchronized int decrementCount() {
    return --m_count;
  }

  public synchronized Label getDeliveryLabel() {
    return m_deliveryLabel;
  }

  /** The label, read without taking the subscription's lock (during a recovery). */
  public Label getDeliveryLabelNoLock() {
    // The label is read without the lock, so it may be one being replaced by another thread.
    return m_deliveryLabel;
  }

  /** Sets the label of a subscription the broker already has (as reported by the broker). */
  public synchronized void setDeliveryLabelInternal(Label label) {
    m_deliveryLabel = label;
  }

  /**
   * Sets the label and sends the subscribe request; the status is 3 until the caller confirms the
   * subscription.
   */
  public void setDeliveryLabel(Label label) throws EGeneralException {
    // The label and status change under the lock, but the request is sent outside it, so a slow
    // broker does not block the getters.
    synchronized (this) {
      m_deliveryLabel = label;
      m_status = 3;
    }
    sendSubscribeRequestNoLock();
  }

  /** Sends the subscribe request with the current options and waits for the broker's answer. */
  public void sendSubscribeRequestNoLock() throws EGeneralException {
    Session s = m_connection.getInternalSession();
    Message req = s.buildSubscribeRequest(m_subject, m_deliveryLabel, m_messageSelector, m_selectorAtBroker,
        m_durableStrictMessageOrder, m_flowToDisk, m_JMSDurable);
    // A timeout of -1 is passed to requestAdmin. A reply the broker does not accept is thrown as
    // an exception.
    checkReply(s.requestAdmin(req, -1, m_connection));
  }

  private static void checkReply(Message rep) throws EGeneralException {
    int status;
    try {
      status = rep.readInt();
    } catch (EOFException e) {
      // An empty reply counts as success.
      return;
    } catch (IOException e) {
      // Read errors other than EOF become an EGeneralException with code 0.
      throw new EGeneralException(0, e.toString());
    }
    switch (status) {
      case 0:
        return;
      // The broker's code -7 is turned into a security policy violation. Any other nonzero code is
      // thrown with the code kept.
      case -7:
        throw new ESecurityPolicyViolation();
      default:
        throw new EGeneralException(status, "subscribe failed: " + status);
    }
  }

  /**
   * Makes a submitted subscription take effect. The subscribe request was sent, and the broker's
   * answer awaited, when the subscription was submitted, so only the status is left: 1.
   */
  public synchronized void start() {
    // Only a subscription whose request was sent moves to 1; one cancelled meanwhile (0) stays
    // cancelled.
    if (m_status == 3)
      m_status = 1;
  }

  /**
   * Ends the subscription at the broker (when unsubscribe is true) and on this connection.
   */
  public void cancel(boolean unsubscribe) throws EGeneralException {
    try {
      // No unsubscribe request is sent when the connection is down; the local cleanup below still
      // runs.
      if (unsubscribe && m_connection.isConnected()) {
        Session s = m_connection.getInternalSession();
        checkReply(s.requestAdmin(s.buildUnsubscribeRequest(m_subject), -1, m_connection));
      }
    } finally {
      // The finally block sets status 0 and removes the subscription even when the broker rejects
      // the unsubscribe or the request throws.
      setStatus(0);
      m_connection.removeSubscription(m_subject);
    }
  }

  /**
   * Ends the subscription at the broker and on this connection; when the connection is down it is
   * only dropped here, and ENotConnected tells so.
   */
  public void cancel() throws EGeneralException {
    if (!m_connection.isConnected()) {
      // The subscription is dropped locally before ENotConnected is thrown, so the caller does not
      // need to retry the cleanup.
      cancel(false);
      throw new ENotConnected();
    }
    cancel(true);
  }

  /** When the subscription expires, or null. */
  public synchronized java.util.Date getExpiration() {
    // Reads the expiration from the current label, so setting a new label changes it.
    return m_deliveryLabel.getExpiration();
  }

  public synchronized boolean getSelectorAtBroker() {
    return m_selectorAtBroker;
  }

  public synchronized String getMessageSelector() {
    return m_messageSelector;
  }

  public synchronized void setMessageSelector(String selector) {
    m_messageSelector = selector;
  }

  public synchronized boolean isSelectorAtBroker() {
    return m_selectorAtBroker;
  }

  public synchronized void setSelectorAtBroker(boolean atBroker) {
    m_selectorAtBroker = atBroker;
  }

  public synchronized String getSubscriptionName() {
    return m_subscriptionName;
  }

  public synchronized void setSubscriptionName(String name) {
    m_subscriptionName = name;
  }

  public synchronized boolean getDurableStrictMessageOrder() {
    return m_durableStrictMessageOrder;
  }

  public synchronized void setDurableStrictMessageOrder(boolean strict) {
    m_durableStrictMessageOrder = strict;
  }

  public synchronized int getFlowToDisk() {
    return m_flowToDisk;
  }

  public synchronized void setFlowToDisk(int flowToDisk) {
    m_flowToDisk = flowToDisk;
  }

  public synchronized boolean isJMSDurable() {
    return m_JMSDurable;
  }

  public synchronized void setJMSDurable(boolean durable) {
    m_JMSDurable = durable;
  }

  public String toString() {
    // Not synchronized: the label and status may come from different moments.
    return "Subscription[" + m_subject.getSubjectString() + "," + m_deliveryLabel + ",status=" + m_status + "]";
  }
}
