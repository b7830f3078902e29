/*
 * Persistent record of one broker message kept in an object store: its ids, size and expiration,
 * an optional serialized body held in a PSEByteArrayWrapper, and a small map of recipient ids.
 * Nearly every accessor first calls ObjectStore.fetch when ODIObjectState is negative. Every field
 * write first calls ObjectStore.dirty when bit 2 of that state is set, so reads and writes go
 * through the store's loading and change tracking. Recipients are added and removed one at a time,
 * and when the last one goes the map itself is destroyed and the field is nulled. The store drives
 * persistence through initializeContents and flushContents, which map the fields to header slots 1
 * to 7, and through the preFlush and preDestroy hooks.
 */
package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.OSSmallMap;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;

import progress.message.broker.MgramSerializer;
import progress.message.db.pse.PSEBrokerDb;
import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.msg.IMgram;
import progress.message.util.EAssertFailure;
import progress.message.util.server.ByteBufferInputStream;
import progress.message.zclient.EMgramFormatError;

public class PSEMessage implements IPSEMessage, IPersistent, IPersistentHooks 
{

  private long      _MessageId;
  private long      _SequenceNumber;
  private int	    _MessageSize;
  /**
   * Expiration in epoch milliseconds, or PSEBrokerDb.PSE_NULL_DATE when the message has no
   * expiration; getExpiration and isExpired both test for that marker.
   */
  private long	    _Expiration;
  private String    _JMSMessageId;

  // Serialized message body and the recipient ids (key and value
  // are the same Long)

  private PSEByteArrayWrapper   _MessageBody;
  /**
   * Null while there are no recipients: addRecipient creates it on first use, and removeRecipient
   * and removeAllRecipients destroy it and reset it to null once it is empty.
   */
  private OSSmallMap	        _RecipientIds;  


  /**
   * Builds a transient message whose recipient map starts null. A null expiration becomes the
   * PSE_NULL_DATE marker, a null JMS id or body leaves that field null, and a non-null JMS id is
   * stored as a new String instance.
   */
  public PSEMessage(long mid, long sequence, int msgSize, 
		    Date expiration, String jmsMessageId,
	            byte[] msgBody)
  {
    _MessageId 		= mid;
    _SequenceNumber 	= sequence;
    _MessageSize 	= msgSize;
    if (jmsMessageId != null)
      _JMSMessageId = new String(jmsMessageId);
    if (expiration == null)
    {
      //a marker value stands for the null date
      _Expiration = PSEBrokerDb.PSE_NULL_DATE;
    }
    else
    {
      _Expiration 	= expiration.getTime(); 
    }
    if (msgBody != null)
     _MessageBody 	= new PSEByteArrayWrapper(msgBody);
  }

  /**
   * True only when an expiration is set and lies strictly before cutoffTime. For example,
   * expiration 1000 is not expired at cutoff 1000 but is expired at cutoff 1001; a message with no
   * expiration never expires.
   */
  public boolean isExpired(long cutoffTime)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (_Expiration == PSEBrokerDb.PSE_NULL_DATE)
      return false;
    else
      return (_Expiration < cutoffTime);
  }

  /**
   * Adds rid once and returns false if it is already present, so duplicate adds leave the map
   * unchanged. The same Long object is stored as both key and value.
   */
  public boolean addRecipient(long rid)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    boolean result = false;
    if (_RecipientIds == null)
    {
      // The assignment below changes this object itself, so the dirty call must come before the
      // new map is stored.
      if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
      _RecipientIds = new OSSmallMap();
    }
    Long nlrid = new Long(rid);
    Long nlv   = (Long)_RecipientIds.get(nlrid);
    if (nlv == null) 
    {
      _RecipientIds.put(nlrid, nlrid);
      result = true;
    }
    return result;
  }

  /**
   * Returns false when there is no map or rid is absent. On removal the stored Long is destroyed
   * unless it already is. If the map is then empty, it is destroyed and the field set to null, so
   * hasRecipients and getRecipientCount report none.
   */
  public boolean removeRecipient(long rid)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    boolean result = false;
    if (_RecipientIds == null)
      return result;
    Long nlrid = new Long(rid);
    Long val = (Long)_RecipientIds.get(nlrid);
    if (val != null)
    {
      _RecipientIds.remove(nlrid);
      if (!ObjectStore.isDestroyed(val))
        ObjectStore.destroy(val);
      result = true;
      if (!hasRecipients())
      {
        ObjectStore.destroy(_RecipientIds);
	      if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
	      _RecipientIds = null;
      }
    }
    return result;
  }

  /*
   * Removes and destroys all recipient ids of the message and
   * returns how many were removed.
   */
  public int removeAllRecipients()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    int count = 0;
    // The map is walked and destroyed only when it is persistent and not yet destroyed; otherwise
    // nothing is counted, 0 is returned, and the field is still reset below.
    if (_RecipientIds != null
        && ObjectStore.isPersistent(_RecipientIds)
        && !ObjectStore.isDestroyed(_RecipientIds))
    {
      if (! _RecipientIds.isEmpty())
      {
        Iterator vals = _RecipientIds.values().iterator();
        while(vals.hasNext())
        {
          Long nlval = (Long)vals.next();
	  // Each value is removed through the iterator, destroyed if not yet destroyed, and counted;
	  // three recipients give a count of 3.
	  vals.remove();
	  if (! ObjectStore.isDestroyed(nlval))
	     ObjectStore.destroy(nlval);
	  count ++;
        }
      }
      ObjectStore.destroy(_RecipientIds);
    }
    // The field is cleared on every path, even when the map was transient or already destroyed.
    if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
    _RecipientIds = null;
    return count; 
  }


  public long getMessageId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _MessageId;
  }


  public long getSequenceNumber()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _SequenceNumber;
  }


  public int getMessageSize()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _MessageSize;
  }
 

  public Date getExpiration()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (_Expiration == PSEBrokerDb.PSE_NULL_DATE)
      return null;
    else
      return new Date(_Expiration);
  }

  /**
   * No timestamp is stored, so this returns null.
   */
  public Date getTimestamp()
  {
    return null;
  }
  
  public String getJMSMessageId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _JMSMessageId;
  }
  
  /**
   * Returns null, not an empty iterator, when the map is absent; getRecipsArray checks for that.
   */
  public Iterator getRecipients()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (_RecipientIds==null)
      return null;

    return _RecipientIds.values().iterator();
  }
  
  /**
   * Copies the recipient ids into a long array sized by getRecipientCount, so no recipients gives
   * an empty array. ObjectStore.dirty is called on the array once, on the first element; comparing
   * against dirtied is what prevents repeat calls.
   */
  public long[] getRecipsArray()
  {
    long[] dirtied = null;
    int countRecips = getRecipientCount() ;
    long[] result = new long[countRecips];
    Iterator it = getRecipients();
    int i = 0;
    while (it != null && it.hasNext())
    {
      // mark the array dirty only once
      if (result != dirtied)
      {
        ObjectStore.dirty(result);
        dirtied = result;
      }
      result[i] = ((Long)it.next()).longValue(); 
      i++;
    }
    return result;
  }
  
  public boolean hasBody()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return ( _MessageBody != null );
  } 

  public boolean hasJMSMessageId()
  {
    String id_ = getJMSMessageId();
    if (id_== null)
      return false;
    else
      return true;
  } 

  public boolean hasRecipients()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (_RecipientIds==null)
      return false;
    else
      return !( _RecipientIds.isEmpty() );
  } 

  public int getRecipientCount()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (_RecipientIds==null)
      return 0;
    else
      return  _RecipientIds.size() ;
  } 


  /**
   * Returns null if preDestroyPersistent already ran (the deleted flag) or the store reports this
   * object destroyed; otherwise it deserializes the body. Both methods are synchronized, so the
   * body is not read while those fields are being cleared.
   */
  public synchronized IMgram getMgram()
  {
    if (deleted) {
      return null;
    }
    if (ObjectStore.isDestroyed(this)) {
      return null;
    }
    return getMgramInternal();
  } 


  /**
   * Rebuilds the IMgram from the stored body bytes with MgramSerializer. A missing body is
   * reported by printing an EAssertFailure and yields null. IO and format errors are printed and
   * also leave the result null.
   */
  private IMgram getMgramInternal() 
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    IMgram mgram = null;
    if (_MessageBody == null)
    {
      EAssertFailure ee =
        new EAssertFailure("PSEMessage.getMgramInternal: _MessageBody is null; " +
	  	"mid= " + _MessageId +
		" ctrecips= " + getRecipientCount());
      ee.printStackTrace();
      return null;
    }
    byte[] body = _MessageBody.getBytes();
    if (body != null)
      ObjectStore.fetch(body);
    ByteBufferInputStream bis = new ByteBufferInputStream(body);
    try
    {
      mgram = MgramSerializer.getMgramSerializer().unserialize(bis, false);
    }
    catch(IOException ioe)
    {
      ioe.printStackTrace();
    }
    catch(EMgramFormatError emfe)
    {
      emfe.printStackTrace();
    }
    // The body wrapper is evicted after reading, whether or not deserialization succeeded.
    ObjectStore.evict(_MessageBody, 2);
    return mgram;
  } 

  /**
   * Sets the body only when one is given and none exists, and returns true only in that case, so
   * an existing body is never replaced.
   */
  public boolean setMessageBodyIfNull(byte[] msgBody)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    boolean result = false;

    if (msgBody != null)
    {
      if (_MessageBody== null)
      {
        if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
	_MessageBody = new PSEByteArrayWrapper(msgBody);
        result = true;
      }
    }
    return result;
  } 


  /**
   * Returns at once when the new id equals the current one. Otherwise the old String is destroyed
   * in the store and a new String copy of jmsMsgId is stored.
   */
  public void setJMSMessageId(String jmsMsgId)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    String oldS = _JMSMessageId; 
    String newS = jmsMsgId;
    if (oldS != null)
    {
      if (oldS.equals(newS))
        return ;
      else 
        ObjectStore.destroy(oldS);
    }
    if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
    _JMSMessageId = new String(jmsMsgId);
  }

  /**
   * Runs before the store flushes this object. For a persistent message, a body wrapper that is
   * not yet persistent is moved into the same database as this message, and then any body is
   * evicted.
   */
  public void preFlushContents()
  {
    // A transient body is migrated into the database of this message
    if (!ObjectStore.isPersistent((Object) this))
      return;
    if (_MessageBody != null)
    {
      if (!ObjectStore.isPersistent((Object) _MessageBody))
      {
	ObjectStore.migrate(_MessageBody, Database.of(this), false);
      }
    }
    if (_MessageBody != null)
      ObjectStore.evict(_MessageBody, 2);
  }



  /** 
   * This method will delete a msg and all its dependent objects
   * in the object store.
   */
  public synchronized void preDestroyPersistent() 
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    //Report a message that still has recipients
    if (_RecipientIds != null) 
    {
      if (! _RecipientIds.isEmpty())
      {
        EAssertFailure exec =
          new EAssertFailure("Destroying message that has recipients; " +
	                      "id= " + _MessageId +
			      " CountRecips= " + _RecipientIds.size());
        exec.printStackTrace();
      }
    }
    // The recipient map, body and JMS id string are destroyed along with the message. deleted is
    // then set so a later getMgram returns null, and the fields are cleared.
    ObjectStore.destroy(_RecipientIds);
    ObjectStore.destroy((Object) _MessageBody);
    ObjectStore.destroy(_JMSMessageId);
    deleted = true; // before setting state to null
    if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
    _JMSMessageId = null;
    _RecipientIds = null;
    _MessageBody = null;
  } 


  /**
   * Builds a tab-separated dump through the public getters, each of which fetches as needed; the
   * second Exp entry shows getTimestamp.
   */
  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEMessage: ");
    buf.append("\tMid: " + getMessageId());
    buf.append("\tSeq: " + getSequenceNumber());
    buf.append("\tSize: " + getMessageSize());
    buf.append("\tExp: " + getExpiration());
    buf.append("\tExp: " + getTimestamp());
    buf.append("\tJMSId: " + getJMSMessageId());
    buf.append("\thasBody: " + hasBody());
    buf.append("\tcountRecips: " + getRecipientCount());
    return buf.toString();
  }

  public String toString()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return "PSEMessage: mid= " + _MessageId +
	   " size= " + _MessageSize;
  }


  private transient ObjectReference ODIref;
	public transient byte ODIObjectState;
	/**
	 * Transient flag set by preDestroyPersistent and checked by getMgram.
	 */
	private transient boolean deleted;
	/**
	 * Class metadata looked up once at class load; initializeContents and flushContents pass it
	 * with each field slot.
	 */
	static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

	/**
	 * Unlike setMessageBody, no fetch is done first.
	 */
	public void setMessageBodyNullNoDestroy()
	{
		// drops the reference to the body without destroying it
		if ((ODIObjectState & 2) != 0)
			ObjectStore.dirty(this);
		_MessageBody = null;
	}


	public PSEByteArrayWrapper getMessageBody()
	{
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return _MessageBody;
	}

	/**
	 * Stores the given wrapper. If a body is already present, an EAssertFailure is printed but the
	 * new wrapper is still assigned.
	 */
	public void setMessageBody(PSEByteArrayWrapper wrapper)
	{
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		if (_MessageBody != null)
		{
			EAssertFailure e = new EAssertFailure("PSEMessage.setMessageBody: existing message body is not null");
			e.printStackTrace();
		}
    if ((ODIObjectState & 2)!=0) ObjectStore.dirty(this);
    _MessageBody = wrapper;
  }

  
  /**
   * The object store uses these accessors to read and set the reference and the state byte that
   * drive the fetch and dirty checks.
   */
  public ObjectReference ODIgetRef() {
    return ODIref;
  }

  public void  ODIsetRef(ObjectReference ref) {
    ODIref = ref;
  }

  public byte ODIgetState() {
    return ODIObjectState;
  }

  public void ODIsetState(byte state) {
    ODIObjectState = state;
  }

  /**
   * Fetches first so the copy carries loaded fields, then resets the copy's state to 0 and its
   * reference to null so it is not bound to the original's stored object.
   */
  protected synchronized Object clone() throws CloneNotSupportedException{
    if(ODIObjectState<0) 
      ObjectStore.fetch(this);
    PSEMessage new_object =
      (PSEMessage) super.clone();
    new_object.ODIObjectState=0;
    new_object.ODIsetRef(null);
    return new_object;
  }

  /**
   * Loads the fields from the store's header, from slot 1 for the message id through slot 7 for
   * the recipient map; flushContents must use the same slot numbers and field types.
   */
  public void  initializeContents(GenericObject header) {
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _MessageId = header.getLongField(1,ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _SequenceNumber = header.getLongField(2,ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _MessageSize = header.getIntField(3,ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _Expiration = header.getLongField(4,ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _JMSMessageId = header.getStringField(5,ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _MessageBody = (PSEByteArrayWrapper)(header.getClassField(6,ci));
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _RecipientIds = (OSSmallMap)(header.getClassField(7,ci));
    }
  }

  public void  preClearContents() {
  }

  public void  postInitializeContents() {
  }

  /**
   * Writes each field back to the same header slot that initializeContents reads it from.
   */
  public void  flushContents(GenericObject header) {
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setLongField(1, _MessageId, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setLongField(2, _SequenceNumber, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setIntField(3, _MessageSize, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setLongField(4, _Expiration, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setStringField(5, _JMSMessageId, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setClassField(6, _MessageBody, ci);
    }
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setClassField(7, _RecipientIds, ci);
    }
  }

  public void  clearContents() {
    _MessageId = 0;
    _SequenceNumber = 0;
    _MessageSize = 0;
    _Expiration = 0;
    _JMSMessageId = null;
    _MessageBody = null;
    _RecipientIds = null;
  }

  /**
   * Constructor used by the object store; it leaves the fields unset until initializeContents
   * fills them.
   */
  public PSEMessage(ClassInfo info) {
  }

  /**
   * Returns null if the class cannot be found by name.
   */
  static private final ClassInfo getClassInfoInstance() {
    try { 
      return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSEMessage"));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

}
