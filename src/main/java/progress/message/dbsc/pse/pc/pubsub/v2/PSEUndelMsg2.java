package progress.message.dbsc.pse.pc.pubsub.v2;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

/**
 * Represents a persistent undelivered message.  The JMS specific
 * aspects of the message are represented by the message instance
 * it hold onto that is passed in.
 */

public class PSEUndelMsg2 implements IPSEUndelMsg, IPersistent
{
  /**
   * Size and expiration are accepted but not stored; their getters delegate to the held message.
   */
  public PSEUndelMsg2(long cid, 
                     long mid, 
                     long seq, 
                     int size, 
                     boolean red,
                     Date exp,
                     boolean frb,
                     boolean pers,
                     IPSEMessage msg)
  {
    _MessageId = mid;
    _SequenceNumber = seq;
    _Redelivery = red;
    _FromRemoteBroker = frb;
    _Persistent = pers;
    _Message = msg;
  }

  /////////////////////////////////////////////////

  public long getMessageId()
  {
    // Every getter first fetches a hollow instance, whose state is negative, so the fields are
    // loaded before they are read.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _MessageId;
  }
  public long getSequenceNumber()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _SequenceNumber;
  }
  public boolean getRedelivery()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _Redelivery;
  }
  public int getMessageSize()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    // Comes from the message object, so a null message throws here.
    return _Message.getMessageSize();
  }
  public Date getExpiration()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _Message.getExpiration();
  }
  public boolean getFromRemoteBroker()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _FromRemoteBroker;
  }
  public boolean getPersistent()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _Persistent;
  }
  public IPSEMessage getMessage()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _Message;
  }
  public boolean isExpired(long atTime)
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _Message.isExpired(atTime);
  }

  /////////////////////////////////////////////////

  public void setRedelivery(boolean red)  // sets dirty flag
  {
    // Every setter dirties a persistent instance, state bit 2, before it changes a field, so the
    // change is included in the next flush.
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _Redelivery = red;
  }
  public void setSequenceNumber(long seq)  // sets dirty flag
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _SequenceNumber = seq;
  }
  public void setFromRemote(boolean frb)  // sets dirty flag
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _FromRemoteBroker = frb;
  }

  public void setPersistent(boolean pers)  // sets dirty flag
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _Persistent = pers;
  }

  /////////////////////////////////////////////////

  public void setUndelSubjectIds(Collection undelSubIds)
  {
    // Single subject messages hold no id list; only null is accepted, and anything else throws.
    if (undelSubIds != null) // null is ok, for non-multi msgs...
    { 
      throw new EAssertFailure("undelSubjectIds not supported for single subject messages."); 
    }
  }
  public HashSet getUndelSubjectIds()
  {
    // Always null for this class, which callers can use to tell single subject messages apart.
    return null;
  }

////////////////////////////////////////////  

  /** Returns all fields as a string.  Helper to debug toString. */
  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEUndelMsg: ");
    buf.append("\tMid: "         + this.getMessageId());
    buf.append("\tSeq: "         + this.getSequenceNumber());
    // Reaches the message, so this throws if the message is null.
    buf.append("\tSize: "        + this.getMessageSize());
    buf.append("\tRedeliv: "     + this.getRedelivery());
    buf.append("\tExp: "         + this.getExpiration());
    buf.append("\tfrb: "         + this.getFromRemoteBroker());
    buf.append("\tPers: "        + this.getPersistent());
    return buf.toString();
  }

  /////////////////////////////////////////////////

  public Date getTimestamp()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return this._Message.getTimestamp();
  }

  //////////////////////////////////////////////
  
  /**
   * Returns a string representation for this object.
   *
   * @return a string containing the message id
   */ 
  public String toString() 
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return "PSEUndelMsg: mid= " + this._MessageId;
  }

	/**
	 * @return the ODIref reference to this unique persistent instance.
	 */
	public ObjectReference ODIgetRef() {
		return ODIref;
	}

	/**
	 * Sets the ODIref reference to this unique persistent instance.
	 * @param ref the persistent reference
	 */
	public void ODIsetRef(ObjectReference ref) {
		ODIref = ref;
	}

	/**
	 * @return the ODIObjectState
	 */
	public byte ODIgetState() {
		return ODIObjectState;
	}

	/**
	 * @param b the ODIObjectState to set
	 */
	public void ODIsetState(byte b) {
		ODIObjectState = b;
	}

	/**
	 * Creates a copy of this persistent object instance. 
	 * Note that object clones always are transient. The persistent behaviour can be obtained by
	 * making the clone persistent explicitly. 
	 * @throws CloneNotSupportedException in case of cloning is not supported 
	 */
	 	
	protected synchronized Object clone() throws CloneNotSupportedException {
		if (this.ODIObjectState < 0) ObjectStore.fetch(this); 
		PSEUndelMsg2 ODI_o = (PSEUndelMsg2) super.clone();
		// The clone has no store reference and state zero, so it is transient until it is made
		// persistent explicitly.
		ODI_o.ODIref = null;
		ODI_o.ODIObjectState = 0;
		return ODI_o;
	}
	
/**
	 * Initializes the user data contents of this persistent object from a flat form to allow restoring from 
	 * the persistent store.
	 * @param ODI_data the GenericObject used to recreate the user data.
	 */
	public void initializeContents(GenericObject ODI_data) {
		ClassInfo ODI_ci = myOdiClassInfoInstance; 
			// Slot numbers 1 to 6 must match flushContents exactly; reordering either method swaps
			// the stored values.
			this._MessageId = 		ODI_data.getLongField(1, ODI_ci);
			this._SequenceNumber = 		ODI_data.getLongField(2, ODI_ci);
			this._Redelivery = 		ODI_data.getBooleanField(3, ODI_ci);
			this._FromRemoteBroker = 		ODI_data.getBooleanField(4, ODI_ci);
			this._Persistent = 		ODI_data.getBooleanField(5, ODI_ci);
			this._Message = 		(IPSEMessage)ODI_data.getInterfaceField(6, ODI_ci);
	}


		/**
	 * Writes the user data contents of this persistent object in a flat form to allow flushing to 
	 * the persistent store.
	 * @param ODI_data the GenericObject receiving the data of the current persistent object instance
	 */
	public void flushContents(GenericObject ODI_data)
	{
		ClassInfo ODI_ci = myOdiClassInfoInstance;
			// Same slot order as initializeContents.
			ODI_data.setLongField(1, this._MessageId, ODI_ci);
			ODI_data.setLongField(2, this._SequenceNumber, ODI_ci);
			ODI_data.setBooleanField(3, this._Redelivery, ODI_ci);
			ODI_data.setBooleanField(4, this._FromRemoteBroker, ODI_ci);
			ODI_data.setBooleanField(5, this._Persistent, ODI_ci);
			ODI_data.setInterfaceField(6, this._Message, ODI_ci);
	}


	/**
	 * Sets all user data contents of this persistent object to null.
	 */
	public void clearContents() {
		// Resets to the same defaults as a freshly built instance, leaving it hollow.
		this._MessageId = 0L;
		this._SequenceNumber = 0L;
		this._Redelivery = false; 
		this._FromRemoteBroker = false; 
		this._Persistent = false; 
		this._Message = null;
	}
	/** A long field. */

private long _MessageId;
/** A long field. */

private long _SequenceNumber;
/** A boolean field. */

private boolean _Redelivery;
/** A boolean field. */

private boolean _FromRemoteBroker;
/** A boolean field. */

private boolean _Persistent;
/** An IPSEMessage field. */

private IPSEMessage _Message;

		   
	 private transient ObjectReference ODIref;
	 
	 /**
	  * Negative means hollow and bit 2 means persistent; the getters and setters rely on these two
	  * tests.
	  */
	 public transient byte ODIObjectState;
	
	
	/** The ClassInfo instance associated with this class. */  
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance(); 
	
	/** @return the ClassInfo instance associated with this class. */  
	private static final ClassInfo getClassInfoInstance()
	{
		try {
			return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.v2.PSEUndelMsg2"));
		} catch (ClassNotFoundException ODI_ex) {
			// Returns null instead of throwing, so a failed lookup only shows when fields are read
			// or written.
			return null;
		}
	}
	
/**
	 * The unenhanced constructor.
	 */ 	
  public PSEUndelMsg2(ClassInfo ODI_ci) {

  }
	
}
