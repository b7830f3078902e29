/*
 * Queue-typed producer whose send variants follow the same pattern as the inherited ones but call
 * the wrapped QueueSender. Each send locks the session, raises the pacer's waiting count when
 * pacing is on, sends, counts the message and lets sendBatch commit when the batch size is
 * reached. The pacer, the counters and the batching logic all come from MessageProducer.
 */
package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;

public class QueueSender extends MessageProducer implements progress.message.jclient.mp.QueueSender
{
  private javax.jms.QueueSender sender;
  private String    SenderID;
  /**
   * The same session object passed to the superclass, so these sends lock the same monitor that
   * sendBatch and close use.
   */
  private Session session  = null;
  
  QueueSender(javax.jms.MessageProducer messageSender, String senderId, Session senderSession) 
  {
    super(messageSender, senderId, senderSession);
    SenderID = senderId;
    // The cast throws ClassCastException if the producer given is not a queue sender.
    sender = (javax.jms.QueueSender) messageSender;
    session = senderSession;
  }
 
  public Queue getQueue() throws JMSException
  {
    if (sender == null) {
      return null;
    }
    return sender.getQueue();
  } 

  public void send (Message message) throws JMSException
  {
    if (sender == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      // sendCount and the pacer are the inherited fields, so batches are shared with the
      // superclass's accessors and statistics.
      sender.send (message);
      sendCount ++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }

  public void send (Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
    if (sender == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      sender.send (message, deliveryMode, priority, timeToLive);
      sendCount ++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    } 
  }

  public void send (Queue queue, Message message) throws JMSException
  {
    if (sender == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      sender.send (queue, message);
      sendCount ++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }

  public void send (Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
    if (sender == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      sender.send (queue, message, deliveryMode, priority, timeToLive);
      sendCount ++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }
  
}
