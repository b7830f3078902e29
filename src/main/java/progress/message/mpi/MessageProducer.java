/*
 * Wraps a JMS message producer so that each send runs under the session's lock and, when the
 * session has adaptive pacing enabled, sends are grouped into batches. With pacing on, each send
 * raises the pacer's waiting-message count, and once that count reaches the batch size read from
 * the session at construction, the session's producerCommit is called, the pacer is told to skip,
 * and threads waiting on the session are woken. The batch size, timer and PacerThread are fixed at
 * construction, while isAdaptivePacing reads the session's flag on every call. Accessors forward
 * to the wrapped producer, or return a default when it is null.
 */
package progress.message.mpi;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;

/**
 *  Managed Message Producer wrapper class.
 *  
 */


public class MessageProducer implements progress.message.jclient.mp.MessageProducer
{

  /**
   * Shared with subclasses only by locking: every send, sendBatch and close synchronizes on this
   * object.
   */
  private Session              session           = null;
  private javax.jms.MessageProducer                producer          = null;
  private String               ProducerID;
  /**
   * Only created and started when the session had adaptive pacing on at construction; otherwise it
   * stays null.
   */
  protected PacerThread        pacer;
  
  /**
   * Raised on every successful send, with or without pacing; the wrapped send runs first, so a
   * send that throws is not counted.
   */
  protected long               sendCount         = 0;
  /**
   * Counts batches whose commit succeeded, as shown by getAdaptivePaceStatistics.
   */
  protected long               batchCount        = 0;
  private int                  batchSize         = 0;
  private int                  timer             = 0;
  

  MessageProducer(javax.jms.MessageProducer messageProducer, String producerId, Session producerSession) 
  {
    super();
    this.pacer = null;
    ProducerID   = producerId;
    producer     = messageProducer;
    session      = producerSession;
    // The pacing settings are copied once here, so later changes to the session's batch size or
    // timer do not reach this producer.
    if (session.getAdaptivePacing()) {
      batchSize    = session.getAdaptivePacingBatchSize();
      timer        = session.getAdaptivePacingTimer();
      pacer  = new PacerThread(session);
      pacer.start();
    }
  }

  
  public void setDisableMessageID (boolean value) throws JMSException
  {
    if (producer != null) {
      producer.setDisableMessageID(value);
    }
  }

  public boolean getDisableMessageID () throws JMSException
  {
    if (producer != null) {
      return producer.getDisableMessageID();
    }
    return false;
  }

  public void setDisableMessageTimestamp (boolean value) throws JMSException
  {
    if (producer != null) {
      producer.setDisableMessageTimestamp(value);
    }
  }

  public boolean getDisableMessageTimestamp () throws JMSException
  {
    if (producer != null) {
      return producer.getDisableMessageTimestamp();
    }
    return false;
  }
  
  public void setDeliveryMode (int deliveryMode) throws JMSException
  {
    if (producer != null) {
      producer.setDeliveryMode(deliveryMode);
    }
  }

  public int getDeliveryMode () throws JMSException
  {
    if (producer != null) {
      return producer.getDeliveryMode();
    }
    return 0;
  }

  public void setPriority (int defaultPriority) throws JMSException
  {
    if (producer != null) {
      producer.setPriority(defaultPriority);
    }
  }

  public int getPriority() throws JMSException
  {
    if (producer != null) {
      return producer.getPriority();
    }
    return 0;
  }

  public void setTimeToLive(long timeToLive) throws JMSException
  {
    if (producer != null) {
      producer.setTimeToLive(timeToLive);
    }
  }

  public long getTimeToLive() throws JMSException
  {
    if (producer != null) {
      return producer.getTimeToLive();
    }
    return (long) 0;
  }

  public Destination getDestination() throws JMSException
  {
    if (producer != null) {
      return producer.getDestination();
    }
    return null;
  }


  /**
   * Under the session lock, the pacer is closed and the pending batch committed before the wrapped
   * producer closes, so messages still waiting are committed first.
   */
  public void close() throws JMSException
  {
    if (producer != null) {
      synchronized(session) {
        
        if (isAdaptivePacing()) {
          pacer.close();
          session.producerCommit();
        }
        producer.close();
        if (isAdaptivePacing()) {
          session.producerList.remove(this);
        }
      }
    }
  }

  public void send(Message message) throws JMSException 
  {
    if (producer == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        // The count is raised before the wrapped send, so a send that throws still leaves it one
        // higher.
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      producer.send(message);
      sendCount++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }

  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException 
  {
    if (producer == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      producer.send(message, deliveryMode, priority, timeToLive);
      sendCount++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }
  
  public void send(Destination destination, Message message) throws JMSException 
  {
    if (producer == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      producer.send(destination, message);
      sendCount++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }

  public void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException
  {
    if (producer == null) {
      return;
    }
    synchronized(session) {
      if (isAdaptivePacing()) {
        pacer.setInWaitMessageCount(pacer.getInWaitMessageCount() + 1);
      }
      producer.send(destination, message, deliveryMode, priority, timeToLive);
      sendCount++;
      if (isAdaptivePacing()) {
        sendBatch();
      }
    }
  }

  /**
   * Example: with a batch size of 3, the third send raises the count to 3, which matches, so the
   * count goes back to 0, producerCommit runs and batchCount becomes 1. Only an exact match
   * triggers the commit.
   */
  protected void sendBatch() throws JMSException
  {
    if (pacer.getInWaitMessageCount() == getAdaptivePaceBatchSize()) {
      // Java monitors are reentrant, so taking the session lock again is harmless when called from
      // send; holding it is required for notifyAll, which otherwise throws
      // IllegalMonitorStateException.
      synchronized(session) {
        try {
          pacer.setInWaitMessageCount(0);
          session.producerCommit();
          setSendSkip();
          session.notifyAll();
          batchCount++;
        } catch(JMSException ex) {
          throwPacingException(ex.getMessage());
        }
      }
    }
  }

  /**
   * The top-level message is chosen by the session's type, and the caught failure's text is
   * attached as a new linked JMSException, so the original exception object and its stack trace
   * are not kept.
   */
  private void throwPacingException(String msg) throws JMSException 
  {
    JMSException excp;
    if (session instanceof progress.message.jclient.mp.TopicSession) {
      excp = new JMSException("Topic Publisher pacing protocol exception (see Linked Exception for root cause).");
    } else if (session instanceof progress.message.jclient.mp.QueueSession) {
      excp = new JMSException("Queue Sender pacing protocol exception (see Linked Exception for root cause).");
    } else {
      excp = new JMSException("Message Producer pacing protocol exception (see Linked Exception for root cause).");
    }
    excp.setLinkedException(new JMSException(msg));
    throw excp;
  }
      
  
  public boolean isAdaptivePacing() 
  {
    return session.getAdaptivePacing();
  }
  
  protected void setSendSkip() 
  {
    pacer.setSendSkip(true);
  }
  
  public int getAdaptivePaceBatchSize() 
  {
    return this.batchSize;
  }

  public int getAdaptivePaceTimer() 
  {
    return this.timer;
  }

  public long getMessageCount() 
  {
    return this.sendCount;
  }
  
  /**
   * Needs pacing to have been on at construction, because pacer is null otherwise.
   */
  public int getInWaitMessageCount () 
  {
    return pacer.getInWaitMessageCount();
  }
  
  /**
   * Reads the pacer's timer-flush count, so it also needs the pacer that exists only when pacing
   * was on at construction.
   */
  public String getAdaptivePaceStatistics() 
  {
    return "Batch Send[" + new Long(batchCount) + "], Timer Flush[" + pacer.tFlushCount + "], Message Count[" + sendCount + "]";
  }

}
