/*
 * Log event recorded when a message is put on a queue. It carries the message together with the
 * publisher's sender id and tracking number, the queue name, the transaction id and the message's
 * delivery attributes. It writes these to the log or to a stream and reads them back during
 * recovery, where redo passes it to the recovery manager. The sequence number the log assigns
 * becomes the message's guaranteed tracking number, and a tracker may only be created once that
 * number is set. On flush the event creates a tracker if a guaranteed ack is needed, lets a
 * transaction take over the storage ack, and otherwise sends at most one ack to the publisher.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UTFDataFormatException;
import java.util.Iterator;

import progress.message.msg.IBatchHandle;
import progress.message.msg.IMgram;
import progress.message.msg.MgramFactory;
import progress.message.util.EAssertFailure;
import progress.message.util.EDuplicateKey;
import progress.message.util.StreamUtil;
import progress.message.util.StringUtil;
import progress.message.zclient.EMgramFormatError;

/**
 *
 * Log event - logged when a message is queued.
 *
 */

public class QueueMsgEvt extends LogEvent
{
  /**
   * Decides which trailer fields readPostMgram reads back; the short-argument constructor stores
   * the recorded code, while type() reports 75 for every instance.
   */
  private short m_eventType = 75;
  private IMgram m_msg; // the message being queued
  private long   m_orig_sender; // the client handle of the publishing client
  private long   m_orig_tracking;  // the tracking number of the publishing client.
  private String m_queueName; // destination queue name
  private boolean m_needGuarAck; // does the publisher need a guaranteed ack?
  private IClientContext m_publisher;
  /**
   * Set under the instance lock in sendAck, so any later call sends nothing.
   */
  private boolean m_acked=false;
  /**
   * Built lazily by createTracker, at most once per event.
   */
  private AgentQueueMsgTracker m_tracker;
  /**
   * Becomes true when a sequence number is assigned or a body is read back; createTracker refuses
   * to run before then.
   */
  private boolean m_seqNoSet = false;
  /**
   * Zero means not transacted; any nonzero value makes isTransacted true and lets onFlush hand the
   * ack to that transaction.
   */
  private int     m_tid;  // normally 0
  /**
   * Read from the broker handle only for messages that are not type 27; when true, sendAck sends
   * no ack.
   */
  private boolean m_batchedPublish;
  /**
   * Passed to the tracker as its start-splitting flag, and also stops readPostMgram from copying
   * attributes from the message.
   */
  private boolean m_splitBatch = false;
  private boolean m_isTempQueue;

  /**
   * These three attributes are copied from the message at construction and saved in the trailer,
   * so they are available after recovery.
   */
  private byte    m_priority;
  private long    m_expiration;
  private long    m_enqueuedSize;
  
  /**
   *
   * @param queueName -- name of the queue the message is being enqueued on
   * @param publisher -- the publishing client, may be null
   * @param msg
   */

  QueueMsgEvt(String queueName, IClientContext publisher, IMgram msg, boolean needGuarAck, boolean isTempQueue)
  {
    // The queue name is checked before any field is set; the sender id and tracking number then
    // come from the message's broker handle.
    if (queueName == null)
      throw new EAssertFailure("null queue name");

    m_publisher = publisher;
    m_orig_sender = msg.getBrokerHandle().getSenderID();
    m_orig_tracking = msg.getGuarenteedTrackingNum();

    setReplicateOnly(msg.isNonPersistentReplicated());
    m_msg = msg;
    m_needGuarAck = needGuarAck;
    // Interned, as readPreMgramFromStream also does, so a name rebuilt during recovery is the same
    // string instance.
    m_queueName = queueName.intern();

    m_isTempQueue = isTempQueue;
    m_priority = msg.getPriority();
    m_expiration = msg.getTTE();
    m_enqueuedSize = msg.getEnqueuedSize();

    // For message type 27 the event reserves one sequence number per batched message plus one; for
    // example, a batch of 4 reserves 5. In that case m_batchedPublish stays false.
    if(msg.getType() == 27)
    {
      IBatchHandle batchHandle = msg.getBatchHandle();
      int batchSize = batchHandle.getBatchSize();
      setNumSeqNos(batchSize + 1);
    }
    else
    {
      m_batchedPublish = msg.getBrokerHandle().isBatchedPublish();
    }
  }

  /**
   * Used when reading a record back: the caller passes the stored event type so that readPostMgram
   * knows which trailer fields are present.
   */
  QueueMsgEvt(short type)
  {
    m_eventType = type;
  }

  public IMgram getMessage()
  {
    return m_msg;
  }

  @Override
  public short type()
  {
    return 75;
  }

  public boolean isTempQueue()
  {
      return m_isTempQueue;
  }

  public long getOrigSender()
  {
    return m_orig_sender;
  }

  long getOrigTracking()
  {
    return m_orig_tracking;
  }

  boolean needGuarAck()
  {
    return m_needGuarAck;
  }

  String getLocalQueueName()
  {
    return m_queueName;
  }

  void setMessage(IMgram message)
  {
    m_msg = message;
  }

  void setLocalQueueName(String queueName)
  {
    m_queueName = queueName;
  }

  void setOrigSender(long origSender)
  {
    m_orig_sender = origSender;
  }

  void setOrigTracking(long origTracking)
  {
    m_orig_tracking = origTracking;
  }

  void setGuarAck(boolean needGuarAck)
  {
    m_needGuarAck = needGuarAck;
  }

  AgentQueueMsgTracker getTracker()
  {
    return m_tracker;
  }

  void setTransacted(int tid)
  {
    m_tid = tid;
  }

  void setNonTransacted()
  {
    m_tid = 0;
  }

  public boolean isTransacted()
  {
    return m_tid != 0;
  }

  int getTransactionId()
  {
    return m_tid;
  }

  byte getPriority()
  {
      return m_priority;
  }

  long getExpiration()
  {
      return m_expiration;
  }

  long getEnqueuedSize()
  {
      return m_enqueuedSize;
  }
  
  public boolean splitBatch()
  {
    return m_splitBatch;
  }

  public void setSplitBatch(boolean splitBatch)
  {
    m_splitBatch = splitBatch;
  }

  public boolean isBatchedPublish()
  {
    return m_batchedPublish;
  }

  @Override
  public void setSeqNo(long seqno)
  {
      super.setSeqNo(seqno);

	  // Marks the event as ready for createTracker.
	  m_seqNoSet = true;

	  /*
	   * The seq no assigned here is the IMgram key,
	   * as well as the subscriber guaranteed tracking number.
	   */
	  m_msg.setGuarenteed(seqno);
  }

  @Override
  protected void onFlush()
  {
    // The tracker is keyed on the sequence number, so a flush must come after setSeqNo or after
    // reading the body back.
    if (m_needGuarAck)
    {
      createTracker();
    }

    // If message is for a transacted publish - don't send an ack yet.
    if (isTransacted())
    {
      // The transaction receives the publisher's tracking number; if it reports that it sent the
      // storage ack, this event sends none.
      long tracking[] =  { m_orig_tracking };
      try
      {
        if (AgentRegistrar.getAgentRegistrar().getTransactionMgr().getTxn(m_tid).sendStorageAcks(tracking, false))
        {
          return;
        }
      }
      catch (EBrokerTxnFailure ex)
      {
        // A transaction failure is logged only in debug mode, and the code then falls through to a
        // direct ack.
        if (DEBUG) BrokerComponent.getComponentContext().logMessage(ex, 2);
      }
    }
    sendAck();
  }

  @Override
  public int memSizeBody()
  {
       // Memory estimate of 48 fixed bytes, two bytes per queue-name character and the serialized
       // message; a 10-character name with a 200-byte message gives 48 + 20 + 200 = 268.
       return 48 + (m_queueName.length() << 1) + m_msg.serializedLength();
  }

  @Override
  public void saveMemory() 
  {
    m_msg.saveMemory();
  }
  
  @Override
  protected void writeBodyToLog(OutputStream out, long maxbytes) throws
		  IOException,
		  ELogEventTooLong
  {
    // Checked before writing so that nothing partial reaches the log when the body exceeds the
    // limit.
    if (maxbytes < serializedSizeBody())
      throw new ELogEventTooLong(this);

    writePreMgram(out);

    // The log copy is never converted between TTE and TTL, unlike writeBodyToStream.
    MgramSerializer.getMgramSerializer().serialize(out, m_msg, false);

    writePostMgram(out);
  }

  private void writePreMgram(OutputStream os) throws IOException
  {
    // The header holds the sender id, the tracking number, the guaranteed-ack flag and then the
    // encoded queue name; readPreMgramFromStream must read them in that order.
    byte[] utfqname = StringUtil.stringToUTF(m_queueName);
    StreamUtil.writeLong(m_orig_sender, os);
    StreamUtil.writeLong(m_orig_tracking, os);
    StreamUtil.writeBoolean(m_needGuarAck, os);
    os.write(utfqname, 0, utfqname.length);
  }

  @Override
  protected void writeBodyToStream(OutputStream os, boolean tteTTLConvert) throws IOException
  {
    writePreMgram(os);

    MgramSerializer.getMgramSerializer().serialize(os, m_msg, tteTTLConvert);

    writePostMgram(os);
  }

  private void writePostMgram(OutputStream os) throws IOException
  {
    // The trailer order must match readPostMgram, and its 23 bytes must match postMgramSize.
    StreamUtil.writeInt(m_tid, os);
    StreamUtil.writeBoolean(m_splitBatch, os);
    StreamUtil.writeBoolean(m_isTempQueue, os);

    StreamUtil.writeByte(m_priority, os);
    StreamUtil.writeLong(m_expiration, os);
    StreamUtil.writeLong(m_enqueuedSize, os);
  }

  private void readPreMgramFromStream(InputStream in) throws IOException
  {
    m_orig_sender = StreamUtil.readLong(in);
    m_orig_tracking = StreamUtil.readLong(in);
    m_needGuarAck = StreamUtil.readBoolean(in);
    m_queueName = StreamUtil.readUTF(in);
    m_queueName = m_queueName.intern();
  }

  @Override
  protected void readBodyFromStream(InputStream in, boolean tteTTLConvert) throws IOException, EMgramFormatError
  {
    readPreMgramFromStream(in);

    // Unlike readBodyFromLog, this path passes the conversion flag to the unserializer.
    m_msg = MgramSerializer.getMgramSerializer().unserialize(in, tteTTLConvert);

    //Save a reference to the queue msg evt in broker handle so it's around during recovery
    m_msg.getBrokerHandle().setLogEvent(this);

    // The queue name is set on the broker handle, and for type 27 on every message in the batch,
    // so that each one can go straight to the local queue during recovery.
    String queueName = m_queueName.intern();
    m_msg.getBrokerHandle().setLocalQueueName(queueName); // for direct send to local queue

    if(m_msg.getType() == 27)
    {
      IBatchHandle batchHandle = m_msg.getBatchHandle();
      int batchSize = batchHandle.getBatchSize();

      setNumSeqNos(batchSize + 1);
      Iterator itr = batchHandle.getBatchIterator();

      while(itr.hasNext())
      {
        IMgram subMgram = (IMgram)itr.next();
        subMgram.getBrokerHandle().setLocalQueueName(queueName);
      }
    }
    // A message read back already has its sequence number, so createTracker is allowed from here
    // on.
    m_seqNoSet = true;
    readPostMgram(in);
  }

  @Override
  protected void readBodyFromLog(InputStream in) throws IOException, EMgramFormatError 
  {
    readPreMgramFromStream(in);

    // Same steps as readBodyFromStream, except that the message is read without a conversion flag.
    m_msg = MgramSerializer.getMgramSerializer().unserialize(in);

    //Save a reference to the queue msg evt in broker handle so it's around during recovery
    m_msg.getBrokerHandle().setLogEvent(this);

    String queueName = m_queueName.intern();
    m_msg.getBrokerHandle().setLocalQueueName(queueName); // for direct send to local queue

    if(m_msg.getType() == 27)
    {
      IBatchHandle batchHandle = m_msg.getBatchHandle();
      int batchSize = batchHandle.getBatchSize();

      setNumSeqNos(batchSize + 1);
      Iterator itr = batchHandle.getBatchIterator();

      while(itr.hasNext())
      {
        IMgram subMgram = (IMgram)itr.next();
        subMgram.getBrokerHandle().setLocalQueueName(queueName);
      }
    }
    m_seqNoSet = true;
    readPostMgram(in);
  }

  private void readPostMgram(InputStream in) throws IOException
  {
    // Each event code stores a different trailer: 58 keeps only the transaction id, 70 adds the
    // split flag, and 75 keeps the full trailer. Any other code reads no trailer.
    if(m_eventType == 58 ||
       m_eventType == 70 ||
       m_eventType == 75)
    {
      m_tid = StreamUtil.readInt(in);
      // Records of type 58 and 70 have no temp-queue flag, so it is set to false.
      m_isTempQueue = false;
    }

    if(m_eventType == 70 ||
       m_eventType == 75)
    {
      m_splitBatch = StreamUtil.readBoolean(in);
    }

    if(m_eventType == 75)
    {
       m_isTempQueue = StreamUtil.readBoolean(in);
       m_priority = StreamUtil.readByte(in);
       m_expiration = StreamUtil.readLong(in);
       m_enqueuedSize = StreamUtil.readLong(in);
    }
    else
    {
       // other event types take these values from the message itself
       if (!m_splitBatch && m_msg != null)
       {
          // For a split batch or a missing message these three stay unset; expiration is copied
          // only when the message uses a TTE.
          m_priority = m_msg.getPriority();
          if (m_msg.isTTE())
          { 
            m_expiration = m_msg.getTTE(); 
          }
          m_enqueuedSize = m_msg.getEnqueuedSize();
       }
    }
  }

  @Override
  public void redo(RecoveryMgr rm)
  {
    rm.redoQueueMsg(this);
  }

  protected void sendAck()
  {
    AgentRegistrar reg = AgentRegistrar.getAgentRegistrar();

    boolean sendit;
    synchronized(this)
    {
      // Protect against sending two acks for the same message!
      sendit = !m_acked && !m_batchedPublish &&!m_msg.getBrokerHandle().isTransactionalPublish();
      // The flag is set even when sendit is false, so a batched or transactional publish also
      // blocks any later ack.
      m_acked = true;
    }
    
    if (sendit)
    {
      try
      {	
        // An unregistered sender is caught at the end of the method and the ack is dropped.
        IClientContext cc = reg.getClient(m_orig_sender);
        // if xonce client, treat xonce like normal ack and do not allow
        // transaction to ack.  allow create tracker to record in continuity
        // table but do not send ack
        if (cc.isXOnce() && isTransacted())
        	return;
        
        if (m_needGuarAck)
        {
          boolean guar = true;
          // The ack gets its own number from the log's sequence allocator, kept to the low 48
          // bits; for example, 0x0001000000000005 becomes 5.
          long ackTracking = reg.getLogManager().allocSeqNo() & 0x0000FFFFFFFFFFFFL;
          // Interbroker and remote-broker senders are told about the ack through their own hook
          // and then also receive the QAck mgram built below; a local client gets sendQAck and the
          // method returns.
          if(InterbrokerHook.isSet() && cc.isInterbroker())
          {
            InterbrokerHook.sendingGuarQAck(
                ackTracking, m_orig_sender, m_orig_tracking);

            if(DEBUG)debug("Sending guaranteed ack for QMessage "+m_orig_tracking
                            +" to IB sender "+m_orig_sender+" ackTracking= "+ackTracking);
          }
          else if (cc.isRemoteBroker())
          {
            reg.getRouterManager().sendingGuarQAck( ackTracking, m_orig_sender, m_orig_tracking);

            if(DEBUG)debug("Sending guaranteed ack for QMessage "+m_orig_tracking
                                +" to GR Sender "+m_orig_sender+" ackTracking= "
                                +ackTracking+ "our tracking= " +getSeqNo());
          }
          else
          {
            cc.sendQAck(m_orig_tracking, m_msg);
            return;
          }
          if (DEBUG) debug("QME - sending QAck; sender is "+m_orig_sender);
          
          // The QAck pairs the publisher's original tracking number with the newly allocated ack
          // number on the client's channel; the remaining arguments are fixed here.
          IMgram ack = MgramFactory.getMgramFactory().buildQAck(
                          m_orig_tracking,
                          -1L,
                          (short)0,
                          guar,
                          ackTracking,
                          false,
                          0, cc.getChannel());
          cc.sendThrough(ack);

          if (DEBUG) debug("QME - sent qack to " + m_orig_sender +
                           "(CSC.NO_PARENT), orig tracking " +
                           m_orig_tracking + " for TK:" +
                           m_msg.getGuarenteedTrackingNum());
        }
        else
        {
          if (DEBUG) debug("QME - sending QAck; sender is "+m_orig_sender);
          // A non-guaranteed publish gets a plain QAck with no allocated ack number.
          cc.sendQAck(m_orig_tracking, m_msg);
          if (DEBUG) debug("QME - sent qack to " + m_orig_sender + 
                           ", orig tracking " + m_orig_tracking +
                           " for TK:" + m_msg.getGuarenteedTrackingNum());
        }
      }
      catch (EClientNotRegistered e) {}
    }
  }

  @Override
  public String toString()
  {
    return super.toString()+"Persistent queue message; queue: "+m_queueName+
           (m_tid > 0? " Tid= "+ m_tid : "");
  }

  @Override
  public int streamSizeBody()
  {
    // Uses the message's network length, while serializedSizeBody uses its serialized length; the
    // header and trailer sizes are the same in both.
    return preMgramSize() + m_msg.networkLength() + postMgramSize();
  }

  @Override
  public int serializedSizeBody()
  {
    return preMgramSize() + m_msg.serializedLength() + postMgramSize();
  }

  private int preMgramSize()
  {
    byte[] utfqname = null;

    try
    {
      utfqname = StringUtil.stringToUTF(m_queueName);
    }
    catch (UTFDataFormatException e)
    {
      if(DEBUG)BrokerComponent.getComponentContext().logMessage(e, 2);
    }
    // The header is the encoded name length plus 17 bytes; for example, a 12-byte encoded name
    // gives 29.
    return (utfqname.length +
            8 +  // m_orig_sender
            8 +  // m_orig_tracking
            1);  // m_needGuarAck
  }

  private int postMgramSize()
  {
    return (4 +  // m_tid
            1 + // boolean if batch was split
            1 + // temp queue
            1 + // Priority
            8 + // expiration time
            8);   // enqueued size 
  }

  void createTracker()
  {
    synchronized(this)
    {
      // Repeated calls return at once, so onFlush and other callers can both invoke this.
      if (m_tracker != null)
        return;

      // The tracker is keyed on the sequence number, so the number must already be assigned.
      if (!m_seqNoSet)
        throw new EAssertFailure("Attempted to create queue message tracker without sequence nunber set!");

      try
      {
        boolean startSplitting = splitBatch();
        m_tracker = new AgentQueueMsgTracker(getSeqNo(), this, m_needGuarAck, startSplitting);
      }
      catch (EDuplicateKey e)
      {
        // A duplicate sequence number is only logged, and m_tracker then stays null.
        BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR010")+getSeqNo(), e, 2);
      }
    }


    try
    {
      // Only persistent, non-transactional messages that need a guaranteed ack tell the publisher
      // side about the tracker.
      if (m_needGuarAck &&
          m_msg.isJMSPersistent() &&
          ! m_msg.getBrokerHandle().isTransactionalPublish())
      {
		  if (m_publisher == null)
    	  {
			  // NOTE: publisher channel might be unregistered by now  
			  try
			  {
				  // When no publisher was given, it is looked up by sender id; if it is no longer
				  // registered, the notification is skipped.
				  m_publisher = AgentRegistrar.getAgentRegistrar().getClient(m_orig_sender);
			  }
			  catch (EClientNotRegistered cnr)
			  {
				  return;
			  }
    	  }

		  // Interbroker and remote-broker publishers are notified through their own hooks; any
		  // other publisher records the message with rcvdGuarQMsg.
		  if (m_publisher.isInterbroker())
		  {
			  if (DEBUG) debug("Received xOnce qmsg from Interbroker: "+getSeqNo()+" Sender: "+m_orig_sender+
                               " origTracking = " + m_orig_tracking);
        
			  InterbrokerHook.xOnceQMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);
        	  return;
		  }
          else if (m_publisher.isRemoteBroker())
          {
              if (DEBUG) debug("Received xOnce qmsg from RemoteBroker: "+getSeqNo()+" Sender: "+m_orig_sender+
                                 " origTracking = " + m_orig_tracking);
                  
              AgentRegistrar.getAgentRegistrar().getRouterManager().xOnceQMsgReceived(m_orig_sender, m_orig_tracking, m_tracker);          
              return;
          }
          m_publisher.rcvdGuarQMsg(m_orig_tracking, m_tracker);
      }
    }
    finally
    {
    	// Cleared on every exit, so the event keeps no publisher reference after the first
    	// attempt.
    	m_publisher = null;
    }
  }
}
