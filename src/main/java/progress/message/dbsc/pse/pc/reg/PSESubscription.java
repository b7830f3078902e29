/*
 * Stores one subscription record as an object in a persistent object store: the subject as a
 * String, expiry and timing values, two broker client ids, several flags, an array of in-doubt ids
 * and an array of selector strings. The public constructor copies the subject and the selectors
 * into new objects. Each getter fetches this object first when its state byte is negative. The
 * store's hook methods move the fields in and out: initializeContents fills them from a
 * GenericObject by slot number, postInitializeContents then fetches both arrays, flushContents
 * writes the same slots back, and clearContents resets them. preDestroyPersistent destroys the
 * subject string, the arrays and the selector strings.
 */
package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import progress.message.zclient.ISubject;
import progress.message.zclient.Subject;

public class PSESubscription implements IPSESubscription, IPersistent, IPersistentHooks  {

	/**
	 * Subject name held as text. getSubject wraps it in a new Subject on each call, and
	 * preDestroyPersistent destroys it in the store.
	 */
	private String _Subject;

	private long   _Expiration;

	private long   _TimeToExpire;

	private boolean _Guaranteed;

	private boolean _SelectorAtBroker;

	private boolean _Unfiltered;
	
	private long _VirtualClock;

	private long _CreationTime;

	private long _PreviousBrokerClientId;

	private long _RestoreToBrokerClientId;

	private boolean _IsSMOEnabled;

	/**
	 * Holds the caller's array itself, so it may be null; toStringAll shows only its length.
	 */
	private long[] _InDoubtProxies;

    /**
     * Null when the constructor received no selectors or an empty list, so readers must test for
     * null rather than for a zero length. Otherwise each element is a separate copy of the
     * caller's string.
     */
    private String[]  _Selectors;


	/**
	* constructor
	*/
        public PSESubscription(String subject, long exp, long tte, boolean guaranteed, boolean selectorAtBroker, boolean unfiltered,
                long vclock, long ctime, long prevBrokerId, long restoreBrokerId, boolean smo, long[] InDoubtList, String[] sellist){
		// Copies the subject into a new String that this object owns and preDestroyPersistent
		// later destroys; a null subject throws NullPointerException here.
		_Subject = new String(subject); // clone normally not allowed, but we do this
		_Expiration = exp;
		_TimeToExpire = tte;
		_Guaranteed = guaranteed;
		_SelectorAtBroker = selectorAtBroker;
		_Unfiltered = unfiltered;
		_VirtualClock = vclock;
		_CreationTime = ctime;
		_PreviousBrokerClientId = prevBrokerId;
		_RestoreToBrokerClientId = restoreBrokerId;
		_IsSMOEnabled = smo;
		_InDoubtProxies = InDoubtList;
		// Example: sellist null or new String[0] leaves _Selectors null; sellist {"a","b"} gives a
		// new two-element array holding copies of "a" and "b".
		if((sellist == null) || (sellist.length == 0)) {
			_Selectors = null;
		} else {
			String[] dup = new String[sellist.length];
			// make the source readable and the copy writable in the store
			ObjectStore.fetch(sellist);
			ObjectStore.dirty(dup);
			// A null element in sellist throws NullPointerException when it is copied, and the
			// constructor does not finish.
			for(int i = 0; i < sellist.length; ++i)
				dup[i] = new String(sellist[i]); // clone normally not allowed, but we do this
			_Selectors = dup;
		}
	}


	/**
	 * Always returns null; use getSubject instead.
	 * @return - ISubject
	 */
        public ISubject getSubjectObj(){
		return null;
	}
	/**
	 * getter method for private member - subject
	 * @return - ISubject
	 */
        public ISubject getSubject(){
		// When the state byte is negative, the object is fetched from the store before any field
		// is read. Every getter below starts with this same check, so a new getter needs it too.
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		// Builds a new Subject on each call, so callers never share one instance through this
		// getter.
		return new Subject(_Subject);
	}

	/**
	 *
	 * @return long
	 */
        public long getExpiration(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _Expiration;
	}
	/**
	 *
	 * @return long
	 */
        public long getTTE(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _TimeToExpire;
	}

	/**
	 * getter method for private member - Should Guaranteed
	 * @return - boolean
	 */
        public boolean getGuaranteed(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _Guaranteed;
	}

	/**
	 * getter method for private member - SelectorAtBroker
	 * @return - boolean
	 */
        public boolean getSelectorAtBroker(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _SelectorAtBroker;
	}

	/**
	 * getter method for private member - Unfiltered
	 * @return - boolean
	 */
        public boolean getUnfiltered(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _Unfiltered;
	}

	/**
	 * getter method for private member - VirtualClock
	 * @return-virtualClock
	 */
        public long getVirtualClock(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _VirtualClock;
	}

	/**
	 * getter method for private member - CreationTime
	 * @return-creationTime
	 */
        public long getCreationTime(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _CreationTime;
	}

	/**
	 * getter method for private member - PreviousBrokerClientId
	 * @return-PreviousBrokerClientId
	 */
        public long getPreviousBrokerClientId(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _PreviousBrokerClientId;
	}

	/**
	 * getter method for private member - RestoreToBrokerClientId
	 * @return-RestoreToBrokerClientId
	 */
        public long getRestoreToBrokerClientId(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _RestoreToBrokerClientId;
	}

	/**
	 * getter method for private member - IsSMO
	 * @return - boolean
	 */
        public boolean getIsSMOEnabled(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		return _IsSMOEnabled;
	}


	/**
	 * getter method for private member - InDoubtProxies
	 */
        public long[] getInDoubtProxies(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		// Returns the held array, not a copy, so a caller's writes change the array this object
		// refers to.
		return _InDoubtProxies;
	}

	/**
	 * getter method for private member - Selectors
	 */
        public String[] getSelectors(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		// Returns the held array or null, never an empty array created by the constructor.
		return _Selectors;
	}

	//
	// end - getter methods
	//

	public void postInitializeContents(){
		// Runs after initializeContents has set the fields. Both arrays are fetched here so their
		// elements can be read; a null array is skipped.
		if(_InDoubtProxies != null)
			ObjectStore.fetch(_InDoubtProxies);
		if(_Selectors != null)
			ObjectStore.fetch(_Selectors);
	}

	/**
	 * Destroys the objects this subscription refers to, in this order: the subject string, the
	 * in-doubt array, each selector string, and finally the selector array. After each object is
	 * destroyed its field is set to null. Before that assignment, the object is marked dirty if
	 * its state byte has the STORE_DIRTIED bit set.
	 */
	public void preDestroyPersistent(){
		int i;
		// Loads the fields, so the null checks below test the stored references.
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		if (_Subject != null){
			ObjectStore.destroy(_Subject);
			if ((ODIObjectState & STORE_DIRTIED) != 0) ObjectStore.dirty(this);
			_Subject = null;
		}
		if (_InDoubtProxies != null){
			ObjectStore.destroy(_InDoubtProxies);
			if ((ODIObjectState & STORE_DIRTIED) != 0) ObjectStore.dirty(this);
			_InDoubtProxies = null;
		}
		if (_Selectors != null){
			// The selector array is fetched and dirtied before its elements are destroyed and set
			// to null. The strings are destroyed before the array that refers to them.
			ObjectStore.fetch(_Selectors);
			ObjectStore.dirty(_Selectors);
			for (i = 0; i < _Selectors.length; i++){
				ObjectStore.destroy(_Selectors[i]);
				_Selectors[i] = null;
			}
			ObjectStore.destroy(_Selectors);
			if ((ODIObjectState & STORE_DIRTIED) != 0) ObjectStore.dirty(this);
			_Selectors = null;
		}
	}

        /**
         * Builds a dump of every field across several lines. Each value comes through its getter,
         * so each read is fetched first, and the two arrays show only their length. Example: no
         * in-doubt ids and two selectors give "CountInDoubtProxies: null" and "CountSelectors: 2".
         */
        public String toStringAll() {
            StringBuffer buf = new StringBuffer("PSESubscription: ");
            buf.append("\n\tSubject: "+getSubject() );
            buf.append("\tExpirationTTL: "+getExpiration() );
            buf.append("\tTimeToExpire: "+getTTE() );
            buf.append("\tGuaranteed: "+getGuaranteed() );
            buf.append("\tSelectorAtBroker: "+getSelectorAtBroker() );
            buf.append("\n\tUnfiltered: "+getUnfiltered() );
            buf.append("\tVirtualClock: "+getVirtualClock() );
            buf.append("\tCreationTime: "+getCreationTime() );
            buf.append("\n\tPreviousBrokerClientId: "+getPreviousBrokerClientId() );
            buf.append("\tRestoreToBrokerClientId: "+getRestoreToBrokerClientId() );
            buf.append("\tIsSMOEnabled: "+getIsSMOEnabled() );
            buf.append("\tCountInDoubtProxies: "+ (getInDoubtProxies()==null ? null : ""+getInDoubtProxies().length) );
            buf.append("\tCountSelectors: "+ (getSelectors()==null ? null : ""+getSelectors().length) );
            return buf.toString();
            }


	/**
	 * These four methods implement IPersistent by reading and setting the reference and the state
	 * byte directly, with no fetch.
	 */
	public ObjectReference ODIgetRef()                          { return ODIref; }
	public void                        ODIsetRef(ObjectReference ref) { ODIref = ref; }
	public byte                        ODIgetState()                         { return ODIObjectState; }
	public void                        ODIsetState(byte state)               { ODIObjectState = state; }

	/**
	 * Fetches this object first so the copy holds loaded values. It then clears the copy's
	 * reference and state so the copy is not bound to this object's place in the store.
	 * Object.clone is shallow, so the copy shares the subject string and both arrays with the
	 * original.
	 */
	@Override
	protected synchronized Object clone() throws CloneNotSupportedException {
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		PSESubscription clone = (PSESubscription) super.clone();
		clone.ODIref = null;
		clone.ODIObjectState = 0;
		return clone;
	}

	/**
	 * These two hooks do no work; the field handling is in flushContents and clearContents.
	 */
	public void preFlushContents(){
	}
	public void preClearContents(){
	}
	/**
	 * Loads all thirteen fields from the stored form, each by its slot constant and this class's
	 * ClassInfo. The slots read here must match the slots flushContents writes.
	 */
	public void initializeContents(final GenericObject o)
	{
		ClassInfo c = myOdiClassInfoInstance;
		_Subject = o.getStringField(PSESUBSCRIPTION__SUBJECT, c);
		_Expiration = o.getLongField(PSESUBSCRIPTION__EXPIRATION, c);
		_TimeToExpire = o.getLongField(PSESUBSCRIPTION__TIMETOEXPIRE, c);
		_Guaranteed = o.getBooleanField(PSESUBSCRIPTION__GUARANTEED, c);
		_SelectorAtBroker = o.getBooleanField(PSESUBSCRIPTION__SELECTORATBROKER, c);
		_Unfiltered = o.getBooleanField(PSESUBSCRIPTION__UNFILTERED, c);
		_VirtualClock = o.getLongField(PSESUBSCRIPTION__VIRTUALCLOCK, c);
		_CreationTime = o.getLongField(PSESUBSCRIPTION__CREATIONTIME, c);
		_PreviousBrokerClientId = o.getLongField(PSESUBSCRIPTION__PREVIOUSBROKERCLIENTID, c);
		_RestoreToBrokerClientId = o.getLongField(PSESUBSCRIPTION__RESTORETOBROKERCLIENTID, c);
		_IsSMOEnabled = o.getBooleanField(PSESUBSCRIPTION__ISSMOENABLED, c);
		_InDoubtProxies = (long              []) o.getArrayField(PSESUBSCRIPTION__INDOUBTPROXIES, c);
		_Selectors = (String              []) o.getArrayField(PSESUBSCRIPTION__SELECTORS, c);
	}
	/**
	 * Writes each field to the slot initializeContents reads it from. If a slot number changes on
	 * only one side, values load into the wrong fields.
	 */
	public void flushContents(final GenericObject o){
		ClassInfo c = myOdiClassInfoInstance;
		o.setStringField(PSESUBSCRIPTION__SUBJECT, _Subject, c);
		o.setLongField(PSESUBSCRIPTION__EXPIRATION, _Expiration, c);
		o.setLongField(PSESUBSCRIPTION__TIMETOEXPIRE, _TimeToExpire, c);
		o.setBooleanField(PSESUBSCRIPTION__GUARANTEED, _Guaranteed, c);
		o.setBooleanField(PSESUBSCRIPTION__SELECTORATBROKER, _SelectorAtBroker, c);
		o.setBooleanField(PSESUBSCRIPTION__UNFILTERED, _Unfiltered, c);
		o.setLongField(PSESUBSCRIPTION__VIRTUALCLOCK, _VirtualClock, c);
		o.setLongField(PSESUBSCRIPTION__CREATIONTIME, _CreationTime, c);
		o.setLongField(PSESUBSCRIPTION__PREVIOUSBROKERCLIENTID, _PreviousBrokerClientId, c);
		o.setLongField(PSESUBSCRIPTION__RESTORETOBROKERCLIENTID, _RestoreToBrokerClientId, c);
		o.setBooleanField(PSESUBSCRIPTION__ISSMOENABLED, _IsSMOEnabled, c);
		o.setArrayField(PSESUBSCRIPTION__INDOUBTPROXIES, _InDoubtProxies, c);
		o.setArrayField(PSESUBSCRIPTION__SELECTORS, _Selectors, c);
	}
	/**
	 * Resets every field to its Java default. References to stored objects are dropped, but the
	 * objects are not destroyed.
	 */
	public void clearContents(){
		_Subject=null;
		_Expiration=0;
		_TimeToExpire=0;
		_Guaranteed=false;
		_SelectorAtBroker=false;
		_Unfiltered=false;
		_VirtualClock=0;
		_CreationTime=0;
		_PreviousBrokerClientId=0;
		_RestoreToBrokerClientId=0;
		_IsSMOEnabled=false;
		_InDoubtProxies=null;
		_Selectors=null;
	}


	/**
	 * Store reference and state byte. Both are transient, and clone resets them on the copy.
	 */
	private transient ObjectReference ODIref;
	public transient    byte ODIObjectState;
	/**
	 * Bit of the state byte that preDestroyPersistent tests before setting a field to null.
	 */
	private final static byte STORE_DIRTIED = 0x2;

	/**
	 * Looked up once when the class loads and passed with every field access in initializeContents
	 * and flushContents; it is null if the class lookup fails.
	 */
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
	/**
	 * Leaves every field at its default; values arrive only through initializeContents.
	 */
	public PSESubscription(final ClassInfo p0){
	}
	private final static ClassInfo getClassInfoInstance(){
		try{
			// Finds the class by its fully qualified name, so this string must change if the class
			// is renamed or moved.
			return ClassInfo.get((Class.forName("progress.message.dbsc.pse.pc.reg.PSESubscription")));
		}catch(ClassNotFoundException e){
			return null;
		}
	}
	/**
	 * Slot numbers 1 to 13, one for each persistent field in declaration order, shared by
	 * initializeContents and flushContents.
	 */
	private final static int PSESUBSCRIPTION__SUBJECT = 1;
	private final static int PSESUBSCRIPTION__EXPIRATION = 2;
	private final static int PSESUBSCRIPTION__TIMETOEXPIRE = 3;
	private final static int PSESUBSCRIPTION__GUARANTEED = 4;
	private final static int PSESUBSCRIPTION__SELECTORATBROKER = 5;
	private final static int PSESUBSCRIPTION__UNFILTERED = 6;
	private final static int PSESUBSCRIPTION__VIRTUALCLOCK = 7;
	private final static int PSESUBSCRIPTION__CREATIONTIME = 8;
	private final static int PSESUBSCRIPTION__PREVIOUSBROKERCLIENTID = 9;
	private final static int PSESUBSCRIPTION__RESTORETOBROKERCLIENTID = 10;
	private final static int PSESUBSCRIPTION__ISSMOENABLED = 11;
	private final static int PSESUBSCRIPTION__INDOUBTPROXIES = 12;
	private final static int PSESUBSCRIPTION__SELECTORS = 13;

}
