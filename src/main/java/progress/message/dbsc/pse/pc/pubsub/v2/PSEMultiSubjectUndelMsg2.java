package progress.message.dbsc.pse.pc.pubsub.v2;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEUndelMsg;
import progress.message.util.EAssertFailure;

/**
 * Represents an undelivered multi subject message.
 */

public class PSEMultiSubjectUndelMsg2 extends PSEUndelMsg2 implements IPSEUndelMsg, IPersistentHooks
{
  /**
   * Stores the subject ids as a persistent short array on top of the fields kept by the
   * superclass.
   */
  public PSEMultiSubjectUndelMsg2(long cid, 
                                 long mid, 
                                 long seq, 
                                 int size, 
                                 boolean red,
                                 Date exp,
                                 boolean frb,
                                 boolean pers,
                                 Collection undelSubjectIds,
                                 IPSEMessage msg)
  {
    // The superclass keeps only the message id, sequence, redelivery, remote and persistent flags
    // and the message; size and expiration passed here are read from the message instead.
    super(cid, mid, seq, size, red, exp, frb, pers, msg);
    setUndelSubjectIds(undelSubjectIds);
  }

  public void setUndelSubjectIds(Collection undelSubIds)
  {
    short [] vals = null;
    short [] lastDirtied = null; // last array dirtied

      // A negative state means the object is hollow, so its fields must be fetched before the old
      // array can be read.
      if (this.ODIObjectState < 0)
        ObjectStore.fetch(this);
 
    // The previous array is a persistent object of its own and would be left orphaned in the store
    // if only the reference were replaced.
    if (_UndelSubjectIds != null) ObjectStore.destroy(_UndelSubjectIds);
    // A null collection is reported but not thrown, so callers continue and the field ends up
    // null.
    if (undelSubIds == null)
    { 
      (new EAssertFailure("undelSubjectIds must be non-null for multi subject messages.")).printStackTrace(); 
    }
    if (undelSubIds == null)
    {
      // Bit 2 of the state marks a persistent instance; transient instances skip the dirty call.
      if ((this.ODIObjectState & 2) != 0)
        ObjectStore.dirty(this);
      _UndelSubjectIds = null;
      return;
    }
  
    // The array length equals the collection size, so an empty collection stores a zero-length
    // array rather than null.
    vals = new short[undelSubIds.size()];

    int count = 0;
    Iterator i = undelSubIds.iterator();
    while (i.hasNext())
    {
      // The array reference never changes inside the loop, so the array is dirtied once, on the
      // first element only.
      if (vals != lastDirtied)
      {
        ObjectStore.dirty(vals);
        lastDirtied = vals;
      }
      // Every element must be a Short; any other type throws ClassCastException part way through.
      vals[count] = ((Short)i.next()).shortValue();
      count++; 
    }

    // The object is dirtied before the field is assigned, so the new reference is written on the
    // next flush.
    if ((this.ODIObjectState & 2) != 0)
      ObjectStore.dirty(this);
    _UndelSubjectIds = vals;
  }

  // Returns a set containing all subject ids with undelivered messages, or
  // null if no ids are set.
  public HashSet getUndelSubjectIds()
  {
    // Tracks the last array fetched so the loop fetches the same array once instead of once per
    // element.
    short [] lastFetched = null;
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);

    // Null here means the ids were never set or were destroyed, as distinct from an empty set.
    if (_UndelSubjectIds == null)
      return null;

    // Sized to the array length; duplicate ids in the array collapse into one set entry.
    HashSet ret = new HashSet(_UndelSubjectIds.length);
    for (int i = 0; i < _UndelSubjectIds.length; i++)
    {
      short []ids = _UndelSubjectIds;

      if (ids != lastFetched)
      {
        ObjectStore.fetch(ids);
        lastFetched = ids;
      }

      ret.add(new Short(ids[i]));
    }
    return ret;
  }
////////////////////////////////////////////  
  /** Called after all instance fields of the persistent
	 * object and all internal fields of collection classes including arrays
	 * are read from the underlying datastore. 
	 * Note that this operation is not recursive, i.e., field contents that 
	 * contain references to persistent objects have the state HOLLOW and are not
	 * brought into memory.
	 */
	
  public void postInitializeContents() {

  // The array is a separate persistent object that stays hollow after this object is read, so it
  // is fetched here to make later reads of its elements valid.
  if (this._UndelSubjectIds != null)
  {
    ObjectStore.fetch(this._UndelSubjectIds);
  }
}
	  
  /** Called when the object is to be destroyed.
	 * Implementations of this method must dereference and destroy all
	 * persistent objects that are referenced from instance fields of this.
	 */
	public void preDestroyPersistent() {
    // The object is fetched first so the array reference is available to destroy.
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);

    if (_UndelSubjectIds != null) 
    {
      // The array is destroyed with its owner because nothing else in this class releases it.
      ObjectStore.destroy(_UndelSubjectIds);
      if ((this.ODIObjectState & 2) != 0)
      {
        ObjectStore.dirty(this);
      }
      _UndelSubjectIds = null;
    }
  }

  /** Returns all fields as a string.  Helper to debug toString. */
  public String toStringAll()
  {
    if (this.ODIObjectState < 0)
      ObjectStore.fetch(this);

    String ret = super.toStringAll();

    // Throws NullPointerException when the ids are null, and prints the array identity rather than
    // its contents.
    ret += "\tUndelSubIds: " + _UndelSubjectIds.toString();
    return ret;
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
  public PSEMultiSubjectUndelMsg2(ClassInfo ODI_ci) {
    super(ODI_ci);

  }


	/**
	 * Initializes the user data contents of this persistent object from a flat form to allow restoring from 
	 * the persistent store.
	 * @param ODI_data the GenericObject used to recreate the user data.
	 */
	public void initializeContents(GenericObject ODI_data) {
		// Slot 1 belongs to this class's ClassInfo; the superclass uses its own ClassInfo, so the
		// slot numbers do not clash.
		this._UndelSubjectIds = (short [])	ODI_data.getArrayField(1, myOdiClassInfoInstance);
		super.initializeContents(ODI_data);
	}


		/**
	 * Writes the user data contents of this persistent object in a flat form to allow flushing to 
	 * the persistent store.
	 * @param ODI_data the GenericObject receiving the data of the current persistent object instance
	 */
	public void flushContents(GenericObject ODI_data)
	{
		ClassInfo ODI_ci = myOdiClassInfoInstance;
		// Must write the same slot that initializeContents reads, or stored ids come back in the
		// wrong field.
		ODI_data.setArrayField(1, this._UndelSubjectIds, ODI_ci);
		super.flushContents(ODI_data);
	}


	/**
	 * Sets all user data contents of this persistent object to null.
	 */
	public void clearContents() {
		// The subclass field is cleared before the superclass fields, matching the other two
		// methods.
		this._UndelSubjectIds = null;
		super.clearContents();
	}
	/** A short[] field that represents a persistent array. */
	private short[] _UndelSubjectIds;
	
	/** The ClassInfo instance associated with this class. */  
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance(); 
	
	/** @return the ClassInfo instance associated with this class. */  
	private static final ClassInfo getClassInfoInstance()
	{
		try {
			return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.v2.PSEMultiSubjectUndelMsg2"));
		} catch (ClassNotFoundException ODI_ex) {
			// A missing class leaves the ClassInfo null, which every field read and write in this
			// class then passes on.
			return null;
		}
	}
	
}
