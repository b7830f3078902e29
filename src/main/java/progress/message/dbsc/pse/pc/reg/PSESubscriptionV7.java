/*
 * Stores one subscription record as an object in a persistent object store, with the subject kept
 * as the bytes that ISubject.writeToStream produces, alongside expiry and timing values, broker
 * client ids, flags, in-doubt ids and selector strings. The constructor serializes the subject and
 * copies the selectors. getSubject fetches this object and its byte array, then decodes a new
 * Subject on each call. The store's hook methods move the fields: initializeContents fills them by
 * slot number, postInitializeContents fetches the subject bytes and both arrays, flushContents
 * writes the slots back, and clearContents resets them. preDestroyPersistent destroys the byte
 * array, the arrays and the selector strings.
 */
package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;

import progress.message.util.EAssertFailure;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.util.server.ByteBufferOutputStream;
import progress.message.zclient.ISubject;
import progress.message.zclient.SessionConfig;
import progress.message.zclient.Subject;

public class PSESubscriptionV7 implements IPSESubscription, IPersistent, IPersistentHooks  {

	// serialized form of the subject, as written by ISubject.writeToStream
	private byte[] _Subject;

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
	 * Holds the caller's array itself and may be null; only its length appears in toStringAll.
	 */
	private long[] _InDoubtProxies;

    /**
     * Null when no selectors or an empty list were given. Otherwise each element is a copy of the
     * caller's string.
     */
    private String[]  _Selectors;


	/**
	* constructor
	*/
	public PSESubscriptionV7(ISubject subject, long exp, long tte, boolean guaranteed, boolean selectorAtBroker, boolean unfiltered,
		long vclock, long ctime, long prevBrokerId, long restoreBrokerId, boolean smo, long[] InDoubtList, String[] sellist){
		// Sizes the output buffer to the subject's serialized length before writing; a null
		// subject throws NullPointerException here.
		ByteBufferOutputStream bbos = new ByteBufferOutputStream(subject.getSerializedLength());
		try {
			// A write failure is raised as EAssertFailure, so construction stops instead of
			// leaving _Subject unset.
			subject.writeToStream(bbos);
		} catch (IOException ex) {
			throw new EAssertFailure("Error serializing subscription's subject.");
		}
		// Keeps the stream's buffer as the stored subject bytes, which getSubject reads back
		// later.
		_Subject = bbos.getBuffer();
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
		// Example: sellist null or new String[0] leaves _Selectors null; {"x"} gives a new
		// one-element array holding a copy of "x".
		if((sellist == null) || (sellist.length == 0)) {
			_Selectors = null;
		} else {
			String[] dup = new String[sellist.length];
			// make the source readable and the copy writable in the store
			ObjectStore.fetch(sellist);
			ObjectStore.dirty(dup);
			// A null element in sellist throws NullPointerException during the copy.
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
	 * getter method for private member - subject encoded
	 * @return - ISubject
	 */
	public ISubject getSubject(){
		// When the state byte is negative, the object is fetched before any field is read. Every
		// getter in this class begins with the same check.
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		byte[] ref = _Subject;
		// The byte array is a stored object in its own right, so it is fetched before the stream
		// reads from it.
		if (ref != null) ObjectStore.fetch(ref);
		ByteBufferInputStream bbis = new ByteBufferInputStream(ref);
		try {
			// Decodes a new Subject from the bytes on each call. A read failure is logged as
			// SEVERE and returns null, so callers must handle a null subject.
			return Subject.createFromStream(bbis);
		} catch (IOException ex) {
			SessionConfig.logMessage("Error retrieving subscription subject.", SessionConfig.SEVERE);
			return null;
		}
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
		// Returns the held array, not a copy, so a caller's writes change this object's array.
		return _InDoubtProxies;
	}

	/**
	 * getter method for private member - Selectors
	 */
	public String[] getSelectors(){
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		// Returns the held array or null; the constructor never stores an empty array here.
		return _Selectors;
	}

	//
	// end - getter methods
	//

	public void postInitializeContents(){
		// Runs after initializeContents. Besides the two arrays, it fetches the subject bytes,
		// because they are also a stored array; any null field is skipped.
		if(_InDoubtProxies != null)
			ObjectStore.fetch(_InDoubtProxies);
		if(_Selectors != null)
			ObjectStore.fetch(_Selectors);
		if(_Subject != null)
			ObjectStore.fetch(_Subject);
	}

	/**
	 * Destroys the subject byte array, then the in-doubt array, then each selector string and
	 * finally the selector array. Each field is set to null afterwards, and the object is marked
	 * dirty first when the STORE_DIRTIED bit is set.
	 */
	public void preDestroyPersistent(){
		int i;
		// Loads the fields so the null checks below test the stored references.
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
			// to null. The strings go before the array that holds them.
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
	 * Dumps every field through its getter, so each read is fetched first. The subject line
	 * decodes the stored bytes and prints null if decoding fails; the arrays show only their
	 * length.
	 */
	public String toStringAll() {
	    StringBuffer buf = new StringBuffer("PSESubscriptionV6_2: ");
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
	 * byte directly, without fetching.
	 */
	public ObjectReference ODIgetRef()                          { return ODIref; }
	public void                        ODIsetRef(ObjectReference ref) { ODIref = ref; }
	public byte                        ODIgetState()                         { return ODIObjectState; }
	public void                        ODIsetState(byte state)               { ODIObjectState = state; }

	/**
	 * Fetches first so the copy holds loaded values, then clears the copy's reference and state.
	 * Because Object.clone is shallow, the copy shares the subject byte array, the in-doubt array
	 * and the selector array with the original.
	 */
	@Override
	protected synchronized Object clone() throws CloneNotSupportedException {
		if (ODIObjectState < 0) ObjectStore.fetch(this);
		PSESubscriptionV7 clone = (PSESubscriptionV7) super.clone();
		clone.ODIref = null;
		clone.ODIObjectState = 0;
		return clone;
	}

	/**
	 * These two hooks do no work; flushContents and clearContents handle the fields.
	 */
	public void preFlushContents(){
	}
	public void preClearContents(){
	}
	/**
	 * Reads the thirteen fields by slot number. Slot 1, the subject, is read as an array field
	 * because it holds bytes rather than a string; the slots must match those written in
	 * flushContents.
	 */
	public void initializeContents(final GenericObject o)
	{
		ClassInfo c = myOdiClassInfoInstance;
		_Subject = (byte[]              ) o.getArrayField(PSESUBSCRIPTIONV7__SUBJECT, c);
		_Expiration = o.getLongField(PSESUBSCRIPTIONV7__EXPIRATION, c);
		_TimeToExpire = o.getLongField(PSESUBSCRIPTIONV7__TIMETOEXPIRE, c);
		_Guaranteed = o.getBooleanField(PSESUBSCRIPTIONV7__GUARANTEED, c);
		_SelectorAtBroker = o.getBooleanField(PSESUBSCRIPTIONV7__SELECTORATBROKER, c);
		_Unfiltered = o.getBooleanField(PSESUBSCRIPTIONV7__UNFILTERED, c);
		_VirtualClock = o.getLongField(PSESUBSCRIPTIONV7__VIRTUALCLOCK, c);
		_CreationTime = o.getLongField(PSESUBSCRIPTIONV7__CREATIONTIME, c);
		_PreviousBrokerClientId = o.getLongField(PSESUBSCRIPTIONV7__PREVIOUSBROKERCLIENTID, c);
		_RestoreToBrokerClientId = o.getLongField(PSESUBSCRIPTIONV7__RESTORETOBROKERCLIENTID, c);
		_IsSMOEnabled = o.getBooleanField(PSESUBSCRIPTIONV7__ISSMOENABLED, c);
		_InDoubtProxies = (long              []) o.getArrayField(PSESUBSCRIPTIONV7__INDOUBTPROXIES, c);
		_Selectors = (String              []) o.getArrayField(PSESUBSCRIPTIONV7__SELECTORS, c);
	}
	/**
	 * Writes each field back to the slot initializeContents reads it from, with the subject
	 * written as an array field.
	 */
	public void flushContents(final GenericObject o){
		ClassInfo c = myOdiClassInfoInstance;
		o.setArrayField(PSESUBSCRIPTIONV7__SUBJECT, _Subject, c);
		o.setLongField(PSESUBSCRIPTIONV7__EXPIRATION, _Expiration, c);
		o.setLongField(PSESUBSCRIPTIONV7__TIMETOEXPIRE, _TimeToExpire, c);
		o.setBooleanField(PSESUBSCRIPTIONV7__GUARANTEED, _Guaranteed, c);
		o.setBooleanField(PSESUBSCRIPTIONV7__SELECTORATBROKER, _SelectorAtBroker, c);
		o.setBooleanField(PSESUBSCRIPTIONV7__UNFILTERED, _Unfiltered, c);
		o.setLongField(PSESUBSCRIPTIONV7__VIRTUALCLOCK, _VirtualClock, c);
		o.setLongField(PSESUBSCRIPTIONV7__CREATIONTIME, _CreationTime, c);
		o.setLongField(PSESUBSCRIPTIONV7__PREVIOUSBROKERCLIENTID, _PreviousBrokerClientId, c);
		o.setLongField(PSESUBSCRIPTIONV7__RESTORETOBROKERCLIENTID, _RestoreToBrokerClientId, c);
		o.setBooleanField(PSESUBSCRIPTIONV7__ISSMOENABLED, _IsSMOEnabled, c);
		o.setArrayField(PSESUBSCRIPTIONV7__INDOUBTPROXIES, _InDoubtProxies, c);
		o.setArrayField(PSESUBSCRIPTIONV7__SELECTORS, _Selectors, c);
	}
	/**
	 * Resets every field to its Java default. The stored objects these fields referred to are not
	 * destroyed.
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
	 * Bit of the state byte that preDestroyPersistent tests before nulling a field.
	 */
	private final static byte STORE_DIRTIED = 0x2;

	/**
	 * Looked up once when the class loads and used for every field access in initializeContents
	 * and flushContents; it is null if the lookup fails.
	 */
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
	/**
	 * Leaves every field at its default; values come only from initializeContents.
	 */
	public PSESubscriptionV7(final ClassInfo p0){
	}
	private final static ClassInfo getClassInfoInstance(){
		try{
			// Looks the class up by its fully qualified name, so this string must follow any
			// rename or move.
			return ClassInfo.get((Class.forName("progress.message.dbsc.pse.pc.reg.PSESubscriptionV7")));
		}catch(ClassNotFoundException e){
			return null;
		}
	}
	/**
	 * Slot numbers 1 to 13, one for each persistent field in declaration order, shared by
	 * initializeContents and flushContents.
	 */
	private final static int PSESUBSCRIPTIONV7__SUBJECT = 1;
	private final static int PSESUBSCRIPTIONV7__EXPIRATION = 2;
	private final static int PSESUBSCRIPTIONV7__TIMETOEXPIRE = 3;
	private final static int PSESUBSCRIPTIONV7__GUARANTEED = 4;
	private final static int PSESUBSCRIPTIONV7__SELECTORATBROKER = 5;
	private final static int PSESUBSCRIPTIONV7__UNFILTERED = 6;
	private final static int PSESUBSCRIPTIONV7__VIRTUALCLOCK = 7;
	private final static int PSESUBSCRIPTIONV7__CREATIONTIME = 8;
	private final static int PSESUBSCRIPTIONV7__PREVIOUSBROKERCLIENTID = 9;
	private final static int PSESUBSCRIPTIONV7__RESTORETOBROKERCLIENTID = 10;
	private final static int PSESUBSCRIPTIONV7__ISSMOENABLED = 11;
	private final static int PSESUBSCRIPTIONV7__INDOUBTPROXIES = 12;
	private final static int PSESUBSCRIPTIONV7__SELECTORS = 13;

}
