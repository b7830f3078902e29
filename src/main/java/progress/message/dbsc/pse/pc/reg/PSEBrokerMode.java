package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * The security mode of the broker.
 */

public class PSEBrokerMode implements IPersistent
{
  /**
   * Holds the security mode as a plain int; this class puts no limit on its range.
   */
  public PSEBrokerMode(int secMode)
  {
    _SecurityMode = secMode;
  }

  /////////////////////////////////////////////////

  public int getSecurityMode()
  {
    // A hollow instance is fetched first, so the value read comes from the store.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _SecurityMode;
  }
  public void setSecurityMode(int mode)
  {
    // Dirtied before the write so the change is flushed.
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _SecurityMode = mode;
  }

  /////////////////////////////////////////////////

  /** Returns all fields as a string.  Helper to debug toString. */
  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEBrokerMode: ");
    buf.append("\tSecurityMode: "         + this.getSecurityMode());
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
		// The clone is transient and must be made persistent explicitly.
		if (this.ODIObjectState < 0) ObjectStore.fetch(this); 
		PSEBrokerMode ODI_o = (PSEBrokerMode) super.clone();
		ODI_o.ODIref = null;
		ODI_o.ODIObjectState = 0;
		return ODI_o;
	}
	
/**
	 * The unenhanced constructor.
	 */ 	
  public PSEBrokerMode(ClassInfo ODI_ci) {

  }
	
	/**
	 * Initializes the user data contents of this persistent object from a flat form to allow restoring from 
	 * the persistent store.
	 * @param ODI_data the GenericObject used to recreate the user data.
	 */
	public void initializeContents(GenericObject ODI_data) {
		ClassInfo ODI_ci = myOdiClassInfoInstance; 
			// Slot 1 is the only field and must match flushContents.
			this._SecurityMode = 		ODI_data.getIntField(1, ODI_ci);
	}


	/**
	 * Writes the user data contents of this persistent object in a flat form to allow flushing to 
	 * the persistent store.
	 * @param ODI_data the GenericObject receiving the data of the current persistent object instance
	 */
	public void flushContents(GenericObject ODI_data)
	{
		ClassInfo ODI_ci = myOdiClassInfoInstance;
			ODI_data.setIntField(1, this._SecurityMode, ODI_ci);
	}


	/**
	 * Sets all user data contents of this persistent object to null.
	 */
	public void clearContents() {
		// Zero is only the hollow default, not a stored mode.
		this._SecurityMode = 0;
	}
	/** An int field. */
private int _SecurityMode;

		   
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
			return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.reg.PSEBrokerMode"));
		} catch (ClassNotFoundException ODI_ex) {
			// Returns null instead of throwing when the class is not found.
			return null;
		}
	}
	
}
