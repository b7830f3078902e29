/*
 * Keeps time-stamped subscriptions indexed both by subscriber and by topic, plus a map from
 * logical paths to the subscribers interested in them. A background thread wakes once per
 * subscription duration and drops entries older than that duration. When a subscriber disappears
 * this way, the persistence object is told. The persistence object is also told when a subscriber
 * first appears. Methods touching the maps are synchronized on the registry, so the expirer and
 * callers never modify them at the same time. Topics under "/_MFRuntime/" are ignored entirely.
 */
package com.bradetec.mf.framework.directory;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.INamedPayload;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mx.util.IEmptyArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * when a subscription comes in for a particular topic, capture the subsription 
 * in a map. When a subscription expires, remove it from the map.
 * 
 * SubscriptionRegistry is currently thread safe though hasn't been designed to 
 * support fine grain locking robustly
 */
public class SubscriptionRegistry
{
    private static final boolean DEBUG = false;
    /**
     * Subscriber name to its most recent Subscription across all topics; this entry decides
     * whether the subscriber as a whole has expired.
     */
    private HashMap m_subscribers;
    /**
     * Topic to a HashMap of subscriber name to Subscription; each topic entry expires on its own
     * timestamp.
     */
    private HashMap m_topics;
    /**
     * Serves both as the maximum age of a subscription and as the sleep interval of the expirer
     * thread.
     */
    private long m_subscriptionDuration;
    private Thread m_exiprator;
    /**
     * Set by close to end the expirer loop.
     */
    private boolean m_closed = false;
    private IPersistSubscribers m_storage;
    private LogicalSubscribersMap m_logicalMap;
    
    
    /**
     * Pairs a subscriber with the moment, in milliseconds since the epoch, it last subscribed.
     */
    private class Subscription
    {
        // the subscriber
        private String m_subscriber;
        
        // the point in timestamp in MS since the epoc
        private long m_subscriptionTime;
        
        Subscription(String subscriber, long time)
        {
            m_subscriber = subscriber;
            m_subscriptionTime = time;
        }
    }
    
    /**
     * Test method
     */
    public static void main(String args[]) throws Exception
    {
        SubscriptionRegistry registry = new SubscriptionRegistry(40L, null);
        
        registry.subscribe("S1", "x");
        registry.subscribe("S2", "x");
        registry.subscribe("S3", "x");
        
        String E1 = "/a1/b1/l1";
        String E2 = "/a1/b1/l2";
        String E3 = "/a1/b2/l3";
        
        registry.addLogicalSubscriber(E1,"S1");
        registry.addLogicalSubscriber(E1,"S2");
        registry.addLogicalSubscriber(E2,"S2");
        registry.addLogicalSubscriber(E3,"S3");
        
        String oldEr = "/a1";
        String newEr = "/x1";
        
        System.out.println();
        System.out.println("Interested in "+ oldEr + " to " +  newEr +" renaming:");
        HashSet interestedSubs = registry.renameLogicalPath(oldEr, newEr);
        Iterator iterator = interestedSubs.iterator();
        while(iterator.hasNext())
        {
            System.out.println(iterator.next());
        }
    }
    
    SubscriptionRegistry(long subscriptionDuration, IPersistSubscribers storage)
    {
        m_subscriptionDuration = subscriptionDuration;
        m_subscribers = new HashMap();
        m_topics = new HashMap();
        m_storage = storage;
        m_logicalMap = new LogicalSubscribersMap();
        
        // The thread sleeps a full duration and then expires. An interrupt only cuts the sleep
        // short, so after close one more expire pass runs before the loop sees m_closed.
        m_exiprator = new Thread("DIRECTORY SERVICE - Subscription Expirer"){

            public void run()
            {
                while(!m_closed)
                {
                    try { Thread.sleep(m_subscriptionDuration); }
                    catch(InterruptedException e) {}
                    expire();
                }
            }
        };
        // The expirer starts as soon as the registry is constructed and runs until close is
        // called.
        m_exiprator.start();
    }
    
    synchronized void addLogicalSubscriber(String path, String subscriber)
    {
        m_logicalMap.addSubscriber(path, subscriber);
    }
    
    synchronized void deleteLogicalPath(String path)
    {
        m_logicalMap.removePath(path);
    }
    
    /**
     * Collects the subscribers of every path moved by the rename, then keeps only those still
     * registered. No match yields an empty set rather than null.
     */
    synchronized HashSet renameLogicalPath(String oldPath, String newPath)
    {
        HashSet interestedSubscribes = m_logicalMap.rename(oldPath, newPath);
        
        if (interestedSubscribes == null)
            return new HashSet();
        // The logical map is not pruned when subscribers expire, so expired subscribers are
        // filtered out here instead.
        interestedSubscribes.retainAll(m_subscribers.keySet());
        return interestedSubscribes;         
    }
    
    synchronized void close()
    {
        m_closed = true;
        m_exiprator.interrupt();
    }
    
    /**
     * Storage is told only when the subscriber was new to the registry, not for each new topic.
     */
    synchronized void subscribe(String subscriber, String topic)
    {
        if (subscribeInternal(subscriber, topic))
        {
            m_storage.addSubscriber(subscriber);
        }
    }
    
    /**
     * Even when several topics introduce a new subscriber, storage is notified at most once.
     */
    synchronized void subscribe(String subscriber, String[] topics)
    {
        boolean subscribersListChanged = false;
        for(int i=0; i<topics.length; i++)
        {
            if (subscribeInternal(subscriber, topics[i]))
            {
                subscribersListChanged = true;
            }
        }
        if (subscribersListChanged)
        {
            m_storage.addSubscriber(subscriber);
        }
    }
    
    /**
     * @return true if we didn't have this subscriber before, false if we did.
     */
    private boolean subscribeInternal(String subscriber, String topic)
    {
        // Runtime topics are neither recorded nor counted, so they never make a subscriber known
        // to the registry.
        if (topic.startsWith(MF_RUNTIME_PREFIX))
            return false;
        
        // pin point the time of the subscription
        long currentTime = System.currentTimeMillis();
        
        // create a subscription object
        Subscription subscription = new Subscription(subscriber, currentTime);
        
        // Replacing the entry refreshes the subscriber's overall timestamp. Its other topic
        // entries keep their older times and can expire individually.
        Object oldSubscription = m_subscribers.put(subscriber, subscription);

        HashMap topicSubscribers = (HashMap)m_topics.get(topic);
        if (topicSubscribers==null)
        {
            // first subscription for this topic
            topicSubscribers = new HashMap();
            m_topics.put(topic, topicSubscribers);
        }
                
        // enforce only one subscription per subscriber per topic.
        topicSubscribers.remove(subscriber);
        // Re-subscribing to the same topic replaces the earlier entry, so each subscriber appears
        // once per topic with the newest timestamp.
        topicSubscribers.put(subscriber, subscription);

        
        // True only for a subscriber absent from m_subscribers, either never seen or already
        // expired.
        return oldSubscription==null;
    }
    
    /**
     * @param topic the topic to query.
     * @return all subscribers for a given topic.
     */
    synchronized String[] getSubscribers(String topic)
    {
        HashMap topicSubscribers = (HashMap)m_topics.get(topic);        
        if (topicSubscribers==null)
            return IEmptyArray.EMPTY_STRING_ARRAY;

        // Returns a fresh array of the topic's current subscribers, or the shared empty array for
        // an unknown topic.
        return (String[])topicSubscribers.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * @return all known subscribers
     */
    synchronized String[] getSubscribers()
    {
        return (String[])m_subscribers.keySet().toArray(IEmptyArray.EMPTY_STRING_ARRAY);
    }
    
    /**
     * remove exiered subscriptions
     */
    synchronized void expire()
    {
        // Anything stamped before this cutoff is stale. For example, with a duration of 40 and a
        // current time of 1000 the cutoff is 960: a subscription at 950 is removed, while one at
        // 960 survives because the test is strictly less-than.
        long expiredSubscriptionTime = System.currentTimeMillis() - m_subscriptionDuration;
        
        // cycle through the subscriptions per topic and remove the stale subscriptions.
        Iterator topicEntryIterator = m_topics.entrySet().iterator();
        while(topicEntryIterator.hasNext())
        {
            Map.Entry topicEntry = (Map.Entry)topicEntryIterator.next();
            
            HashMap subscriptions = (HashMap)topicEntry.getValue();
            Iterator subscriptionsEntryIterator = subscriptions.entrySet().iterator();
            while(subscriptionsEntryIterator.hasNext())
            {
                Map.Entry subscriptionEntry = (Map.Entry)subscriptionsEntryIterator.next();
                Subscription subscription = (Subscription)subscriptionEntry.getValue();
                if (subscription.m_subscriptionTime < expiredSubscriptionTime)
                {
                    subscriptionsEntryIterator.remove();
                }
            }
            
            // Topics left with no subscriptions are dropped, so unknown and emptied topics behave
            // the same in getSubscribers.
            if (subscriptions.size()==0)
                topicEntryIterator.remove();
        }

        // remove exiered subscriptions and remove them from subscribers
        // and remember all the subscribers that got expired this way, so we can
        // tell the storage object to stop storing the data BY the subscribe method.
        ArrayList expiredSubscribers = new ArrayList();
        
        Iterator subscriptionEntryIterator = m_subscribers.entrySet().iterator();
        while(subscriptionEntryIterator.hasNext())
        {
            Map.Entry subscriptionEntry = (Map.Entry)subscriptionEntryIterator.next();
            Subscription subscription = (Subscription)subscriptionEntry.getValue();
            if (subscription.m_subscriptionTime < expiredSubscriptionTime)
            {
                subscriptionEntryIterator.remove();
                expiredSubscribers.add(subscriptionEntry.getKey());
            }
        }

        if (expiredSubscribers.size()>0)
        {
            // Expired subscribers are reported to storage in a single batch, and only when there
            // is at least one.
            m_storage.removeSubscribers((String[])expiredSubscribers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
        }
    }
    

    /**
     * Has no locking of its own and relies on the enclosing registry's synchronized methods.
     */
    private class LogicalSubscribersMap
    {
        // logical path to set of subscribers
        private NameMapper m_map;
        
        LogicalSubscribersMap ()
        {
            m_map = new NameMapper();
        }
        
        void addSubscriber(String path, String subscriber)
        {
            EntityName pathE = getEntityName(path);
            
            // An existing set is updated and stored again; a new set is created for a path seen
            // for the first time.
            HashSet subscribers = (HashSet)m_map.get(pathE);
            if (subscribers==null)
                subscribers = new HashSet();
            
            subscribers.add(subscriber);
            
            m_map.set(pathE, subscribers);
        }
        
        void removePath(String path)
        {
            m_map.remove(getEntityName(path));
        }
        
        HashSet rename(String oldPath, String newPath)
        {
            INamedPayload[] list = m_map.rename(getEntityName(oldPath), getEntityName(newPath));
            
            // A null result from the mapper is passed on as null, which renameLogicalPath turns
            // into an empty set.
            if (list==null)
                return null;
            
            HashSet allSubscribersSet = new HashSet();
            
            for(int i=0; i<list.length; i++)
            {
                // Each payload is the HashSet stored by addSubscriber, and the sets are merged so
                // duplicates collapse.
                allSubscribersSet.addAll((HashSet)list[i].getPayload());
            }
            return allSubscribersSet;
        }
        
        private EntityName getEntityName(String path)
        {
            try 
            { 
                return new EntityName(path);
            }
            catch (ConfigException e) 
            { 
                // A malformed path surfaces as an unchecked exception carrying only the message
                // text of the original.
                throw new RuntimeException(e.toString());
            }            
        }
    }
    
    /**
     * The trailing slash means only paths below "/_MFRuntime/" match, not "/_MFRuntime" itself.
     */
    private static final String MF_RUNTIME_PREFIX = "/_MFRuntime/";

}
