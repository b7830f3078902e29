package progress.message.dbsc.pse.pc.pubsub.v2;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectNotFoundException;
import com.zenvenix.ObjectStore;
import com.zenvenix.ObjectStoreException;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.OSTreeSet;

import java.util.Date;
import java.util.Iterator;

import progress.message.dbsc.pse.pc.pubsub.IPSEClientUndelMsgs;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

/**
 * Persistent store of one client's undelivered entries, keyed by message id; a running byte total
 * is kept beside it.
 */
public class PSEClientUndelMsgs2 
    implements IPSEClientUndelMsgs, IPersistent, IPersistentHooks
{

    private long               _ClientId;	
    // The total is only updated when an entry is added or deleted
    // from the undelivered list.
    private long               _totalSize;	
    // IPSEUndelMsg objects only
    private OSTreeSet          _undelMsgs;

    private static Class msgClass;
    static
    {
	    String msgClassName="progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg";
        try {
	        msgClass=Class.forName(msgClassName);
	    } catch(ClassNotFoundException cnfe) {
	            new EAssertFailure("Class Not Found: "+msgClassName).printStackTrace();
	     }
    }


    /**
     * Creates a store of undelivered messages for this client
     * The message ids are used for the primary index key
     * 
     * @param cid the client id 
     */
    public PSEClientUndelMsgs2(Database db, long cid)
    {
        _ClientId = cid;
        // The index key is getMessageId(), so message id is unique within this set.
        _undelMsgs = new OSTreeSet(db, msgClass, "getMessageId()");
    }

    // --------------------------------------------------
    // Public API's
    // --------------------------------------------------

    /**
     * Returns the client id for this ObjectSet of messages waiting to be delivered
     * 
     * @return The client id
     */
    public long getClientId()
   {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _ClientId;
    }

    /**
     * Returns the total size of the undelivered messages 
     * 
     * @return The total size of all undelivered messages in bytes
     */
    public long getTotalSize()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _totalSize;
    }

    /**
     * Returns the undelivered messages - use the stored iterators for 
     * enumerations and delete operations
     * 
     * @return The messages that are undelivered for this client
     */
    public OSTreeSet getAllUndel() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _undelMsgs;
    }

    /**
     * Undelivered messages are those that failed to be received by the client within the TTL specified
     * 
     * @param mid message id
     * @param seq sequence number in the client queue for this message
     * @param size size of the undelivered message
     * @param red redelivery flag
     * @param timeout timeout expiration
     * @param frb true if received from the remote broker
     * @param pers true if a persistent message
     * @param undelSubjectIds list of subjects that the client wants it delivered on
     * @param msg Message 
     * 
     * @return Returns true if the message was added to the undelivered list 
     */
    public boolean addUndel(long mid, long seq, int size, boolean red, Date timeout, 
        boolean frb, boolean pers, java.util.Collection undelSubjectIds, IPSEMessage msg)
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        boolean added = false;
        try
        {
            /* store a list of subjects if non-null! */
            if (undelSubjectIds != null)
                added =  _undelMsgs.add(new PSEMultiSubjectUndelMsg2(_ClientId, mid, seq, size, red, timeout, frb, pers, undelSubjectIds, msg));
            else
                added =  _undelMsgs.add(new PSEUndelMsg2(_ClientId, mid, seq, size, red, timeout, frb, pers, msg));
            // if added - update total size
            if (added)
            {
                msg.addRecipient(_ClientId);
                updateTotalSize(size);
            }
        }
        catch (DuplicateKeyException ex)
        {
            // duplicate keys skipped 
        }
        return added;
    }

    /**
     * Gets the undelivered msg for this client given the specified id (Long for OSTTreeSet)
     * 
     * @return The undelivered message if found (null otherwise)
     */
    public IPSEUndelMsg getUndelMsg(long mid) 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return (IPSEUndelMsg)_undelMsgs.getFromPrimaryIndex(new Long(mid));
    }

    /**
     * Deletes an undelivered message from this client store
     * 
     * @param  mid message id of undelivered message
     * @return True if deleted (false if not found or delete fails)
     */
    public boolean deleteUndel(long mid)
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        IPSEUndelMsg undelmsg = getUndelMsg(mid);
        if (undelmsg == null)
            return false;

        // cleanupUndel runs only if the remove succeeds, so a failed remove leaves the total
        // unchanged.
        boolean removed = _undelMsgs.remove(undelmsg);	
        if (removed)
            cleanupUndel(undelmsg);

        return removed;
    }

    /**
     * Deletes the undelivered message(s) for this client store <= the specified id (Long for OSTTreeSet)
     * A maximum number of messages to delete can also be specified
     * 
     * @param  mid message id of undelivered message
     * @param batchsize max number of messages to delete (Integer.MAX_VALUE means all)
     * @return Number of messages deleted
     */
    public int deleteUndelLE(long mid, int batchsize)
    {
        // The primary index runs in ascending id order, so the first id above mid ends the scan.
        Iterator it = getUndelIterator();
        IPSEUndelMsg msg;
        int ctDeleted = 0;
        while (it.hasNext())
        {
            msg = (IPSEUndelMsg)it.next();
            if (msg.getMessageId() > mid)
                break;
            it.remove();
            cleanupUndel(msg);
            ctDeleted ++;
            // A batchsize of 0 or less never matches, so every entry up to mid is deleted.
            if (ctDeleted == batchsize)
                break;
        }
        return ctDeleted;
    }

    /**
     * Deletes all of the undelivered message(s) for this client store 
     * No cleanup is done (delete only)
     * 
     * @return Number deleted (0 if none)
     */
    public int deleteUndelAllNoCleanup(int maxTxnSize)
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        int ctDeleted=0;
        IndexIterator it = getUndelIterator();
        Long msgId;

        while (it.hasNext())
        {
            // The key is read before the value, so an entry whose value is gone can still be
            // removed.
            it.advance();
            msgId = (Long)it.currentKey();
            IPSEUndelMsg undelMsg=null;
            try
            {
                undelMsg = (IPSEUndelMsg)it.currentValue();
            }
            catch (ObjectNotFoundException onfe)
            {
                undelMsg = null;
		    }
            it.remove();
            // Entries are destroyed without updating the total or the message recipients.
            if (undelMsg != null && !ObjectStore.isDestroyed(undelMsg))
            {
                ObjectStore.destroy(undelMsg);
            }
            ctDeleted++;
            // Stops after maxTxnSize deletions; callers repeat until the set is empty.
            if (ctDeleted >= maxTxnSize) break;
        }
        // Must decrement the total size to 0 if the set is completely empty.
        if (getUndelCount() == 0)
        {
            if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
            _totalSize = 0;
        }
        return ctDeleted;
    }

    /**
     * Cleans up the undelivered list.
     */
    private void cleanupUndel(IPSEUndelMsg undelmsg)
    {
        // update total size (handle exception in case destroyed after
        // failure to replicate the message delete).
        try
        {
            // The size is read from the entry's message; a store failure here is swallowed and the
            // total is not updated.
            if (ODIObjectState < 0) ObjectStore.fetch(this);
            updateTotalSize(-undelmsg.getMessageSize());
        }
        catch (ObjectStoreException ex)
        {
        }

        // remove the client from the message
        boolean removed = false;

        // Recipient removal is separate, so a failure on the size does not skip it.
        try
        {
            IPSEMessage msg = undelmsg.getMessage();
            msg.removeRecipient(_ClientId);
        }
        catch (ObjectStoreException ex)
        {
            // object destroyed
        }

        // The entry is destroyed last, after its size and recipient are used.
        ObjectStore.destroy(undelmsg);
    }

    /**
     * For all undelivered messages, it computes the max message id for this client
     * Gets the max message from the primary index
     * 
     * @return The max message id for this client
     */
    public long getMaxMessageId()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);

        // Get last in sort from primary index (0 if the set is empty)
        long max=0;
        // Returns null on an empty set, which gives 0.
        Long maxL = (Long)_undelMsgs.getMaxPrimaryKey();
        if (maxL!=null)
            max = maxL.longValue();

        return max;
    }

    /**
     * Helper method to update the total size
     * 
     * @param size the change to the size of the undeliverables
     */
    public void updateTotalSize(int size)
    {
        // The argument is a delta: negative when an entry is removed. For example, adding entries
        // of 100 and 50 bytes and then removing the 100 gives 50.
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _totalSize += size;
    }

    // -----------------------------------------
    // IPersistentHooks
    // -----------------------------------------
    public void postInitializeContents() { }
    public void preFlushContents() { }

    public void preClearContents()
    {
    }

    /**
     * Removes the client from the messages and destroys the undelivered entries
     */
    public void preDestroyPersistent()
    {
         if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Each entry is removed and cleaned up before the set itself is destroyed.
        Iterator it = _undelMsgs.iterator();
        IPSEUndelMsg msg;
        while (it.hasNext())
        {
            msg = (IPSEUndelMsg)it.next();
            it.remove();
            cleanupUndel(msg);
        }

        ObjectStore.destroy(_undelMsgs);
    }

    /**
     * Returns an iterator over all undelivered messages.
     * 
     * @return the iterator
     * @exception ObjectStoreException if a problem occurs.
     */
    public IndexIterator getUndelIterator()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _undelMsgs.primaryIndexIterator();
    }

    /**
     * Returns an iterator for all messages >= the given message id.
     * If mid is < 0 then all messages are included.
     * 
     * @return the iterator
     * @exception ObjectStoreException if a problem occurs.
     */
    public IndexIterator getUndelIterator(long mid)
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // A negative mid means no lower bound.
        if (mid >= 0)
		    return _undelMsgs.primaryIndexIterator(new Long(mid));
        else
            return _undelMsgs.primaryIndexIterator();
    }


    /**
     * Returns the count of messages in this set of undelivered messages 
     * 
     * @return The count of undelivered messages
     */
    public int getUndelCount() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _undelMsgs.size();
    }

    /**
     * Returns the total size of all messages in this set of undelivered messages 
     * 
     * @return The total size of undelivered messages in bytes
     */
    public long getUndelSize() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _totalSize;
    }

    /**
     * Returns a description of the undelivered msgs for tracing
     */
    public String toStringAll()
    {
        StringBuffer buf = new StringBuffer("PSEClientUndelMsgs2: ");
        buf.append("\tCid: " + getClientId());
        buf.append("\tSize: " + getUndelSize());
        buf.append("\tUndelCount: " + getUndelCount());
        return buf.toString();
    }

    public String toString()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return "PSEClientUndelMsgs " + _ClientId; 
    }

    // -----------------------------------------
    // ODI methods
    // -----------------------------------------
    private transient ObjectReference ODIref;

    /** The ODIgetRef() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public ObjectReference ODIgetRef()
    {
        return ODIref;
    }

    /** The ODIsetRef() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public void ODIsetRef(ObjectReference objectreference)
    {
        ODIref = objectreference;
    }

    public transient byte ODIObjectState;

    /** The ODIgetState() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public byte ODIgetState()
    {
        return ODIObjectState;
    }

    /** The ODIsetState() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public void ODIsetState(byte byte0)
    {
        ODIObjectState = byte0;
    }

    protected synchronized Object clone()
        throws CloneNotSupportedException
    {
        // The clone shares the same set reference but is detached from the store.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        PSEClientUndelMsgs2 _ODIObj = (PSEClientUndelMsgs2)super.clone();
        _ODIObj.ODIref = null;
        _ODIObj.ODIObjectState = 0;
        return _ODIObj;
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public void initializeContents(GenericObject genericobject)
    {
        // Field indices 1 to 3 must match flushContents.
        _ClientId = genericobject.getLongField(1, myOdiClassInfoInstance);
        _totalSize = genericobject.getLongField(2, myOdiClassInfoInstance);
        _undelMsgs = (OSTreeSet)genericobject.getClassField(3, myOdiClassInfoInstance);
        return;
    }

    public void flushContents(GenericObject genericobject)
    {
        genericobject.setLongField(1, _ClientId, myOdiClassInfoInstance);
        genericobject.setLongField(2, _totalSize, myOdiClassInfoInstance);
        genericobject.setClassField(3, _undelMsgs, myOdiClassInfoInstance);
        return;
    }

    public void clearContents()
    {
        _ClientId = 0L;
        _totalSize = 0L;
        _undelMsgs = null;
        return;
    }

    public PSEClientUndelMsgs2(ClassInfo classinfo)
    {
    }

    private static final ClassInfo getClassInfoInstance()
    {
        try
        {
            return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.v2.PSEClientUndelMsgs2"));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            return null;
        }
    }
}
