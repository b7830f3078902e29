/*
 * Holds three persistent long counters: a sequence number, a topic database size and a message id.
 * Each setter calls ObjectStore.dirty when bit 2 of ODIObjectState is set and then overwrites its
 * field. Each getter calls ObjectStore.fetch first when the state is negative. initializeContents
 * and flushContents map the counters to GenericObject slots 1 to 3 in the same order.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

public class PSECounters  implements IPSECounters, IPersistent  {
   /**
    * DB sequence number, saved persistently.
    */
   private long _SequenceNumber;             
   /**
    * The value is stored as given; nothing in this class updates it from message sizes.
    */
   private long _TopicDBSize;
   private long _MessageId;        

   public PSECounters() {
   }
   public  void setSequenceNumber(long seq) {  
      // Setters overwrite rather than increment, so a caller must read the current value, compute
      // the next one and pass it in.
      if ((ODIObjectState & 2) != 0)
         ObjectStore.dirty(this);
      _SequenceNumber = seq;
   }

   public  void setTopicDBSize(long size){ 
      if ((ODIObjectState & 2) != 0)
         ObjectStore.dirty(this);
      _TopicDBSize =  size; 
   }
   
   public void setMessageId(long id){ 
      if ((ODIObjectState & 2) != 0)
         ObjectStore.dirty(this);
      _MessageId = id; 
   }

   public long getMessageId(){ 
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _MessageId; 
   }

   public long getSequenceNumber(){ 
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _SequenceNumber; 
   }
   
   public long getTopicDBSize(){ 
      if ( ODIObjectState < 0)
         ObjectStore.fetch(this);
      return _TopicDBSize; 
   }

    /**
     * Uses the getters, so any unloaded fields are fetched before they are printed.
     */
    public java.lang.String toStringAll() {
        StringBuffer buf = new StringBuffer("PSECounters: ");
        buf.append("\tSeq: " + getSequenceNumber());
        buf.append("\tSize: " + getTopicDBSize());
        buf.append("\tMessageId: " + getMessageId());
        return buf.toString();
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
        // The fetch loads the counters before the copy; clearing the reference and the state
        // leaves the copy unbound to the stored object.
        PSECounters psecounters = (PSECounters)super.clone();
        psecounters.ODIref = null;
        psecounters.ODIObjectState = 0x0;
        return psecounters;
    }

    public void initializeContents(GenericObject genericobject)
    {
        ClassInfo classinfo = myOdiClassInfoInstance;
        // Slot numbers must match flushContents: 1 for sequence, 2 for size, 3 for message id.
        _SequenceNumber = genericobject.getLongField(1, classinfo);
        _TopicDBSize = genericobject.getLongField(2, classinfo);
        _MessageId = genericobject.getLongField(3, classinfo);
    }

    public void flushContents(GenericObject genericobject)
    {
        ClassInfo classinfo = myOdiClassInfoInstance;
        genericobject.setLongField(1, _SequenceNumber, classinfo);
        genericobject.setLongField(2, _TopicDBSize, classinfo);
        genericobject.setLongField(3, _MessageId, classinfo);
    }

    public void clearContents()
    {
        // Resets all three counters to zero, the same values a freshly allocated object holds.
        _SequenceNumber = 0L;
        _TopicDBSize = 0L;
        _MessageId = 0L;
    }

    public PSECounters(ClassInfo classinfo)
    {
    }

    private static final ClassInfo getClassInfoInstance()
    {
        try
        {
            // A failed class lookup returns null, so myOdiClassInfoInstance stays null.
            return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSECounters"));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            return null;
        }
    }

    static
    {
        myOdiClassInfoInstance = getClassInfoInstance();
    }
}
