package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * Miscellaneous information about the broker.
 */

public class PSEBrokerInfo implements IPersistent
{
  /**
   * Holds a single counter, the last connection id handed out, in its own persistent object.
   */
  public PSEBrokerInfo(long lastConnId)
  {
    _LastJMSConnID = lastConnId;
  }

  /////////////////////////////////////////////////

  public long getLastConnId()
  {
    // A hollow instance is fetched first, so the value read comes from the store.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _LastJMSConnID;
  }
  public void setLastConnId(long seq)
  {
    // The object is dirtied before the write, so the new counter value is flushed.
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _LastJMSConnID = seq;
  }

  /////////////////////////////////////////////////

  /** Returns all fields as a string.  Helper to debug toString. */
  public String toStringAll()
  {
    // Calls the getter rather than reading the field, so a hollow instance is loaded first.
    StringBuffer buf = new StringBuffer("PSEBrokerInfo: ");
    buf.append("\tLastConnId: "         + this.getLastConnId());
    return buf.toString();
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
		// The clone starts transient, with no reference and state zero, even when the source is
		// persistent.
		if (this.ODIObjectState < 0) ObjectStore.fetch(this); 
		PSEBrokerInfo ODI_o = (PSEBrokerInfo) super.clone();
		ODI_o.ODIref = null;
		ODI_o.ODIObjectState = 0;
		return ODI_o;
	}
	
/**
	 * The unenhanced constructor.
	 */ 	
  public PSEBrokerInfo(ClassInfo ODI_ci) {

  }
	
	/**
	 * Initializes the user data contents of this persistent object from a flat form to allow restoring from 
	 * the persistent store.
	 * @param ODI_data the GenericObject used to recreate the user data.
	 */
	public void initializeContents(GenericObject ODI_data) {
		ClassInfo ODI_ci = myOdiClassInfoInstance; 
			// Slot 1 is the only field and must match flushContents.
			this._LastJMSConnID = 		ODI_data.getLongField(1, ODI_ci);
	}


	/**
	 * Writes the user data contents of this persistent object in a flat form to allow flushing to 
	 * the persistent store.
	 * @param ODI_data the GenericObject receiving the data of the current persistent object instance
	 */
	public void flushContents(GenericObject ODI_data)
	{
		ClassInfo ODI_ci = myOdiClassInfoInstance;
			ODI_data.setLongField(1, this._LastJMSConnID, ODI_ci);
	}


	/**
	 * Sets all user data contents of this persistent object to null.
	 */
	public void clearContents() {
		// Resetting to zero is only the hollow default, not a stored value.
		this._LastJMSConnID = 0;
	}
	/** A long field. */
private long _LastJMSConnID;

		   
	 private transient ObjectReference ODIref;
	 
	 /**
	  * Negative means hollow and bit 2 means persistent.
	  */
	 public transient byte ODIObjectState;

	
	
	/** The ClassInfo instance associated with this class. */  
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance(); 
	
	/** @return the ClassInfo instance associated with this class. */  
	private static final ClassInfo getClassInfoInstance()
	{
		try {
			return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.reg.PSEBrokerInfo"));
		} catch (ClassNotFoundException ODI_ex) {
			// Returns null instead of throwing when the class is not found.
			return null;
		}
	}
	
}
