/*
 * Keeps statistics for a remote node's global subscriptions. It counts the messages added and
 * removed and their total serialized size, and separately the messages matched, each updated under
 * the object's lock and each resettable on its own. A tracker either stands for the node itself,
 * built from the node name with a client id derived from it and no subscription, or wraps one
 * merged subscription and answers topic, selector and client-id queries from it. Trackers form a
 * tree through a table of children keyed by topic.
 */
package progress.message.broker.gs;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.BrokerSubscription;
import progress.message.broker.MergedBrokerSubscription;
import progress.message.gr.RouterManager;
import progress.message.msg.IMgram;
import progress.message.zclient.DebugObject;

class GSTracker extends DebugObject
   {
   private BrokerSubscription m_subscription;
   private String m_remoteNodeName;
   private String m_clientId;

   private long m_messageCount;
   private long m_messageSize;
   private long m_messageMatchCount;
   private long m_messageMatchSize;

   private Hashtable m_children;

   GSTracker(String remoteNodeName)
      {
      super("GSTracker");

      m_remoteNodeName = remoteNodeName;
      m_clientId = RouterManager.getRemoteNodeGSAppID(remoteNodeName);
      m_subscription = null;

      m_messageCount = 0;
      m_messageSize = 0;
      m_messageMatchCount = 0;
      m_messageMatchSize = 0;

      m_children = new Hashtable();
      }

   GSTracker(String remoteNodeName, MergedBrokerSubscription subscription)
      {
      super("GSTracker");
      
      m_remoteNodeName = remoteNodeName;
      m_subscription = subscription;

      m_messageCount = 0;
      m_messageSize = 0;
      m_messageMatchCount = 0;
      m_messageMatchSize = 0;

      m_children = new Hashtable();
      }

   synchronized void messageAdded(IMgram mg)
      {
      // Size is summed from each message's serialized length, and messageRemoved subtracts the
      // same measure, so adding and then removing one message brings both totals back to their
      // earlier values.
      m_messageCount++;
      m_messageSize += mg.serializedLength();
      if (DEBUG)
         {
         debug("Message added for tracker (" +
               m_remoteNodeName + ", " + (m_subscription == null ? null : m_subscription.getTopic()) + 
               "), Count:" + m_messageCount + ", Size:" + m_messageSize);
         }
      }

   synchronized void messageRemoved(IMgram mg)
      {
      m_messageCount--;
      m_messageSize -= mg.serializedLength();
      if (DEBUG)
         {
         debug("Message removed for tracker (" +
               m_remoteNodeName + ", " + (m_subscription == null ? null : m_subscription.getTopic()) + 
               "), Count:" + m_messageCount + ", Size:" + m_messageSize);
         }
      }

   long getMessageCount()
      {
      return m_messageCount;
      }

   long getMessageSize()
      {
      return m_messageSize;
      }
      
   /**
    * Clears only the added and removed totals; match statistics stay until resetMatchStats.
    */
   synchronized void reset()
      {
      m_messageCount = 0;
      m_messageSize = 0;
      }

   synchronized void messageMatched(IMgram mg)
      {
      m_messageMatchCount++;
      m_messageMatchSize += mg.serializedLength();
      if (DEBUG)
         {
         debug("Message matched for tracker (" +
               m_remoteNodeName + ", " + (m_subscription == null ? null : m_subscription.getTopic()) + 
               "), Count:" + m_messageMatchCount + ", Size:" + m_messageMatchSize);
         }
      }

   long getMessageMatchCount()
      {
      return m_messageMatchCount;
      }

   long getMessageMatchSize()
      {
      return m_messageMatchSize;
      }
      
   synchronized void resetMatchStats()
      {
      m_messageMatchCount = 0;
      m_messageMatchSize = 0;
      }

   String getRemoteNodeName()
      {
      return m_remoteNodeName;
      }

   String getClientId()
      {
      // With no subscription, this returns the id computed from the node name at construction,
      // which only the node-level constructor sets; otherwise it returns the subscription's client
      // app id.
      if (m_subscription == null)
         return m_clientId;
         
      return m_subscription.getClient().getAppid();
      }

   String getTopic()
      {
      if (m_subscription == null)
         return null;
      return m_subscription.getTopic();
      }

   /**
    * Returns null when the tracker has no subscription, just as getTopic does and
    * getSelectorAtBroker returns false.
    */
   String[] getSelectors()
      {
      if (m_subscription == null)
         return null;
      return m_subscription.getSelectorStrings();
      }

   boolean getSelectorAtBroker()
      {
      if (m_subscription == null)
         return false;
      return m_subscription.getSelectorAtBroker();
      }

   synchronized void addChild(String topic, GSTracker t)
      {
      // Putting a child under an existing topic replaces the earlier child; the Hashtable rejects
      // a null topic or tracker.
      m_children.put(topic, t);
      }

   synchronized void removeChild(String topic)
      {
      m_children.remove(topic);
      }

   GSTracker getChild(String topic)
      {
      return (GSTracker)m_children.get(topic);
      }

   boolean hasChildren()
      {
      return (m_children.size() > 0);
      }

   Enumeration getChildren()
      {
      return m_children.elements();
      }

   }
