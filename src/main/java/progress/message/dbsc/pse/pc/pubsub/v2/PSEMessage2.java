package progress.message.dbsc.pse.pc.pubsub.v2;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

import progress.message.broker.MgramSerializer;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.EMgramFormatError;

/**
 * Persistent record of one pub/sub message: ids, size, expiration, timestamp, body and the set of
 * recipient ids. Every accessor fetches the object first when ODIObjectState is negative, because
 * until then the fields have not been loaded from the store.
 */
public class PSEMessage2 implements IPSEMessage, IPersistent,IPersistentHooks {

  // In memory the recipients are kept in _RecipsSet. When flushed, the
  //   first recipient is stored in _ARecip and the rest in the _Recips array.
  private long _MessageId;
  private long _SequenceNumber;
  private int _MessageSize;
  private long _Expiration;  // expiration time in msec; PSE_NULL_DATE means null
  private String _JMSMessageId;
  private long _Timestamp; // timestamp in ms; PSE_NULL_DATE means null
  private PSEByteArrayWrapper _MessageBody;
  private long[] _Recips;
  /**
   * Transient and built lazily by initRecipsSet from _ARecip and _Recips; it is the only view that
   * the add, remove and count methods use. Only preFlushContents writes it back to the stored
   * fields.
   */
  private transient HashSet _RecipsSet;
  /**
   * Set whenever the set gains or loses a member. preFlushContents rebuilds _ARecip and _Recips
   * only while it is true, then clears it.
   */
  private transient boolean _RecipsChange;
  /**
   * Zero means no recipient is held here, so a recipient id of 0 would be lost on reload:
   * initRecipsSet skips an _ARecip of 0.
   */
  private long _ARecip;

  /**
   * Set by preDestroyPersistent so that getMgram returns null afterwards instead of reading a
   * released body.
   */
  private transient boolean deleted;

  /**
   * Used by PSEMessages.
   * A message is uniquely identified by its id.
   * Usually when constructing the PSEMessage, the JMS Id is set to null.
   * In this case, PSEMessages will set the JMS Id to the Message id (as a 
   * string).
   * @param mid message id
   * @param size message size as reported by the publisher who first sent this	message
   * @param exp message expiration time; null means none
   * @param timestamp message send timestamp (sent by publisher); null
   *   means none
   * @param jmsId message id provided by the publisher, or null; not to be
   *   confused with our primary mid
   * @param msgBody actual message body
   */
  public PSEMessage2(long mid,
		               long seq, 
		               int size,
	                 Date exp,
                   Date timestamp,
                   String jmsId,
	                 byte[] msgBody)
  {
	 // Recipients start empty; the first initRecipsSet builds the set, which then holds no members
	 // since _ARecip is 0 and _Recips is null.
	 this._RecipsSet = null;
	 this._MessageId = mid;
	 this._SequenceNumber = seq;
	 this._MessageSize = size;
	 
	 // A null jmsId is kept as null; PSEMessages2.add later replaces it with the message id as a
	 // string.
	 if (jmsId != null) {
	    this._JMSMessageId = new String(jmsId);
	 }
	 
	 // Dates are stored as epoch milliseconds, with PSE_NULL_DATE standing for null. A Date whose
	 // getTime equals that value would therefore read back as null.
	 if (exp == null)
	    this._Expiration = PSEBrokerDb.PSE_NULL_DATE;
	 else this._Expiration = exp.getTime();
	 
	 if (msgBody != null)
		this._MessageBody = new PSEByteArrayWrapper(msgBody);
	 
	 if (timestamp == null)
	    this._Timestamp = PSEBrokerDb.PSE_NULL_DATE;
	 else
	     this._Timestamp = timestamp.getTime();
	 
	 if (msgBody != null)
		this._MessageBody = new PSEByteArrayWrapper(msgBody);
  }
  
  /**
   * Returns true if the message has an expiration time earlier than now.
   * @param now time to compare to expiration time
   */
  
  public boolean isExpired(long now) {
    // Messages with no expiration never expire. The comparison is strict, so a message whose
    // expiration equals now is not yet expired.
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
	boolean result;
	if (this._Expiration == PSEBrokerDb.PSE_NULL_DATE)
	   result = false;
	else if (this._Expiration < now)
	   result = true;
	else result = false;
	return result;
  }
  
  
  /**
   * Adds a recipient.
   * @return true if did not have it; false if it was already in
   */
  public boolean addRecipient(long id)
  {
    boolean added = false;

    initRecipsSet();
    // The HashSet ignores duplicates, so adding an id twice returns false and neither sets the
    // change flag nor dirties the object.
    added = (this._RecipsSet.add(new Long(id)));
    
    if (added) {
      this._RecipsChange = true;
      // Marks the object modified so that the store calls preFlushContents, which rebuilds the
      // stored recipient fields.
      ObjectStore.dirty((Object) this);
    }

    return added;
  }

  /**
   * Removes a consumer id (sortof a subscription id) from the recipients. 
   * @return true if it had this id
   */
  public boolean removeRecipient(long id)
  {
    initRecipsSet();
    
    // Removing an id that is not present leaves the object undirtied.
    boolean removed = _RecipsSet.remove(new Long(id));
    
    if (removed) {
      _RecipsChange = true;
      ObjectStore.dirty((Object) this);
    }
    
    return removed;
    
  }
  

  /**
   * Removes all recipients from the list.
   * @return how many items were removed
   */
  public int removeAllRecipients()
  {
    initRecipsSet();
    // The size is taken before the clear, so it is the number removed. An empty set causes no
    // dirtying.
    int size = _RecipsSet.size();
    
    // we'll clear the whole set!
    _RecipsSet.clear();
    
    if (size > 0) {
    	_RecipsChange = true;
    	ObjectStore.dirty((Object) this);
    }
    
    return size;
  }

  /**
   * Returns the message id.
   */
  public long getMessageId()
  {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
    return _MessageId;
  }

  /**
   * Returns the sequence number.
   */
  public long getSequenceNumber()
  {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
    return _SequenceNumber;
  }
  
  /**
   * Returns the message size as reported by the publisher.
   */
  public int getMessageSize()
  {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
    return _MessageSize;
  }

  /**
   * Returns the message expiration time or null if set for never expiring
   */
  public Date getExpiration()
  {
	  if (ODIObjectState < 0)
	    ObjectStore.fetch(this);
      if (_Expiration == PSEBrokerDb.PSE_NULL_DATE)
		  return null;
	  return new Date(_Expiration);
  }

  /**
   * Returns the message sent timestamp or null if not provided.
   */
  public Date getTimestamp()
  {
	  if (ODIObjectState < 0)
	    ObjectStore.fetch(this);
      if (_Timestamp == PSEBrokerDb.PSE_NULL_DATE)
		  return null;
	  return new Date(_Timestamp);
  }

  /**
   * Returns the jms id (string) of the message.
   */
  public String getJMSMessageId()
  {
	  if (ODIObjectState < 0)
	    ObjectStore.fetch(this);
	  return _JMSMessageId;
  }

  /**
   * Returns an iterator over the recipients assigned to this message.
   */
  public Iterator getRecipients()
  {
     initRecipsSet();
	 return _RecipsSet.iterator();
  }

  /**
   * Returns an array containing all the recipients assigned to this
   *   message.
   */
  public long[] getRecipsArray()
  {
     // Builds a fresh array in the set's iteration order, which is not guaranteed to be sorted.
     initRecipsSet();
  	 int size = _RecipsSet.size();
     long[] result = new long[size];
     
     int i = 0;
     Iterator it = getRecipients();
     long[] last = null;
     long[] tmp;
     
     while (it.hasNext()) {
       tmp = result;
       // to mimic a lazy query
       if (tmp != last) {
         // The dirty call runs once, on the first element only, because tmp never changes. It is
         // skipped entirely when there are no recipients.
         ObjectStore.dirty(tmp);
         last = tmp;
       }
       tmp[i] = ((Long)it.next()).longValue();
       i++;
     }
     return result;
  }

  public boolean hasBody()
  {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
	if (_MessageBody != null)	
       return true;
	else return false;
  }

  public boolean hasJMSMessageId()
  {
    if (getJMSMessageId() != null)
      return true;
    else return false;
  }
	
  /**
   * Returns true if there is at least one recipient.
   */
  public boolean hasRecipients()
  {
    initRecipsSet();
	return (_RecipsSet.size() > 0);
  }

  /**
   * Returns size of the recipient set (including the one whose slot is _ARecip).
   */
  public int getRecipientCount()
  {
    initRecipsSet();
	return _RecipsSet.size();
  }

  /**
   * Rebuilds the IMgram from the stored body bytes. It returns null when the body is missing or
   * cannot be parsed; parse errors are printed, not thrown.
   */
  private IMgram getMgramInternal() {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);

    byte[] body;
    IMgram mgram = null;

    if (_MessageBody == null) {
      new EAssertFailure("PSEMessage2.getMgramInternal: _MessageBody is null; mid= "+_MessageId+" ctrecips= "+getRecipientCount()).printStackTrace();
      return null;
    }

    body = _MessageBody.getBytes();
    if (body != null)
      ObjectStore.fetch(body);

    ByteBufferInputStream bis = new ByteBufferInputStream(body);
    try {
      mgram = MgramSerializer.getMgramSerializer().unserialize(
          bis,
          // body is not zipped
          false);
    } catch (IOException e) {
      e.printStackTrace();
    } catch (EMgramFormatError ex) {
      ex.printStackTrace();
    }
    // Evicts the body wrapper after reading it so its bytes do not stay resident in the cache.
    ObjectStore.evict(_MessageBody, 2);
    return mgram;
  }

  /**
   * Returns the mgram stored in the message body, or null if the message
   *   was deleted or destroyed.
   */
  public synchronized IMgram getMgram()
  {
	// The deleted check comes first so that a message already handled by preDestroyPersistent is
	// not touched again.
	if (deleted)
	    return null;
	    
	if (ObjectStore.isDestroyed(this))
		return null;
	
	 return getMgramInternal();
  }

  /**
   * Sets the message body if none is set yet.
   * @return true if the body was set
   */
  public boolean setMessageBodyIfNull(byte[] msgBody)
  {
	  if (ODIObjectState < 0)
	    ObjectStore.fetch(this);
	  
      boolean added = false;
      
      // A null argument or an existing body leaves the message unchanged and returns false; an
      // existing body is never replaced.
      if (msgBody != null) {
        if (_MessageBody == null) {

          // Dirty only when state bit 2 is set. The same guard appears before other direct field
          // writes in this class.
          if ((ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);

          _MessageBody = new PSEByteArrayWrapper(msgBody);
          added = true;
        }
      }
      
      return added;
  }
  
  /**
   * Set the jms id; usually used after the message was added.
   */
  public void setJMSMessageId(String jmsId)
  {
	  if (ODIObjectState < 0)
	    ObjectStore.fetch(this);
	  
	  String oldS = getJMSMessageId();
	  String newS = jmsId;
	  
	  // An unchanged id returns early. Otherwise the old String object is destroyed in the store
	  // before the new one is assigned.
	  if (oldS != null) {
		  if (oldS.equals(newS))
		      return;
		  ObjectStore.destroy(oldS);
	  }
	  
	  if ((ODIObjectState & 2) != 0)
          ObjectStore.dirty(this);
	  	  
      // A null jmsId throws NullPointerException here, but only after any old id has already been
      // destroyed.
      this._JMSMessageId = new String(jmsId);
  }

  
  /**
   * Before flushing, migrates the body and, if the recipients changed,
   *   destroys the current array and rebuilds _ARecip and _Recips from
   *   the set.
   */
  public void preFlushContents() {
	    // Transient messages have nothing to flush, and their _RecipsChange flag stays set.
	    if (!ObjectStore.isPersistent((Object) this))
		    return;
	    
		//LOB
		if (_MessageBody != null && !ObjectStore.isPersistent((Object) _MessageBody))
		    ObjectStore.migrate(_MessageBody, Database.of(this), false);		
		
		if (_MessageBody != null)
			ObjectStore.evict(_MessageBody, 2);

	  // The stored form is: the first set member goes in _ARecip and the rest in _Recips of length
	  // size-1. For example, with {7,9,12} in iteration order, _ARecip is 7 and _Recips is {9,12}.
	  // A single recipient leaves _Recips null.
	  if (_RecipsChange) {
		_ARecip = 0;
	      
	    // The old array is destroyed before being replaced so that no orphan array stays in the
	    // database.
	    if (_Recips != null && ObjectStore.isPersistent(_Recips) && (!ObjectStore.isDestroyed(_Recips)))
	      ObjectStore.destroy(_Recips);
	    
	       _Recips = null;
	           
	    if (_RecipsSet != null && _RecipsSet.size() > 0) {
	        // fill arecip with the first value to save space
	       	boolean first = true;
	       	Iterator it = _RecipsSet.iterator();
	       	int i = 0;
	       	
	       	while (it.hasNext()) {
	       	    if (first) {
	         	     _ARecip = ((Long)(it.next())).longValue();
	                 first = false;
	            }
	            else {
	                if (_Recips == null)
	                	 _Recips = new long[_RecipsSet.size() - 1];
	                _Recips[i] = ((Long)(it.next())).longValue();
	                i++;
	            }
	        }
	    }
	  }

	  // reset flag
	  _RecipsChange = false;
  }
  
  
  public synchronized void preDestroyPersistent()
  {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
	// Destroying a message that still has recipients is reported, not refused. Only a loaded set
	// is checked; if the set was never built, it is not checked.
	if (_RecipsSet != null && _RecipsSet.size() > 0) {
	    new EAssertFailure("Destroying message that has recipients; id= "+getMessageId()+" CountRecips= "+_RecipsSet.size()).printStackTrace();
	}
	
	// Destroys the dependent objects this message owns (recipient array, body, JMS id string)
	// together with it, then nulls the fields.
	ObjectStore.destroy(_Recips);
	ObjectStore.destroy((Object) _MessageBody);
	ObjectStore.destroy(_JMSMessageId);
    
	_RecipsSet = null;
	
	if ((ODIObjectState & 2) != 0)
       ObjectStore.dirty(this);
	
	_ARecip = 0;
	_Recips = null;
	_RecipsChange = false;
	
	deleted = true;
	_MessageBody = null;
	_JMSMessageId = null;
  }

  /**
   * Used for debugging.
   */
  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEMessage2: ");

	buf.append("\tMid: " + getMessageId());
	buf.append("\tSeq: " + getSequenceNumber());
	buf.append("\tSize: " + getMessageSize());
	buf.append("\tExp: " + getExpiration());
	buf.append("\tTimestamp: " + getTimestamp());
	buf.append("\tJMSId: " + getJMSMessageId());
	buf.append("\thasBody: " + hasBody());
	buf.append("\tcountRecips: " + getRecipientCount());

	return buf.toString();
  }
  
  /**
   * The toString gives little info.
   */
  public String toString() {
		
	return "PSEMessage2: mid= "+getMessageId()+" size= "+getMessageSize();	
  }
  
  
  /**
   * Fills the recipient set from _ARecip and _Recips.
   */
  private void initRecipsSet() {
	// Loads once and caches; later calls return at once even if the stored fields change
	// underneath.
	if (this.ODIObjectState < 0)   
		ObjectStore.fetch(this);

	if (_RecipsSet != null)
      return;
    
    _RecipsSet = new HashSet();
    
    // First add the first recip
    if (_ARecip != 0)
     _RecipsSet.add(new Long(_ARecip));
    
    // Now add the rest
    if (_Recips != null && _Recips.length > 0) {  
        long[] last = null;
        long[] tmp;
        
	    for (int i = 0; i < _Recips.length; i++) {
	        tmp = _Recips;
	      
	        // to mimic a lazy query
	        if(tmp != last) {
	          // The fetch runs once, on the first element, loading the stored array before it is
	          // read.
	          ObjectStore.fetch(tmp);
	          last = tmp;
	        }
	        _RecipsSet.add(new Long(tmp[i]));
	    }
    }
  }

  
  /**
   * Drops the reference without destroying the body, so whoever holds the wrapper keeps ownership
   * of it.
   */
  public void setMessageBodyNullNoDestroy() {
	if ((ODIObjectState & 2) != 0)
       ObjectStore.dirty(this);
	
	_MessageBody = null;
  }

  public PSEByteArrayWrapper getMessageBody() {
	if (ODIObjectState < 0)
	  ObjectStore.fetch(this);
    return _MessageBody;
  }

  public void setMessageBody(PSEByteArrayWrapper m) {
 	if (ODIObjectState < 0)
 	  ObjectStore.fetch(this);
 	// An existing body is reported and then overwritten anyway.
 	if (_MessageBody != null)
 	    new EAssertFailure("PSEMessage.setMessageBody: existing message body is not null").printStackTrace();
 	
 	if ((ODIObjectState & 2) != 0)
       ObjectStore.dirty(this);
     
 	_MessageBody = m;
  }
  
  
 public void postInitializeContents() {};



	  private transient ObjectReference ODIref;
      public transient byte ODIObjectState;
	  



  
  // Class representing this object's class (PSEMessage2) 
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
  
  
	  /**
	   * A clone gets a cleared reference and a zeroed state, so that the store treats it as a new,
	   * unattached object.
	   */
	  protected synchronized Object clone()
	    throws CloneNotSupportedException {

		  
	    if (this.ODIObjectState < 0)   
		  ObjectStore.fetch(this);

	    PSEMessage2 target = (PSEMessage2) super.clone();
	  
	    // New persistent object can't share a ref or state with any other
	    target.ODIref = null;
	    target.ODIObjectState = 0x00;
	  
	    return target;
	  }
	  

	  /**
	   * The field numbers 1 to 9 must match the order used in flushContents and the ClassInfo
	   * layout. _RecipsSet is not stored; it is rebuilt from _ARecip and _Recips.
	   */
	  public void initializeContents(GenericObject go) {
		ClassInfo cinfo = myOdiClassInfoInstance;
		this._MessageId = go.getLongField(1, cinfo);
		this._SequenceNumber = go.getLongField(2, cinfo);
		this._MessageSize = go.getIntField(3, cinfo);
		this._Expiration = go.getLongField(4, cinfo);
		this._JMSMessageId = go.getStringField(5, cinfo);
		this._Timestamp = go.getLongField(6, cinfo);
		this._MessageBody = (PSEByteArrayWrapper) go.getClassField(7, cinfo);
		this._Recips = (long[]) go.getArrayField(8, cinfo);
		this._ARecip = go.getLongField(9, cinfo);
	  }

	  public void preClearContents() {
	  }

	  
	  public void flushContents(GenericObject go) {
		ClassInfo cinfo = myOdiClassInfoInstance;
		go.setLongField(1, this._MessageId, cinfo);
		go.setLongField(2, this._SequenceNumber, cinfo);
		go.setIntField(3, this._MessageSize, cinfo);
		go.setLongField(4, this._Expiration, cinfo);
		go.setStringField(5, this._JMSMessageId, cinfo);
		go.setLongField(6, this._Timestamp, cinfo);
		go.setClassField(7, this._MessageBody, cinfo);
		go.setArrayField(8, this._Recips, cinfo);
		go.setLongField(9, this._ARecip, cinfo);
	  }

	  public void clearContents() {
	    this._MessageId = 0;
	    this._SequenceNumber = 0;
	    this._MessageSize = 0;
	    this._Expiration = 0;
	    this._JMSMessageId = null;
	    this._Timestamp = 0;
	    this._MessageBody = null;
	    this._Recips = null;
	    this._ARecip = 0;
	  }

	  
	  // Returns the ClassInfo for this object's class (PSEMessage2)
	  private static final ClassInfo getClassInfoInstance() {
	    try {
	      return ClassInfo.get(
	        Class.forName("progress.message.dbsc.pse.pc.pubsub.v2.PSEMessage2"));
	    }
	    catch (ClassNotFoundException cnfe) {
	      // on the first call of this method with this.class set as 
	      // part of class init, this should not happen.
	    }
	    // Returns null only if the class cannot be loaded by name, which would leave
	    // myOdiClassInfoInstance null.
	    return null;
	  }
	  
	  
	  // Constructor for use by ObjectStore with ClassInfo metadata.
	  //
	  public PSEMessage2(ClassInfo ci) {
	  }


public ObjectReference ODIgetRef()
{
	return ODIref;
}

public void ODIsetRef(ObjectReference objectreference)
{
	ODIref = objectreference;
}

public byte ODIgetState()
{
	return ODIObjectState;
}

public void ODIsetState(byte byte0)
{
	ODIObjectState = byte0;
}
}
