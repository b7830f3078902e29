/*
 * Keeps one client's persistent record of undelivered messages: a sorted set keyed by message id
 * plus a running total of their sizes. Adding an entry registers the client as a recipient on the
 * message and raises the total. Removal through deleteUndel, deleteUndelLE or preDestroyPersistent
 * goes through cleanupUndel, which lowers the total, drops the recipient and destroys the entry.
 * deleteUndelAllNoCleanup destroys entries without touching recipients and zeroes the total once
 * the set is empty. Readers call ObjectStore.fetch when ODIObjectState is negative, writers call
 * ObjectStore.dirty when its bit 2 is set, and the three fields map to GenericObject slots 1 to 3.
 */
package progress.message.dbsc.pse.pc.pubsub;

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

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import progress.message.util.EAssertFailure;

public class PSEClientUndelMsgs implements IPSEClientUndelMsgs, IPersistent, IPersistentHooks {
   private long        _ClientId;
   private long        _totalSize;
   /**
    * Entries are indexed by message id, so a second entry with the same id is rejected rather than
    * stored twice.
    */
   private OSTreeSet   _undelMsgs;
   // element class of the undelivered message set, looked up once
   private static Class msgClass;
   static {
      String msgClassName =  "progress.message.dbsc.pse.pc.pubsub.PSEUndelMsg";
      try {
         msgClass = Class.forName(msgClassName);
      } catch (ClassNotFoundException cnfe) {
         (new EAssertFailure("Class Not Found: " + msgClassName)).printStackTrace();
      }
   }

   public PSEClientUndelMsgs(Database db, long cid ) {
      this._ClientId = cid;
      // The "getMessageId()" index is what getFromPrimaryIndex, getMaxPrimaryKey and
      // primaryIndexIterator search and order by.
      this._undelMsgs = new OSTreeSet(db,  msgClass , "getMessageId()");
   } 

   public long getClientId() {
      // The fetch loads the stored fields first, so a reader never returns an unloaded default of
      // zero.
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _ClientId;
   }

   public long getTotalSize() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _totalSize;
   }

   public OSTreeSet getAllUndel() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _undelMsgs;
   }

   /**
    * returns true if added.
    */
   public boolean addUndel(long mid, long seq, int size, boolean red, Date exp,
         boolean frb, boolean pers, Collection undelSubjectIds, IPSEMessage msg )  
   {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      boolean added = false;
      try {
         // A non-null subject collection selects the multi-subject entry class; both kinds carry
         // the same client id and message fields.
         if (undelSubjectIds != null) {
               added = _undelMsgs.add(new PSEMultiSubjectUndelMsg(
               _ClientId, mid, seq, size,  red,  exp,
               frb,  pers , undelSubjectIds, msg )
               );
         } else 
            added = _undelMsgs.add(new PSEUndelMsg(
               _ClientId, mid, seq, size,  red,  exp,
               frb,  pers ,  msg )
               );
         // The recipient and total change only when the set accepts the entry. For example, adding
         // mid 7 of size 100 twice raises the total by 100 once, because the second add returns
         // false or throws DuplicateKeyException.
         if (added) {
            msg.addRecipient(_ClientId);
            updateTotalSize(size);
         }
      } catch (DuplicateKeyException  ex) {
         // duplicate message id: the message is not added
      } 
      return added;
   }

   public IPSEUndelMsg getUndelMsg(long mid) {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return (IPSEUndelMsg)
         _undelMsgs.getFromPrimaryIndex(new Long(mid));
   }
   
   /**
    * @return true if deleted,  false otherwise.
    */
   public boolean deleteUndel(long mid) {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      // The stored entry is looked up first because remove and cleanupUndel need that object; an
      // unknown id returns false and leaves the total unchanged.
      IPSEUndelMsg undelmsg = getUndelMsg(mid);
      if ( undelmsg == null ) return false;
      boolean removed = _undelMsgs.remove(undelmsg);  
      if (removed)
         cleanupUndel(undelmsg);
      return removed;
   }
   
   /**
    * Should decrement the ref count on the msg and 
    * that client's undelMsgs.
    * Also updates the total msg size.
    * @return count of msgs deleted
    */
   public int deleteUndelLE(long mid, int batchsize) {
      // Walks entries in ascending id order and stops at the first id above mid or after batchsize
      // deletions. With ids 3, 5 and 9, mid 5 and batchsize 10, it deletes 3 and 5 and returns 2.
      // A batchsize of zero or less never equals the count, so only mid stops the loop.
      Iterator it = getUndelIterator();
      int ctDeleted = 0;
      while (it.hasNext()) {
         IPSEUndelMsg msg = (IPSEUndelMsg) it.next();
         if (msg.getMessageId() > mid) {
            break;
         }
         // The entry leaves the set before cleanupUndel destroys it, so the index never refers to
         // a destroyed object.
         it.remove();
         cleanupUndel(msg);
         ++ctDeleted;
         if (ctDeleted == batchsize) break;
      }
      return ctDeleted;
   }
   
   /**
   * Deletes the set of undelivered msgs from the database
   * without updating the recipients of the messages.
   * @param maxTxnSize max # of msgs per transaction
   *           Note: avoid huge transactions. 
   */
   public int deleteUndelAllNoCleanup(int maxTxnSize) {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      int ctDeleted = 0;
      IndexIterator it = getUndelIterator();
      while (it.hasNext()) {
         // advance must precede currentKey and currentValue, which read the position it moves to.
         it.advance();
         Long msgId = (Long) it.currentKey();
         IPSEUndelMsg undelMsg = null;
         // An entry whose object cannot be found still has its key removed and still counts toward
         // maxTxnSize.
         try {
            undelMsg = (IPSEUndelMsg) it.currentValue();
         } catch (ObjectNotFoundException onfe) {
         }
         it.remove();
         if ( (undelMsg != null) && ( ! ObjectStore.isDestroyed(undelMsg) )) {
            ObjectStore.destroy(undelMsg);
         }
         ++ctDeleted;
         if (ctDeleted >= maxTxnSize)
            break;
      }
      // reset totalsize to zero on last pass through
      if ( getUndelCount() == 0 ) {
         if ( (ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
         _totalSize = 0;
      }
      return ctDeleted;
   }

   /**
    * Each try swallows its own ObjectStoreException, so a failure to read the size or the message
    * still lets the other step and the destroy run.
    */
   private void cleanupUndel(IPSEUndelMsg undelmsg) {
      try {
         if ( ODIObjectState < 0)
            ObjectStore.fetch(this);
         // A negative argument makes updateTotalSize subtract the entry's size.
         updateTotalSize(-undelmsg.getMessageSize());
      } catch (ObjectStoreException ex) { }

      boolean removed = false;
      try {
         IPSEMessage msg  =  undelmsg.getMessage();
         msg.removeRecipient(_ClientId);
      } catch (ObjectStoreException ex) { }
      ObjectStore.destroy(undelmsg);
   }
   
   public long getMaxMessageId() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      // An empty set has no max key and yields 0.
      long max = 0L;
      Long maxL = (Long) _undelMsgs.getMaxPrimaryKey();
      if (maxL != null) {
         max = maxL.longValue();
      }
      return max;
   }
   
   /**
    * Adds the int argument, which may be negative, to the long total after marking the record
    * dirty.
    */
   public void updateTotalSize(int size) { 
      if ( (ODIObjectState & 2) != 0)
         ObjectStore.dirty(this);
      _totalSize += size; 
   }
   
   public void preDestroyPersistent() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      // Runs before this record is destroyed: it empties the set with full cleanup so each message
      // loses this client as a recipient, and then destroys the set itself.
      Iterator it = _undelMsgs.iterator();
      while (it.hasNext()) {
         IPSEUndelMsg msg = (IPSEUndelMsg) it.next();
         it.remove();
         cleanupUndel(msg);
      }
      ObjectStore.destroy(_undelMsgs);
   }

   public IndexIterator getUndelIterator() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _undelMsgs.primaryIndexIterator();
   }

   /**
    * Returns an iterator on the set of undelivered msgs for this client
    * starting at that mid
    */
   public IndexIterator getUndelIterator(long mid) {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      // A negative mid starts at the lowest id; otherwise iteration starts at the key mid.
      if (mid  >=  0 ) 
         return _undelMsgs.primaryIndexIterator(new Long(mid));
      else 
         return _undelMsgs.primaryIndexIterator();
   }

   /**
    * @return total # of un-delivered messages for this subscriber/client
    */
   public int getUndelCount() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _undelMsgs.size();
   }

   public long getUndelSize() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _totalSize;
   }

    public java.lang.String toStringAll() {
        StringBuffer buf = new StringBuffer("PSEClientUndelMsgs: ");
        // The getters fetch the record's fields if they are not yet loaded.
        buf.append("\tCid: " + getClientId());
        buf.append("\tSize: " + getUndelSize());
        buf.append("\tUndelCount: " + getUndelCount());
        return buf.toString();
    }

   public String toString() {
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return "PSEClientUndelMsgs " + _ClientId;
   }

    public ObjectReference ODIgetRef() {
        return ODIref;
    }

    public void ODIsetRef(ObjectReference objectreference) {
        ODIref = objectreference;
    }
    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;
    static ClassInfo myOdiClassInfoInstance;

    public byte ODIgetState() {
        return ODIObjectState;
    }

    public void ODIsetState(byte byte0) {
        ODIObjectState = byte0;
    }

    protected synchronized Object clone()
        throws CloneNotSupportedException {
        if ( ODIObjectState < 0)
            ObjectStore.fetch(this);
        // The fetch loads the fields before the shallow copy, and the copy gets no reference and
        // state 0, so it is not bound to the stored object.
        PSEClientUndelMsgs psecliundlmsgs = (PSEClientUndelMsgs)super.clone();
        psecliundlmsgs.ODIref = null;
        psecliundlmsgs.ODIObjectState = 0x0;
        return psecliundlmsgs;
    }

    public void postInitializeContents()
    {
    }

    public void preFlushContents()
    {
    }

    public void preClearContents()
    {
    }

    public void initializeContents(GenericObject genericobject)
    {
        ClassInfo classinfo = myOdiClassInfoInstance;
        // Slot numbers 1 to 3 must match those used in flushContents, or fields would load into
        // the wrong members.
        _ClientId = genericobject.getLongField(1, classinfo);
        _totalSize = genericobject.getLongField(2, classinfo);
        _undelMsgs = (OSTreeSet)genericobject.getClassField(3, classinfo);
    }

    public void flushContents(GenericObject genericobject)
    {
        ClassInfo classinfo = myOdiClassInfoInstance;
        genericobject.setLongField(1, _ClientId, classinfo);
        genericobject.setLongField(2, _totalSize, classinfo);
        genericobject.setClassField(3, _undelMsgs, classinfo);
    }

    public void clearContents()
    {
        // Resets the fields to zero and null, the same values a freshly allocated object holds.
        _ClientId = 0L;
        _totalSize = 0L;
        _undelMsgs = null;
    }

    /**
     * Leaves every field at its default; initializeContents fills them in.
     */
    public PSEClientUndelMsgs(ClassInfo classinfo)
    {
    }

    private static final ClassInfo getClassInfoInstance()
    {
        try
        {
            return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSEClientUndelMsgs"));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // A failed lookup returns null, leaving myOdiClassInfoInstance null for
            // initializeContents and flushContents.
            return null;
        }
    }

    static
    {
        myOdiClassInfoInstance = getClassInfoInstance();
    }
}
