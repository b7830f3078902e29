package progress.message.broker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import progress.message.zclient.DebugObject;

/**
 * The message groups table manages group-to-consumer assignments for a queue.
 * Group entries are also kept in an LRU chain ordered by last access.
 */
public class MessageGroupTable 
extends DebugObject
implements IQMsgStateListener
{
    /**
     * Every method that mutates the entries, the LRU chain or the pending table is synchronized on
     * this table, so the synchronized maps below are not the only guard.
     */
    private AdministrativelyCreatedQueue m_queue = null;  //parent object for this table.
    private final int m_maxEntries;
    private MessageGroupEntry m_head;
    private MessageGroupEntry m_tail;
    private OpenReceiverTable m_receivers;
    private PendingReceiverTable m_pendingReceivers = null;
    private Map<String, MessageGroupEntry> m_groupToConsumerTable; //this table actually holds MessageGroupEntries
    private Map<Long, String> m_trackingToGroupTable;  //maps the tracking number of a group's last message to groups in pending close state.
    /**
     * A value of zero or below disables idle expiry and last-active tracking; expireGroups() and
     * onNewMessage() both test for > 0.
     */
    private int m_groupIdleTimeout = -1;
    /**
     * Set and cleared only by setDispatchingDelayed(); while true, match() returns false for every
     * group and receiver.
     */
    private boolean m_isDispatchingDelayed = false; //when true: match() accepts no messages at all.
    private MessageGroupExpirer m_expirer = new MessageGroupExpirer(this);

    /**
     * Creates the table for the given queue.
     * 
     * @param initialCapacity
     *        the initial capacity of the group-to-consumer map
     * @param maxEntries
     *        the maximum number of entries
     * @param queue
     *        the queue owning this table
     */
    public MessageGroupTable(int initialCapacity, int maxEntries, AdministrativelyCreatedQueue queue) {
        
        debugName("MessageGroupTable");
        m_queue = queue;

        m_receivers = new OpenReceiverTable();

        m_groupToConsumerTable =
                Collections.synchronizedMap(new HashMap<String, MessageGroupEntry>(initialCapacity));
        m_maxEntries = maxEntries;
        m_trackingToGroupTable = Collections.synchronizedMap(new HashMap<Long, String>());
    }

    /*
     * Assign Group to a given (pending) consumer.
     */
    public synchronized void redoQueueMessageGroupAssign(long receiverId, String group) {

        if (DEBUG) {
            debug("adding message group " + group + " for (pending) ft receiver "
                    + receiverId);
        }

        // Created on first use, so null means no pending receiver has ever been recorded; readers
        // test for null.
        if (m_pendingReceivers == null) {
            m_pendingReceivers = new PendingReceiverTable(); 
        }

        // get() also moves the entry to the LRU tail. The group is unlinked from its previous
        // pending owner first, so it is never listed under two pending receivers.
        MessageGroupEntry entry = get(group);    
        if (entry != null) {
            long oldReceiver = entry.m_uid;
            m_pendingReceivers.removeGroupMapping(oldReceiver, group);
        }

        m_pendingReceivers.addGroupMapping(receiverId, group);

        // setLastActive is false, so a new entry keeps a last-active time of 0 and expireGroups()
        // stamps it on its next pass instead of expiring it.
        put(group, receiverId, false);        
    }

    public synchronized void redoQueueMessageGroupUnassign(List<String> groupNames) {

        if (DEBUG) {
            debug("removing " + groupNames.size() + " message groups for (pending) ft receivers");
        }

        for(String group:groupNames) {
            // removeGroup() returns -1 when the group is absent or has no consumer, and that id is
            // passed on as is.
            long receiverId = removeGroup(group);
            if (m_pendingReceivers != null) {
                m_pendingReceivers.removeGroupMapping(receiverId, group); 
            }
        }
    }

    public synchronized void redoSyncQueueMessageGroups(long receiverId, List<String> groups) {

        if (DEBUG) {
            debug("syncing message groups for (pending) ft receiver " + receiverId);
        }

        for(String group:groups) {
            redoQueueMessageGroupAssign(receiverId, group);
        }
    }


    public void setGroupIdleTimeout(int timeoutInMiliseconds) {
        if (DEBUG) {debug("Setting group idle timeout = " + timeoutInMiliseconds + " mili seconds.");}
        m_groupIdleTimeout = timeoutInMiliseconds;
        m_expirer.initIfNeeded();
    }

    public int getGroupIdleTimeout() {
        return m_groupIdleTimeout;
    }

    /**
     * Delays message dispatch for the given time, or resumes it when delay is false.
     */
    public void setDispatchingDelayed(boolean delay, int waitTimeInMiliseconds) {

        if (DEBUG) {
            if (delay) {
                debug("delay message dispatch for " + waitTimeInMiliseconds + " miliseconds...");
            } else {
                debug("start message dispatch by " + Thread.currentThread().getName());
            }
        }

        boolean startDispatch = false;

        synchronized (this) {

            // Only the first delay request arms a timer. A second request while delayed neither
            // extends nor restarts it, and a resume while not delayed does nothing.
            if (delay && !m_isDispatchingDelayed) {

                m_isDispatchingDelayed = true;

                // The watchdog runs this object when the timer fires, and dispatch then resumes
                // through the same method.
                Thread timerCallback = new Thread() {

                    @Override
                    public void run() {
                        setDispatchingDelayed(false, 0);
                    }
                };                            

                AgentRegistrar.getAgentRegistrar().getWatchDogThread().addRelativeTimer(timerCallback, waitTimeInMiliseconds);

            } else if (! delay && m_isDispatchingDelayed) {

                m_isDispatchingDelayed = false;
                startDispatch = true;
            }
        }

        // The queue is told to dispatch after this table's monitor has been released.
        if (startDispatch) {
            m_queue.startMessageGroupDispatch(true);
        }
    }

    public synchronized boolean isDispatchingDelayed() {
        return m_isDispatchingDelayed;
    }

    public synchronized void onOpenReceiver(long receiver) {

        m_expirer.initIfNeeded();
        m_receivers.addReceiver(receiver);

        if (m_pendingReceivers == null) {
            return;
        }

        // A reconnecting pending receiver becomes an open receiver and takes back the groups
        // recorded for it.
        PendingReceiverTable.PendingReceiverEntry entry = m_pendingReceivers.remove(receiver);

        if (entry != null) {

            if (DEBUG) {
                debug("onOpenReceiver: pending reconnect receiver " + receiver + " reconnects.");                		
            }

            if (!entry.m_groupTable.isEmpty()) {

                if (DEBUG) {
                    debug("onOpenReceiver: " + entry.m_groupTable.size() + " group(s) previously assigned to pending reconnect receiver " + receiver);
                }

                m_receivers.addGroupsToReceiver(receiver, entry.m_groupTable);
            }          
        }
    }

    /**
     * Releases the groups owned by a closed receiver.
     * @return true if an open receiver with assigned groups was closed
     */
    public synchronized boolean onCloseReceiver(long receiver) {

        OpenReceiverTable.OpenReceiverEntry closedReceiver = m_receivers.removeReceiver(receiver); 

        if (closedReceiver != null) {

            if (! closedReceiver.m_table.isEmpty()) {

                for(String group:closedReceiver.m_table) {
                    // consumerClosed is true because the receiver has already been dropped from
                    // the receiver table. The group stays mapped with no consumer, and the next
                    // match() reassigns it.
                    long id = clearGroupConsumer(group, true);
                    if (id != receiver) {
                        throw new AssertionError("Group " + group +  " belonging to " + id + " was incorrectly removed for receiver " + receiver);
                    }
                }

                // True only when an open receiver that held groups was closed; the pending branch
                // always returns false.
                return true;
            }

        } else {

            if (m_pendingReceivers != null) {

                PendingReceiverTable.PendingReceiverEntry pendingClient = m_pendingReceivers.remove(receiver);

                if (pendingClient != null) {

                    for(String group:pendingClient.m_groupTable) {

                        if (DEBUG) {
                            debug("updating message group " + group + " previously owned by (pending) ft receiver " +  receiver);
                        }

                        long id = clearGroupConsumer(group, true);

                        if (id != receiver) {
                            throw new AssertionError("Group " + group +  " belonging to " + id + " was incorrectly reset for receiver " + receiver);
                        }
                    }
                }
            }
        }

        return false;
    }

    public synchronized boolean onNewMessage(String group) {

        MessageGroupEntry entry = m_groupToConsumerTable.get(group);

        if (entry != null) {
            // If there is no entry in the group-to-consumer table, this must be a new group.
            // We don't keep track of active time for new groups (they are checked for timeout via expireGroups method).
            if (m_groupIdleTimeout > 0) {
                // If group timeout is not specified, no need to track active time.
                entry.setLastActiveTime(System.currentTimeMillis());
            }         
        } 

        // Always true; the call only refreshes the idle timer of groups that already exist.
        return true;
    }

    /**
     * Removes the group mapping and the group from its receiver's group table.
     * @return the result of removing the group from an open receiver
     */
    private synchronized boolean closeGroup(String group, boolean logUnassign) {

        boolean ret = false;
        long uid = removeGroup(group);

        // -1 covers both an absent group and a group whose consumer was cleared; neither has a
        // receiver table to update.
        if (uid != -1) {

            if (m_pendingReceivers != null && m_pendingReceivers.get(uid) != null) {

                if (DEBUG) {
                    debug("closeGroup updating pending receiver's group table: group " + group + " removed.");;
                }

                m_pendingReceivers.removeGroupMapping(uid, group);

            } else {
                if (DEBUG) {
                    debug("closeGroup updating receiver's group table: group " + group + " removed.");
                }
                ret = m_receivers.removeGroup(uid, group);
            }

            if (logUnassign) {
                logGroupUnassign(uid, group);
            }
        }

        if (DEBUG) {
            debug("Group " + group + " closed: the group->consumer mapping has been removed.");
        }

        return ret;
    }

    /**
     * Callers must hold the table's monitor. The group stays assigned until onMsgAcknowledged()
     * fires for this tracking number. setPendingClose() throws unless the group has an active
     * consumer, which match() ensures by calling this only after a match.
     */
    private void prepareToCloseGroup(String group, long tracking) {

        if (DEBUG) {
            debug("Preparing to close group "+group+" - found last msg in the group");
        }

        this.m_trackingToGroupTable.put(tracking, group);
        AgentRegistrar.getAgentRegistrar().getQMsgStateMgr().addPendingAckedMsg(tracking, this);
        MessageGroupEntry entry = get(group);
        entry.setPendingClose();        
    }

    private void logGroupAssign(long receiverId, String groupName) {

        QueueMsgGroupAssignEvt evt = new QueueMsgGroupAssignEvt(m_queue.m_qName, groupName, receiverId);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
    }

    private void logGroupUnassign(long receiverId, String groupName) {

        QueueMsgGroupUnassignEvt evt = new QueueMsgGroupUnassignEvt(m_queue.m_qName, groupName);
        AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);
    }

    /**
     * Checks if a message of the given group should be accepted by the given
     * receiver, assigning the group to a consumer if needed.
     * 
     * @param group - message group
     * @param receiverID - consumer ID
     * @param lastMessageInGroup - true if the message is marked as last for this group.
     * @param tracking - associated message tracking NUMBER
     * @return true if we accepted the message
     */
    public synchronized boolean match(String group, long receiverID, boolean lastMessageInGroup, final long tracking) {

        // No messages should be dispatched if group dispatching state is delayed.
        if (m_isDispatchingDelayed) {
            return false;
        }

        boolean matched = false;
        MessageGroupEntry entry = get(group);    
        long owner;

        // No entry means a new group, or one removed by closeGroup() or expiry; it goes to
        // whichever receiver nextReceiver() picks.
        if (entry == null) {

            owner = m_receivers.nextReceiver(group);

            if (owner == -1) {
                // -1 means no open receiver is available, which callers must rule out before
                // calling match().
                throw new AssertionError("Failed to assign group " + group + " to any consumer while there is at least one receiver was connected.");
            }    

            entry = put(group, owner, true);
            logGroupAssign(owner, group);
            matched = (owner == receiverID);

        } else {

            owner = entry.m_uid;

            if (owner != -1) {

                // A group waiting for its last message to be acknowledged matches no receiver.
                // Newer messages only flag the entry, so onMsgAcknowledged() can reassign it
                // instead of closing it.
                if (entry.isPendingClose()) {

                    entry.setNewMessageAfterPendingClose();

                } else {
                    matched = (owner == receiverID);
                }

            } else {

                // The group is still mapped but its consumer was cleared when that receiver
                // closed, so it is reassigned in place.
                owner = m_receivers.nextReceiver(group);

                if (owner == -1) {
                    throw new AssertionError("Failed to assign group " + group + " to any consumer while there is at least one receiver was connected.");
                }

                put(group, owner, true);
                logGroupAssign(owner, group);
                matched = (owner == receiverID);
            }
        }

        if (DEBUG) {
            debug("MessageGroupTable.match(): group = " + group + ", receiver id = " + receiverID + ", group owner = " + owner );
        }

        // Only the owner's match closes the group. With a positive tracking number the close waits
        // for the acknowledgement; otherwise the group is unmapped now and may land on another
        // receiver.
        if (matched && lastMessageInGroup) {            

            if (tracking > 0) {
                prepareToCloseGroup(group, tracking);
            } else {
                if (DEBUG) {debug("Found last msg in group " + group + " - close/re-balance the group immediately");}
                closeGroup(group, true);
            }
        }

        return matched;
    }

    // Internal operations
    // The following methods are implemented like LinkedHashMap with iterator
    // that uses the order in which the entries were last accessed

    /**
     * Returns the number of entries in this hash table.
     * 
     * @return int
     */
    public final int size() {
        return m_groupToConsumerTable.size();
    }

    /**
     * Check to see if the table is empty
     * 
     * @return boolean
     */
    public final boolean isEmpty() {
        return m_groupToConsumerTable.isEmpty();
    }

    /**
     * Returns the entry stored in the group-to-consumer map for the specified key
     * and moves it to the tail of the LRU chain.
     * 
     * @param key
     *        the key to retrieve the value for
     * @return value associated with the key, null if key was not found
     */
    private final MessageGroupEntry get(String key) {

        MessageGroupEntry entry = m_groupToConsumerTable.get(key);

        if (entry != null) {
            moveKeyToTail(entry);    // Move it to tail            
        }

        return entry;
    }

    /**
     * Assigns the group to the given consumer, creating the entry if needed,
     * and moves it to the tail of the LRU chain.
     * 
     * @return the entry for the group
     */
    private final MessageGroupEntry put(String key, long uid, boolean setLastActive) {

        if (DEBUG) {debug("MessageGroupTable.put(): group = " + key + ", owner = " + uid );}

        if (key == null) {
            throw new NullPointerException();
        }

        MessageGroupEntry entry = m_groupToConsumerTable.get(key);

        if (entry != null) {

            moveKeyToTail(entry); 
            entry.setConsumer(uid);

            if (setLastActive) {
                entry.setLastActiveTime(System.currentTimeMillis());
            }

            return entry;

        } else {
            // Adding a new entry
            entry = new MessageGroupEntry(key, uid);

            if (setLastActive) {
                entry.setLastActiveTime(System.currentTimeMillis());
            }

            m_groupToConsumerTable.put(key, entry);
            // A new entry starts with null links, which addToTail() relies on when the chain is
            // empty.
            addToTail(entry);
            return entry;
        }
    }

    private final void removeHead() {

        if (m_head == null) {
            return;
        }

        MessageGroupEntry entry = m_head;

        if (entry.m_prev != null) {
            entry.m_prev.m_next = entry.m_next;
        }

        if (entry.m_next != null) {
            entry.m_next.m_prev = entry.m_prev;
        }

        if (m_head == entry) {
            m_head = entry.m_next;
        }

        if (m_tail == entry) {
            m_tail = entry.m_prev;
        }

        // Clean up and be ready for removal
        m_groupToConsumerTable.remove(entry.m_group);
    }

    private final void addToTail(MessageGroupEntry entry) {
        if (m_tail == null) {
            m_tail = entry;
            m_head = entry;
        } else {
            m_tail.m_next = entry;
            entry.m_prev = m_tail;
            entry.m_next = null;
            m_tail = entry;
        }
    }

    /**
     * The removed entry keeps its own m_prev and m_next; callers either re-add it at once or drop
     * it.
     */
    private final void removeFromLRU(MessageGroupEntry entry) {

        if (entry == null) {
            return;
        }

        if (entry.m_prev != null) {
            entry.m_prev.m_next = entry.m_next;
        }

        if (entry.m_next != null) {
            entry.m_next.m_prev = entry.m_prev;
        }

        if (m_head == entry) {
            m_head = entry.m_next;
        }

        if (m_tail == entry) {
            m_tail = entry.m_prev;
        }
    }

    private void moveKeyToTail(MessageGroupEntry entry) {
        // The early return also covers a single-entry chain, which would otherwise be emptied and
        // rebuilt.
        if (m_tail == entry) {
            return;    // Already at end
        }

        removeFromLRU(entry);
        addToTail(entry);
    }
    
    private final void clearLRUStack() { 
        MessageGroupEntry node = m_head;
        MessageGroupEntry next;

        while (node != null) {
            next = node.m_next;
            node.m_prev = null;
            node.m_next = null;
            node = next;
        }

        m_head = null;
        m_tail = null;
        node = null;
    }
    
    /**
     * Removes the group mapping.
     * @return the consumer the group was assigned to, -1 if the group was not found
     */
    private long removeGroup(String group) throws NullPointerException {

        if (group == null) {
            throw new NullPointerException();
        }

        MessageGroupEntry entry = m_groupToConsumerTable.remove(group);

        if (entry != null) {

            if (DEBUG) {
                debug(entry.m_group + "<->" + entry.m_uid + " mapping was removed");
            } 

            removeFromLRU(entry);
            return entry.m_uid;
        }

        return -1L;
    }     

    /**
     * Resets the consumer of the group, keeping the group in the table.
     * @return the previous consumer, -1 if the group was not found
     */
    public synchronized long clearGroupConsumer(String group, boolean consumerClosed) throws NullPointerException {

        if (group == null) {
            throw new AssertionError("Unable to clear group consumer - group not specified.");
        }

        //Do not throw an exception if group does not exist.
        long old = -1;
        MessageGroupEntry entry = get(group);    

        if (entry != null) {

            old = entry.m_uid;

            if (DEBUG) {
                debug("Updating " + entry.m_group + "<->" + old + " mapping: consumer reset.");
            }

            // The consumer becomes -1 but the group stays in the map and the chain, keeping its
            // idle timer, until it expires or is reassigned.
            entry.clearConsumer(); //Group is still in table until expired. 
            
            // When the consumer closed, its receiver entry is already gone, so only a live
            // assignment is removed from the receiver tables.
            if (! consumerClosed) {
                
                if ( m_pendingReceivers != null && m_pendingReceivers.get(old) != null) {

                    if (DEBUG) {
                        debug("clearGroupConsumer updating pending receiver's group table: group " + group + " removed.");
                    }
                    m_pendingReceivers.removeGroupMapping(old, group);

                } else {
                    if (DEBUG) {
                        debug("clearGroupConsumer updating receiver's group table: group " + group + " removed.");
                    }
                    m_receivers.removeGroup(old, group);
                }
            }

            logGroupUnassign(old, group);
        }

        return old;
    }


    public void clear() {    	
        m_groupToConsumerTable.clear();
        clearLRUStack();
    }


    @Override
    public void onMsgAcknowledged(long tracking) {

        long newConsumer = -1;

        synchronized(this) {

            String group = m_trackingToGroupTable.remove(tracking);
            MessageGroupEntry entry = (group != null) ? get(group) : null;
            if (entry == null) {
                // The group was already removed (e.g. by idle expiry); nothing left to close.
                if (DEBUG) {debug("Received last msg ack for tracking " + tracking + " but its group is no longer in the table");}
                return;
            }
            long currentConsumer = entry.m_uid;

            if (DEBUG) {debug("Received last msg ack for group " + entry.m_group + " from current consumer " + currentConsumer);}

            // Messages that arrived during the pending close need a new owner. Without them the
            // group is simply removed.
            if (entry.hasNewMessageAfterPendingClose()) {
                newConsumer = m_receivers.nextReceiver(group);
            }

            if (newConsumer != -1) {
                // false makes clearGroupConsumer() drop the group from the old owner's receiver
                // table before the new owner is set.
                clearGroupConsumer(group, false);
                entry.setConsumer(newConsumer);
                logGroupAssign(newConsumer, group);
            } else {
                closeGroup(group, true);
            }
        }

        // The queue is updated outside the table's monitor, and only when the group moved to a new
        // consumer.
        if (newConsumer != -1) {
            m_queue.updateMessageGroupConsumerSelector(newConsumer);
            m_queue.startMessageGroupDispatch(false);
        }
    }

    public String getQueueName() {
        return m_queue.m_qName;
    }

    public void expireGroups() {

        if (m_groupIdleTimeout <= 0) {
            return;
        }

        boolean initiateDispatch = false;
        int countMarkLastActive = 0;
        int countExpired = 0;

        synchronized(this) {

            long now = System.currentTimeMillis();
            List<String> groupsToExpire = new ArrayList<String>();
            QueueMsgGroupUnassignEvt evt = new QueueMsgGroupUnassignEvt(m_queue.m_qName);

            for (Map.Entry<String, MessageGroupEntry> entry : m_groupToConsumerTable.entrySet()) {

                long lastActive = entry.getValue().getLastActiveTime();

                // 0 means the entry has never been stamped. A group first seen here expires one
                // full timeout later, e.g. with a timeout of 30000 ms and a stamp at t=1000, on
                // the first pass with now >= 31000.
                if (lastActive == 0) {
                    // This is a new group, just set last active timestamp.
                    entry.getValue().setLastActiveTime(System.currentTimeMillis());
                    countMarkLastActive++;
                    continue;
                }

                if (now >= lastActive + m_groupIdleTimeout) {
                    //Last Active has expired, add the group to the list of groups to be expired.
                    groupsToExpire.add(entry.getKey());
                }
            }

            // Groups are closed after the scan because closeGroup() removes map entries, which is
            // not allowed while iterating the entry set.
            for(String group:groupsToExpire) {
                // false suppresses the per-group unassign event; all expired groups go into the
                // single event logged below.
                initiateDispatch |= closeGroup(group, false);
                evt.addGroupName(group);
                countExpired++;
            }

            if (countExpired > 0) {
                AgentRegistrar.getAgentRegistrar().getLogManager().addEvent(evt, true);                                
            }
        }

        // Dispatch restarts only if an expired group was held by an open receiver, and it runs
        // without the table's monitor held.
        if (initiateDispatch) {
            m_queue.startMessageGroupDispatch(true);
        }

        if (DEBUG) {
            debug(getQueueName() + " - expired " + countExpired + " groups; set " + countMarkLastActive + " last-active timestamps");
        }
    }

    public synchronized void writeSyncGroupAssignments() throws ECannotFlushEvents {                    
        m_receivers.writeSyncGroupAssignments(m_queue.m_qName);         
    }

    final class MessageGroupEntry {

        /**
         * State moves from 1 to 2 on the last message and from 2 to 3 on later messages. 0 means
         * no consumer; clearConsumer() and setConsumer() reset it from any state.
         */
        static final int GROUP_WITH_NO_ACTIVE_CONSUMER = 0;
        static final int GROUP_WITH_ACTIVE_CONSUMER = 1;
        static final int GROUP_IN_PENDING_CLOSE = 2;
        static final int GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES = 3;


        String m_group;
        long m_uid;
        int m_state;

        MessageGroupEntry m_prev; // previous entry in LRU chain of active entries
        MessageGroupEntry m_next; // next entry in LRU chain of active entries

        /**
         * 0 means never stamped; expireGroups() treats that as a new group.
         */
        private long m_lastActiveTime = 0L;                

        /**
         * Constructor of MessageGroupEntry
         */
        MessageGroupEntry(String group, long uid) 
        {
            m_group = group;
            m_uid = uid;
            m_state = GROUP_WITH_ACTIVE_CONSUMER;
        }


        synchronized long getLastActiveTime() {
            return m_lastActiveTime;
        }

        synchronized void setLastActiveTime(long lastActiveTime) {
            m_lastActiveTime = lastActiveTime;
        }            

        synchronized long clearConsumer() {
            long old = m_uid;
            m_uid = -1L;
            m_state = GROUP_WITH_NO_ACTIVE_CONSUMER;
            return old;
        }

        synchronized long setConsumer(long newConsumer) {
            long old = m_uid;
            m_uid = newConsumer;
            m_state = GROUP_WITH_ACTIVE_CONSUMER;
            return old;
        }

        synchronized void setPendingClose() {

            if (m_state != GROUP_WITH_ACTIVE_CONSUMER) {
                throw new IllegalStateException("Group " + m_group + " has no active consumer, state = " +
                        m_state);
            }

            m_state = GROUP_IN_PENDING_CLOSE;            

            if (DEBUG) {
                debug("Group " + m_group + " changed state to GROUP_IN_PENDING_CLOSE");
            }
        }

        synchronized boolean isPendingClose() {
            // True for both pending-close states, with or without newer messages.
            return m_state >= GROUP_IN_PENDING_CLOSE;
        }

        synchronized void setNewMessageAfterPendingClose() {

            // Repeated calls are harmless once newer messages have been flagged.
            if (m_state == GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES) {
                return;
            }

            if (m_state != GROUP_IN_PENDING_CLOSE) {
                throw new IllegalStateException("Group " + m_group + " not in pending close, state = " +
                        m_state);
            }

            m_state = GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES;

            if (DEBUG) {
                debug("Group " + m_group + " changed state to GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES");
            }
        }

        synchronized boolean hasNewMessageAfterPendingClose() {
            return m_state == GROUP_IN_PENDING_CLOSE_WITH_NEW_MESSAGES;
        }
    }  
}
