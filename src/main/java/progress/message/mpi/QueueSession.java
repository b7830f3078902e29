package progress.message.mpi;

import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * Creates managed queue receivers and senders on a provider queue session. When adaptive pacing is
 * on, creating a receiver is refused, and a sender is refused if this session has already recorded
 * a receiver. Senders made while pacing is on are added to the session's producer list, which
 * MessageProducer.close later removes them from.
 */
public class QueueSession extends Session implements progress.message.jclient.mp.QueueSession
{
  private progress.message.jclient.QueueSession session = null;
  private String SessionID;
    
  private boolean HAS_SENDER   = false;
  private boolean HAS_RECEIVER = false;
  
  QueueSession(javax.jms.Session sessionObject, QueueConnection connectionObject, String sessionId, String sessionName) 
  {
    super(sessionObject, connectionObject, sessionId, sessionName);
    SessionID  = sessionId;
    // Keeps the provider-typed session for creating receivers and senders; the cast throws
    // ClassCastException for any other session type.
    session    = (progress.message.jclient.QueueSession) sessionObject;
  }

  public javax.jms.QueueReceiver createReceiver (Queue queue) throws JMSException 
  {
    javax.jms.QueueReceiver receiver = null; 
    String receiverId = "UNMANAGED/QueueReceiverId:default";
    
    if (session == null) {
      throw new javax.jms.JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
    }
    // Pacing is checked before a receiver is created, so under pacing no underlying receiver is
    // made and HAS_RECEIVER stays unchanged.
    if (getAdaptivePacing()) {
      throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
    }
    
    receiver = new QueueReceiver(session.createReceiver(queue), receiverId, this);
    if (getAdaptivePacing()) {
      consumerList.add(receiver);
    }
    // Recorded so that createSender can refuse a paced sender on a session that already has a
    // receiver.
    HAS_RECEIVER = true;
    return receiver;
  }
    
  public javax.jms.QueueReceiver createReceiver (Queue queue, String messageSelector) throws JMSException 
  {
    javax.jms.QueueReceiver receiver = null; 
    String receiverId = "UNMANAGED/QueueReceiverId:default";
    
    if (session == null) {
      throw new javax.jms.JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
    }
    if (getAdaptivePacing()) {
      throw new javax.jms.JMSException("Adaptive Pacing session exception. Adaptive pacing not supported for consumers.");
    }

    receiver = new QueueReceiver(session.createReceiver(queue, messageSelector), receiverId, this);
    if (getAdaptivePacing()) {
      consumerList.add(receiver);
    }
    HAS_RECEIVER = true;
    return receiver;
  }
    
  public javax.jms.QueueSender createSender (Queue queue) throws JMSException 
  {
    javax.jms.QueueSender sender = null; 
    String producerId = "UNMANAGED/QueueSenderId:default";

    if (session == null) {
      throw new javax.jms.JMSException("Managed Client Illegal State exception. Queue Session is closed or null.");
    }
    // Both conditions must hold: without pacing, a sender may join a session that already has
    // receivers.
    if (getAdaptivePacing() && HAS_RECEIVER) {
      throw new javax.jms.JMSException("Managed Client Adaptive Pacing session exception. Queue Session already has a Receiver defined.  Mixed mode sessions not supported.");
    }
    
    sender = new QueueSender(session.createSender(queue), producerId, this);
    if (getAdaptivePacing()) {
      // Only paced senders are listed, matching close, which removes a producer from this list
      // only when pacing is on.
      producerList.add(sender);
    }
    HAS_SENDER = true;
    return sender;
  }
    
}
