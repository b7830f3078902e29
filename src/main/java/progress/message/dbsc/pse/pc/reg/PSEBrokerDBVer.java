package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * The database schema version, together with the broker version,
 * build number and release name.
 */

public class PSEBrokerDBVer implements IPersistent, IPersistentHooks
{
  /**
   * All numbers start at zero and the release name starts as null until it is set.
   */
  public PSEBrokerDBVer()
  {
    _MajorVersion = 0;
    _MinorVersion = 0;
    _RelDBVersion = 0;
    _AbsDBVersion = 0;
    _BuildNumber = 0;
    _ReleaseName = null;
  }

  /////////////////////////////////////////////////

  public int getMajorVersion()
  {
    // A hollow instance, with negative state, is fetched before any field is read.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _MajorVersion;
  }
  public int getMinorVersion()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _MinorVersion;
  }
  public int getRelDBVersion()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _RelDBVersion;
  }
  public int getAbsDBVersion()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _AbsDBVersion;
  }
  public int getBuildNumber()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _BuildNumber;
  }
  public String getReleaseName()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _ReleaseName;
  }

  /////////////////////////////////////////////////

  public void setMajorVersion(int v)
  {
    // A persistent instance, state bit 2, is dirtied so the new value is flushed.
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _MajorVersion = v;
  }
  public void setMinorVersion(int v)
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _MinorVersion = v;
  }
  public void setRelDBVersion(int v)
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _RelDBVersion = v;
  }
  public void setAbsDBVersion(int v)
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _AbsDBVersion = v;
  }
  public void setBuildNumber(int n)
  {
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _BuildNumber = n;
  }
  public void setReleaseName(String name)
  {
    // The object is fetched first because the old name has to be compared and possibly destroyed.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);

    String oldS, newS;
    oldS = this._ReleaseName;
    newS = name;
    if (oldS != null)
    {
      // An equal name returns early, which avoids destroying and recreating the stored string.
      if (oldS.equals(newS)) return;
      else { ObjectStore.destroy(oldS);}
    }    

    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    // Throws NullPointerException for a null name, but only after the old name has already been
    // destroyed.
    _ReleaseName = new String(name);
  }

	/** Called when the object is to be destroyed.
	 * Implementations of this method must dereference and destroy all
	 * persistent objects that are referenced from instance fields of this.
	 */
	public void preDestroyPersistent() {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);

    // The release name is the only field that refers to a separate persistent object, so it is the
    // only one destroyed here.
    if (_ReleaseName != null) 
    {
      ObjectStore.destroy(_ReleaseName);
      if ((this.ODIObjectState & 2) != 0)
      {
        ObjectStore.dirty(this);
      }
      _ReleaseName = null;
    }
  }

  /** Returns all fields as a string.  Helper to debug toString. */
  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEBrokerDBVer: ");
    buf.append("\tMajorVersion: "     + this.getMajorVersion());
    buf.append("\tMinorVersion: " + this.getMinorVersion());
    buf.append("\tRelDBVersion: " + this.getRelDBVersion());
    buf.append("\tAbsDBVersion: " + this.getAbsDBVersion());
    buf.append("\tBuildNumber: " + this.getBuildNumber());
    buf.append("\tReleaseName: " + this.getReleaseName());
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
		if (this.ODIObjectState < 0) ObjectStore.fetch(this); 
		PSEBrokerDBVer ODI_o = (PSEBrokerDBVer) super.clone();
		ODI_o.ODIref = null;
		ODI_o.ODIObjectState = 0;
		return ODI_o;
	}

	/** Called after all instance fields of the persistent
	 * object and all internal fields of collection classes including arrays
	 * are read from the underlying datastore. 
	 * Note that this operation is not recursive, i.e., field contents that 
	 * contain references to persistent objects have the state HOLLOW and are not
	 * brought into memory.
	 */
	 	
  public void postInitializeContents() {

  }
	  
	/** Called before all instance fields of the persistent
	 * object and all internal fields of collection classes including arrays
	 * are written to the underlying datastore (if the object is to be flushed).
	 * Note that this operation is not recursive, i.e., field contents of
	 * objects that are referenced from fields of this cannot be accessed.
	 */
	 	
  public void preFlushContents() {

  }

	/**
	 * Called before all instance fields of the persistent
	 * object and all internal fields of collection classes including arrays
	 * are set to null because the object becomes HOLLOW.
	 * Implementations of this method must set the reference to all persistent 
	 * objects that are referenced from instance fields of this to null.
	 */
	 	
  public void preClearContents() {

  }

	/**
	 * The unenhanced constructor.
	 */ 	
  public PSEBrokerDBVer(ClassInfo ODI_ci) {

  }



	/**
	 * Initializes the user data contents of this persistent object from a flat form to allow restoring from 
	 * the persistent store.
	 * @param ODI_data the GenericObject used to recreate the user data.
	 */
	public void initializeContents(GenericObject ODI_data) {
		ClassInfo ODI_ci = myOdiClassInfoInstance; 
			// Slots 1 to 6 must stay in step with flushContents; any reorder corrupts existing
			// databases.
			this._MajorVersion = 		ODI_data.getIntField(1, ODI_ci);
			this._MinorVersion = 		ODI_data.getIntField(2, ODI_ci);
			this._RelDBVersion = 		ODI_data.getIntField(3, ODI_ci);
			this._AbsDBVersion = 		ODI_data.getIntField(4, ODI_ci);
			this._BuildNumber = 		ODI_data.getIntField(5, ODI_ci);
			this._ReleaseName = 		ODI_data.getStringField(6, ODI_ci);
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
			ODI_data.setIntField(1, this._MajorVersion, ODI_ci);
			ODI_data.setIntField(2, this._MinorVersion, ODI_ci);
			ODI_data.setIntField(3, this._RelDBVersion, ODI_ci);
			ODI_data.setIntField(4, this._AbsDBVersion, ODI_ci);
			ODI_data.setIntField(5, this._BuildNumber, ODI_ci);
			ODI_data.setStringField(6, this._ReleaseName, ODI_ci);
	}


	/**
	 * Sets all user data contents of this persistent object to null.
	 */
	public void clearContents() {
		// Resets to the same defaults as the no-argument constructor.
		this._MajorVersion = 0;
		this._MinorVersion = 0;
		this._RelDBVersion = 0;
		this._AbsDBVersion = 0;
		this._BuildNumber = 0;
		this._ReleaseName = null;
	}
	/** An int field. */
private int _MajorVersion;
/** An int field. */
private int _MinorVersion;
/** An int field. */
private int _RelDBVersion;
/** An int field. */
private int _AbsDBVersion;
/** An int field. */
private int _BuildNumber;
/** A String field. */
private String _ReleaseName;
/** The ClassInfo instance associated with this class. */  
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance(); 
	   
	 private transient ObjectReference ODIref;
	 
	 /**
	  * Negative means hollow and bit 2 means persistent, as tested by every accessor.
	  */
	 public transient byte ODIObjectState;
	
	/** @return the ClassInfo instance associated with this class. */  
	private static final ClassInfo getClassInfoInstance()
	{
		try {
			return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.reg.PSEBrokerDBVer"));
		} catch (ClassNotFoundException ODI_ex) {
			// Returns null instead of throwing when the class is not found.
			return null;
		}
	}
	
}
