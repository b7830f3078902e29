package com.bradetec.ws.rm.common;

import com.bradetec.net.http.ws.WSHttpInRequest;
import com.bradetec.net.http.ws.WSHttpProtocolHandler;
import com.bradetec.ws.axis.handlers.HandlerUtils;
import com.bradetec.ws.rm.policy.RMPolicy;
import com.bradetec.ws.rm.protocol.AcknowledgementRange;
import com.bradetec.ws.rm.protocol.AcksTo;
import com.bradetec.ws.rm.protocol.Constants;
import com.bradetec.ws.rm.protocol.Identifier;
import com.bradetec.ws.rm.protocol.SequenceAcknowledgement;

import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.jms.Destination;

import org.apache.axis.MessageContext;
import org.apache.axis.message.addressing.EndpointReference;

import progress.message.broker.Config;
import progress.message.util.server.ReOrderBuffer;
import progress.message.zclient.DebugObject;

/**
 * State of a reliable messaging sequence: message cache, reorder buffer and
 * acknowledgement bookkeeping.
 */
public class RMSequence extends DebugObject

{
   // Instance members
   private Date m_expires;

   /**
    * Milliseconds since the epoch, as set by callers from System.currentTimeMillis.
    */
   private long m_lastActivity;

   private Constants m_rmConstants;

   private RMPolicy m_policy;

   // wsrm:1.0 Specific Items
   private AcksTo m_acksTo;

   /**
    * Keyed by Long message number. Send side values are ReliableMessageWrapper; receive side
    * values are the strings "INSERTED" and "COMMITED", spelled so wherever they are compared.
    */
   private SortedMap m_messageList;

   private ReOrderBuffer m_buffer;

   private EndpointReference m_endpoint;

   private Destination m_internalFaultDestination;

   private Identifier m_sequenceIdentifier;

   private String m_returnSequenceIdentifier;

   private long m_nextMessageNo;

   /**
    * Highest number recorded so far; 0 before any.
    */
   private long m_maxReceivedMessageNumber;

   private boolean m_isClientAssigned;

   private long m_lastConsumedMessageNumber;

   /**
    * 0 means no message has been designated last.
    */
   private long m_designatedLastMessageNumber;

   private boolean m_allAcknowledged;


   /**
    * RMSequence Constructor
    *
    * @param p_identifier
    */
   public RMSequence(Identifier p_identifier)
   {
      super("RMSequence");
      m_sequenceIdentifier = p_identifier;
      m_returnSequenceIdentifier = null;
      
      // Synchronized because getMessageList hands the map out. Iterating it outside this class
      // needs a lock on the map.
      m_messageList = Collections.synchronizedSortedMap(new TreeMap());
      m_nextMessageNo = 1;
      m_maxReceivedMessageNumber = 0;
      m_lastConsumedMessageNumber = 0;
      m_designatedLastMessageNumber = 0;
      // Reorder buffer capacity comes from the broker's flow-control pending limit.
      m_buffer = new ReOrderBuffer(Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);

   }

   /**
    * RMSequence Constructor
    */
   public RMSequence()
   {
      super("RMSequence");
      m_messageList = Collections.synchronizedSortedMap(new TreeMap());
      m_nextMessageNo = 1;
      m_allAcknowledged = false;
      m_maxReceivedMessageNumber = 0;
      m_lastConsumedMessageNumber = 0;
      m_designatedLastMessageNumber = 0;
      m_returnSequenceIdentifier = null;
      m_buffer = new ReOrderBuffer(Config.FLOW_CONTROLLED_PENDING_MAX_QUEUE_SIZE);
   }

   /*
    * Getters and Setters
    */
   /**
    * @return
    */
   public Identifier getSequenceIdentifier()
   {
      return m_sequenceIdentifier;
   }

   /**
    * @param p_identifier
    */
   public void setSequenceIdentifier(Identifier p_identifier)
   {
      m_sequenceIdentifier = p_identifier;
   }

   
   /**
    * Get <code>AcksTo</code> property which indicates the endpoint to which
    * SequenceAcknowledgements are to be sent.
    * 
    * @return Returns the acksTo.
    */
   public AcksTo getAcksTo()
   {
      return m_acksTo;
   }

   /**
    * Set <code>AcksTo</code> property which indicates the endpoint to which
    * SequenceAcknowledgements are to be sent.
    * 
    * @param acksTo The acksTo to set.
    */
   public void setAcksTo(AcksTo acksTo)
   {
      m_acksTo = acksTo;
   }

   /**
    * Get the endpoint reference for the sequence.
    * @return Endpoint reference
    */
   public EndpointReference getEndpointReference()
   {
      return m_endpoint;
   }

   /**
    * Get the internal Fault destination
    * @return the destination
    */
   public Destination getInternalFaultDestination()
   {
      return m_internalFaultDestination;
   }

   /**
    * Set the endpoint references for RRP CreateSequence stuff
    * @param epr endpoint reference
    */

   public void setEndpointReference(EndpointReference epr)
   {
      m_endpoint = epr;
   }

   /**
    * Set the internal fault destination
    * @param dest the destination
    */
   public void setInternalFaultDestination(Destination dest)
   {
      m_internalFaultDestination = dest;
   }

   /**
    * Get RM Constants for sequence
    * @return version specific constants
    */
   public Constants getRMConstants()
   {
      return m_rmConstants;
   }

   /**
    * Set RM Constants for sequence
    * @param constants version constants
    */
   public void setRMConstants(Constants constants)
   {
      m_rmConstants = constants;
   }

   /**
    * Get return sequence predicate
    * @return ID
    */
   public String getReturnSequenceIdentifier()
   {
      return m_returnSequenceIdentifier;
   }

   /**
    * Set return sequence predicate
    * @param p_identifier ID
    */
   public void setReturnSequenceIdentifier(String p_identifier)
   {
      m_returnSequenceIdentifier = p_identifier;
   }
   /*
    * Instance Methods
    */
   /**
    * Add message to list, synchronizing the ops on message list
    * @param p_producedMessage reliable Message
    */
   public synchronized void insertProducedMessage(ReliableMessageWrapper p_producedMessage)
   {
      // The first produced message's policy becomes the sequence's policy. Later messages do not
      // change it.
      if (m_policy == null)
      {
         // Default on policy from message that we are sending
         setPolicy((RMPolicy) p_producedMessage.getMsgContext().getProperty("com.bradetec.ws.rm.policy.RMPolicy"));
      }
      // A message with the same number replaces the earlier one.
      m_messageList.put(Long.valueOf((p_producedMessage.getSequenceInfo().getNr())), p_producedMessage);
   }

   /**
    * Provision for consuming a message in the stream, would be useful for inbound services.
    * @param p_message received message
    * @return false if the message was inserted as the next in sequence, true otherwise
    */
   public synchronized boolean insertReceivedMessage(ReliableMessageWrapper p_message)
   {
      // No checking is performed here
      long msgNo = p_message.getSequenceInfo().getNr();
      boolean last = p_message.getSequenceInfo().getLast();
      boolean needRetransmits = false;
      // Cases: duplicate returns true and stores nothing. Next in order is recorded, or buffered
      // while its predecessor is uncommitted. Ahead of order is buffered. Behind is ignored.
      // Example: max 3, message 6 is buffered and returns true.
      if (m_messageList.get(Long.valueOf(msgNo)) != null)
      {
         // already stored
         return true;
      } else if (msgNo == (m_maxReceivedMessageNumber + 1))
      {
         // The next number is recorded only once the previous one is COMMITED. Until then it waits
         // in the reorder buffer.
         if (m_maxReceivedMessageNumber >= 1)
         {
            Object state = m_messageList.get(new Long(m_maxReceivedMessageNumber));
            if (state != null && !state.equals("COMMITED"))
            {
                try
                {
                  // The request's content length, cast to int, is the size given to the buffer.
                  int size = (int) p_message.getMsgContext().getRequestMessage().getContentLength();
                  prepareToBuffer(p_message);
                  m_buffer.buffer(p_message, msgNo, size);
                }
               catch (Exception exc)
               {
                  // Ignore, message won't be persistent during outage etc.
               }
               // True even though the message is buffered, since it was not recorded.
               return true;
            }
         }
         m_messageList.put(Long.valueOf(msgNo), "INSERTED");
         m_maxReceivedMessageNumber = msgNo;
         if (last)
         {
            m_designatedLastMessageNumber = msgNo;
         }
         // Clear contiguous sections of the buffer.
         m_buffer.clearTo(m_maxReceivedMessageNumber + 1);
      } else if (msgNo > m_maxReceivedMessageNumber + 1)
      {
         // out of sequence buffer
         try
         {
            int size = (int) p_message.getMsgContext().getRequestMessage().getContentLength();
            prepareToBuffer(p_message);
            m_buffer.buffer(p_message, msgNo, size);
         }
         catch (Exception exc)
         {
            // Ignore, message won't be persistent during outage etc.
         }
         // True tells the caller that retransmits are needed.
         needRetransmits = true;
      } else
      {
         // ignore
         needRetransmits = true;
      }
      return needRetransmits;
   }

   /**
    * Roll-Back message receive
    * @param p_capsule discardable.
    * @return true if action
    */
   public synchronized boolean backoutReceivedMessage(SequenceCapsule p_capsule)
   {
      long msgNo = p_capsule.getNr();
      boolean last = p_capsule.getLast().booleanValue();

      boolean didIt = false;
      // Only the highest recorded number can be backed out. Example: max 5, backing out 5 leaves
      // max 4, while backing out 3 does nothing.
      if (msgNo == m_maxReceivedMessageNumber)
      {
         // reverse out of the cache, actually only the head works
         m_messageList.remove(new Long(m_maxReceivedMessageNumber));
         // After the decrement, a redelivery of msgNo matches max + 1 again.
         m_maxReceivedMessageNumber--;
         if (m_designatedLastMessageNumber == msgNo)
         {
            // also release this one, note that if there was an additional one
            // before this, it would still be designated as last.. mm.
            m_designatedLastMessageNumber = 0;
         }
         didIt = true;
      }
      return didIt;
   }

   /**
    * Buffer to reorder buffer, ensure message context is optimized first.
    * Inbound messages come in as SOAPEnvelopes, outbound as JMSMessages.
    * @param p_message
    */
   private void prepareToBuffer(ReliableMessageWrapper p_message) throws Exception
   {
      MessageContext ctx = p_message.getMsgContext();
      // Requires the HTTP request property. Its path is copied so buffered messages dispatch as
      // coming from the same endpoint.
      WSHttpInRequest request = (WSHttpInRequest) ctx.getProperty("com.bradetec.net.http.HttpInRequest");
      // This allows RM to dispatch the messages as coming from the same endpoint
      ctx.setProperty("HTTP_IN_REQUEST_PATH", request.getRequest().getPath());
      
      // do what we would do at the end of a receipt.
      WSHttpProtocolHandler pro =
         (WSHttpProtocolHandler) ctx.getProperty("com.bradetec.net.http.ws.WSHttpProtocolHandler");
      // Converted to a JMS message only while the request still holds a SOAP envelope.
      if (HandlerUtils.hasSOAPEnvelope(p_message.getMsgContext().getRequestMessage()))
      {
         pro.createJmsMessage(p_message.getMsgContext());
      }

   }

   /**
    * Record a received message by number, without buffering.
    * @param msgNo message number
    * @param last true if this is the last message of the sequence
    * @return false if the message was inserted as the next in sequence, true otherwise
    */
   public synchronized boolean insertReceivedMessage(long msgNo, boolean last)
   {
      // Unlike the wrapper overload, the predecessor's commit state is not checked. Anything but
      // the next number returns true and is not stored.
      if (m_messageList.get(new Long(msgNo)) != null)
      {
         // already stored
         return true;
      }
      if (msgNo == m_maxReceivedMessageNumber + 1)
      {
         m_messageList.put(new Long(msgNo), "INSERTED");
         m_maxReceivedMessageNumber = msgNo;
         if (last)
         {
            m_designatedLastMessageNumber = msgNo;
         }
         // Clear contiguous sections of the buffer.
         m_buffer.clearTo(m_maxReceivedMessageNumber + 1);
         return false;
      }
      return true;
   }

   /**
    * Commit a received message, that is signal we have executed stream endpoint
    * which ultimately may have encountered application error, but we are still 
    * logically OK from RMP.  Advance the last executed message
    * @param p_capsule message sequence information
    */
   public synchronized void commitReceivedMessage(SequenceCapsule p_capsule)
   {
      long msgNo = p_capsule.getNr();
      commitReceivedMessage(msgNo, p_capsule.getLast().booleanValue());
   }
   
   public synchronized void commitReceivedMessage(long msgNo, boolean last)
   {
      // Overwrites any earlier state. Max moves only forward: with max 5, committing 7 as last
      // sets max and last to 7, while committing 3 changes neither.
      m_messageList.put(new Long(msgNo), "COMMITED"); 
      if (msgNo > m_maxReceivedMessageNumber)
      {
         m_maxReceivedMessageNumber = msgNo;
         if (last)
         {
            m_designatedLastMessageNumber = msgNo;
         }
      }
   }
   /**
    * Retrieve Ready Buffer.
    * @return message, null for not ready.
    */
   public synchronized ReliableMessageWrapper tryRetrieveBufferedMessage()
   {
      ReliableMessageWrapper rmw = null;
      try 
      {
         if (!m_buffer.available())
         {
            return null;
         }
         rmw = (ReliableMessageWrapper) m_buffer.remove();
      }
      catch (IllegalStateException e)
      {
         // Ignore
      }
      if (rmw != null)
       {
          // A retrieved message goes through the normal insert. If it is not taken as next, null
          // is returned; insertReceivedMessage has re-buffered it unless it was a duplicate or
          // behind.
          if (insertReceivedMessage(rmw))
          {
             // in fact it was shown as not being available
             rmw = null;
          }         
       }
       return rmw;
   }
   
   /**
    * Retrieve message
    * @param messageNo message number
    * @return message, or null if none is stored under that number
    */
   public ReliableMessageWrapper retrieveMessage(Long messageNo)
   {
      // Meant for send-side caches, whose values are wrappers.
      return (ReliableMessageWrapper) m_messageList.get(messageNo);
   }

   /**
    * Build a SequenceAcknowledgement holding the ranges of committed messages
    * @return acknowledgement for this sequence
    */
   public SequenceAcknowledgement getSequenceAcknowledgement()
   {
      SequenceAcknowledgement seqAck = new SequenceAcknowledgement(m_rmConstants);

      AcknowledgementRange ackRange;
      
      long min = 0;
      long max = 0;
      boolean gotMsgRange = false;
      // With nothing received, the ack carries only the identifier.
      if (m_maxReceivedMessageNumber > 0)
      {
         // ACK-ed ranges
         for (long i = 1; i <= m_maxReceivedMessageNumber + 1; i++) // one off on purpose
         {
            Object state = m_messageList.get(new Long(i));
            if (state != null && state.equals("COMMITED"))
            {
               if (!gotMsgRange)
               {
                  min = i;
                  gotMsgRange = true;
               }
            }
            else 
            {
               if (gotMsgRange)
               {
                  max = i - 1;
                  gotMsgRange = false;
                  ackRange = new AcknowledgementRange(m_rmConstants);
                  ackRange.setMinValue(min);
                  ackRange.setMaxValue(max);
                  seqAck.addAckRanges(ackRange);                                    
               }
            }
            
            
         }
      }
      seqAck.setIdentifier(getSequenceIdentifier());
      return seqAck;
   }

   /**
    * Update some messages are considered ack-ed from a SequenceAcknowledgement message
    * <P>There are a variety of reasons why we would have not sent a message for which
    * the client shows a receipt.  In these cases, we are expected to fabricate the 
    * message.  For example, a fault has been provided.
    * @param p_seqAck
    * @param p_ackListener Listener to notify at each message that is toggled as
    * <tt>Acked</tt>; this is used to show the corresponding fault message for a faulted
    * message.
    * @see IRMAckListener
    */
   public void updateAckedMessages(SequenceAcknowledgement p_seqAck, IRMAckListener p_ackListener)

   {
      List msgList = p_seqAck.getAckRanges();

      Iterator ite = msgList.iterator();
      AcknowledgementRange range;
      ReliableMessageWrapper msg;
      // Ranges are taken in the order given. They are contiguous only if each min is the previous
      // max + 1, starting at 1: 1-3 then 4-6 is, 1-3 then 5-6 is not.
      boolean contiguous = true;
      boolean lastAcked = false; // pre-condition to setting as Allack is the last message is acked
      long max = 0;
      long min = 0;
      while (ite.hasNext())
      {
         range = (AcknowledgementRange) ite.next();
         // Null ranges are skipped, and max keeps the last non-null range's value.
         if (range != null)
         {

            min = range.getMinValue();

            // You can get interrupted processing the ack data in between pairs
            // don't estimate contiguity, just test it.
            if (min != max + 1)
            {
               contiguous = false;
            }

            max = range.getMaxValue();

            for (long i = min; i <= max; i++)
            {
               // Handling 0 return is getting out of hand; probably we are going
               // to have to ghost client side items that have errored.
               msg = (ReliableMessageWrapper) m_messageList.get(new Long(i));
               // A number missing from the cache is looked up as pending outgoing data, with last
               // set to false. If found, it is cached as sent once so it can be acked.
               if (msg == null)
               {
                  // pick up from the pending list for failed message
                  SequenceCapsule sc =
                     new SequenceCapsule(this.getSequenceIdentifier().getIdentifier(), new Long(i), new Boolean(false));
                  SequencedDataContext sdc = RMManager.getRMManager().getAndClearPendingSequencedData(sc);
                  if (sdc != null)
                  {
                     msg = new ReliableMessageWrapper();
                     msg.setLastSentTime(System.currentTimeMillis());
                     msg.setMsgContext(sdc.getContext());
                     msg.setSequenceInfo(sdc.getCapsule());
                     this.setLastActivity(System.currentTimeMillis());
                     this.insertProducedMessage(msg);
                     msg.setLastSentTime(System.currentTimeMillis());
                     msg.incrementTransmissionCount();
                  }
               }
               // Set when any acked message carries the last flag.
               if (msg != null && msg.getSequenceInfo().getLast())
               {
                  lastAcked = true;
               }
               if (DEBUG)
               {
                  debug("UPDATE ACKED :" + i + "-" + (msg != null ? msg.getSequenceInfo().toString() : "???"));
               }
               // The listener is told only on the first ack of a message.
               if (msg != null && !msg.getAcknowledged())
               {
                  msg.setAcknowledged(true);
                  if (p_ackListener != null)
                  {
                     p_ackListener.onAck(msg);
                  }
               }
            }

         }
         // Checked after each range. Once set true, nothing here resets it, and contiguous never
         // returns to true.
         if (lastAcked && contiguous)
         {
            m_allAcknowledged = true;
         }
      }

      return;
   }

   /**
    * Set sequence policy
    * @param policy non versioned RM Policy
    */
   public void setPolicy(RMPolicy policy)
   {
      m_policy = policy;
   }

   /**
    * Get non-versioned policy, caller must cast as required.
    * @return RMPolicy
    */
   public RMPolicy getPolicy()
   {
      return m_policy;
   }

   /**
    * Last time message was generated or received
    * @return
    */
   public long getLastActivity()
   {
      return m_lastActivity;
   }

   /**
    * Set last activity, note that update of <tt>lastConsumedMessageActivity</tt> is 
    * done after dispatch to application.
    * @param lastActivity
    */
   public void setLastActivity(long lastActivity)
   {
      // Milliseconds since the epoch.
      m_lastActivity = lastActivity;
   }

   /**
    * @return
    */
   public Date getExpires()
   {
      return m_expires;
   }

   /**
    * @param expires
    */
   public void setExpires(Date expires)
   {
      m_expires = expires;
   }

   /**
    * Get number of last consumed message
    * @return number
    */
   public long getLastConsumedMessageNumber()
   {
      // inbound value must be handled under synchronized call
      return m_lastConsumedMessageNumber;
   }

   /**
    * @return Returns the designatedLastMessageNo.
    */
   public long getDesignatedLastMessageNumber()
   {
      // inbound value must be handled under synchronized call
      return m_designatedLastMessageNumber;
   }
   
   /** 
    * Intended only for inbound sequence caches
    * @return Returns the maxReceivedMessageNumber.
    */
   public long getMaxReceivedMessageNumber()
   {
      // inbound value must be handled under synchronized call
      return m_maxReceivedMessageNumber;
   }

   /**
    * Access current cache of inbound message, or outbound message data.
    * @return
    */
   public SortedMap getMessageList()
   {
      return m_messageList;
   }

   /**
    * Set number of last consumed message
    * @param number The number to set.
    */
   public void setLastConsumedMessageNumber(long number)
   {
      // inbound value must be handled under synchronized call
      m_lastConsumedMessageNumber = number;
   }

   /**
    * @param number The designatedLastMessageNo to set.
    */
   public void setDesignatedLastMessageNumber(long number)
   {
      // inbound value must be handled under synchronized call
      m_designatedLastMessageNumber = number;
   }
   
   /** 
    * Intended only for inbound sequence caches
    * @param number The maxReceivedMessageNumber to set.
    */
   public void setMaxReceivedMessageNumber(long number)
   {
      m_maxReceivedMessageNumber = number;
   }

   /**
    * True if the sequence has been assigned via the reply to message sequence juxtapostion
    * @return Returns the isClientAssigned.
    */
   public boolean isClientAssigned()
   {
      return m_isClientAssigned;
   }
   
   /**
    * True if all messages in the outbound cache have been acknowledged
    * @return
    */
   public boolean isAllAcknowledged()
   {
      return m_allAcknowledged;
   }

   /**
    * True if the sequence has been assigned via the reply to message sequence juxtapostion
    * @param clientAssigned
    */
   public void setClientAssigned(boolean clientAssigned)
   {
      m_isClientAssigned = clientAssigned;
   }
   
   /**
    * Number of messages held in the reorder buffer
    * @return count, 0 if there is no buffer
    */
   public long getPendingReorderCount()
   {
	   if ( m_buffer != null )
		   return m_buffer.getCount();
	   
	   return 0;
   }
   
   /**
    * Retrieve the reorder buffer
    * 
    */
   public ReOrderBuffer getReorderBuffer()
   {
	   return m_buffer;
   }

   /**
    * 
    * @see java.lang.Object#toString()
    */
   @Override
   public String toString()
   {
      // Null identifier or endpoint print as "null" rather than throwing.
      return (m_sequenceIdentifier != null ? m_sequenceIdentifier.getIdentifier() : null) + " to: "
         + (m_endpoint != null ? m_endpoint.getAddress() : null) + (m_expires != null ? " expires:" + m_expires : "");
   }
}
