package progress.message.dbsc.pse.pc.pubsub.v2;

import com.zenvenix.ClassInfo;
import com.zenvenix.Database;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.IPersistentHooks;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.DuplicateKeyException;
import com.zenvenix.util.IndexIterator;
import com.zenvenix.util.IndexMap;
import com.zenvenix.util.OSTreeSet;

import java.util.Date;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessage;
import progress.message.dbsc.pse.pc.pubsub.IPSEMessages;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * Persistent collection of messages, with a primary index on getMessageId() and a unique secondary
 * index on getJMSMessageId().
 */
public class PSEMessages2 implements IPSEMessages, IPersistent,IPersistentHooks {

	private transient DebugObject _debugObj;
	private transient boolean DEBUG;
	private OSTreeSet _AllMessages;

	// just used for indexes in _AllMessages
	static private Class msgClass2;

	
	static {
		String msgClassName = "progress.message.dbsc.pse.pc.pubsub.IPSEMessage";
  	  try {
  	      msgClass2 = Class.forName(msgClassName);
  	  }
  	  catch (ClassNotFoundException cnfe) {
  	      // If the lookup fails, msgClass2 stays null and building or querying the indexes will
  	      // fail later.
  	      new EAssertFailure("Class Not Found: " + msgClassName).printStackTrace();
  	  }
	}
	
	
	public PSEMessages2(Database db)
	{
		_AllMessages = new OSTreeSet(db, msgClass2, "getMessageId()");
		// secondary index on the JMS message id
		_AllMessages.addIndex(msgClass2,
	                            "getJMSMessageId()",
	                            true,
	                            true);
	}
	
	public void postInitializeContents() {
		// The debug object is created only when global debugging is on. debug() must only be
		// called while DEBUG is true, otherwise _debugObj is null.
		if (DebugState.GLOBAL_DEBUG_ON) {
		   _debugObj = new DebugObject("PSEMessages");
		   DEBUG = _debugObj.getDebug();
		}
	}

	
	/**
	 * Gets current max message id. 
	 */
	public long  getMaxMessageId() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		
		//getting maximum key in ODIs index
		long max = 0;
		// An empty set yields 0, so callers cannot tell "no messages" from a maximum id of 0.
		Long maxL = (Long) this._AllMessages.getMaxPrimaryKey();
		if (maxL != null)
		  max = maxL.longValue();
		return max;
	}
	
	/**
	 * Checks if a message with the given id exists in our db and has a
	 *   body.
	 */
	public boolean messageExists(long id) {
		IPSEMessage msg = get(id);
		if ((msg != null) && (msg.hasBody()))
			return true;
		return false;
	}

	/**
	 * @returns how many messages
	 */
	public int getCount()
	{
	   	if (ODIObjectState < 0)
	   		ObjectStore.fetch(this);
        return _AllMessages.size();
	}

	/**
	 * Removes the specified message if it has no recips.
	 * @return true if the message was destroyed 
	 */
	public boolean deleteIfNoRecips(long id) {
        if (ODIObjectState < 0)
        	ObjectStore.fetch(this);
	    
		boolean result = false;

		IPSEMessage msg = get(id);
		if (msg != null && (! msg.hasRecipients())) {
			// Removes the message from the set, and so from its indexes, before destroying it, so
			// no index keeps a reference to a destroyed object.
			_AllMessages.remove(msg);
			ObjectStore.destroy(msg);
		    result = true;
		}

		return result;
	}

	
	/**
	 * Removes the specified message if it has no recips.
	 * @return true if the message was destroyed 
	 */
	public boolean deleteIfNoRecips(IPSEMessage msg) {
        if (ODIObjectState < 0)
        	ObjectStore.fetch(this);

		boolean result = false;
		// Unlike the id overload, a message that is not in the set is not destroyed, and the
		// method returns false.
		if (! msg.hasRecipients()) {
			result = _AllMessages.remove(msg);
			if (result) {
				ObjectStore.destroy(msg);
			}
		}

		return result;
	}

	/**
	 * Returns true if adding message; false if problems e.g. duplicate
	 *   message. If the msg has no JMS id, its message id is used.
	 * @param msg msg to add
	 * @return true if not already in db
	 */
	private boolean add(IPSEMessage msg)
	{
	   	if (ODIObjectState < 0)
	   		ObjectStore.fetch(this);
	   	
		// Every message gets a JMS id before insertion, since the secondary index is keyed on it.
		// Example: mid 42 becomes "42".
		if (msg.getJMSMessageId() == null) {
			msg.setJMSMessageId(Long.toString(msg.getMessageId()));
		}

		boolean result;

		result = _AllMessages.add(msg);

		return result;
	}

	/**
	 * Returns the message with the given id, adding one without body if
	 *   it is not in the db.
	 * @param mid message id
	 * @param seq message sequence number
	 * @param size reported message size
	 * @param exp expiration time; can be null
	 * @param timestamp timestamp; can be null
	 * @return existing message or newly added message
	 */
	public IPSEMessage getMessage(long mid, long seq,
                 					           int size, Date exp, Date timestamp)
	{
	    IPSEMessage msg = get(mid);
	    if (msg == null) {
	        // A placeholder with no body and no JMS id. add gives it the id string; addMessage may
	        // fill in the body later.
	        msg = new PSEMessage2(mid, seq, size, exp, timestamp, null, null);
	        
	        if (DEBUG) {
		          debug("Adding message w/o body; mid= "+mid);
		        }
            add(msg);
	    }

	    return msg;
	}

	/**
	 * Add the message. If there is already one with the given id and it
	 *   has no body, the body is set.
	 * @param mid message id
	 * @param seq message sequence number
	 * @param size reported message size
	 * @param exp expiration time; can be null
	 * @param timestamp message sent timestamp (set by publisher); can be null
	 * @param jmsId jms message id provided by client
	 * @param msgBody goes in the body
	 * @return true if added or its body was set; false otherwise
	 */
    public boolean addMessage(long mid, 
                              long seq,
                              int size,
                              Date exp, 
                              Date timestamp, 
                              String jmsId,
                              byte[] msgBody)
    {
    	if (ODIObjectState < 0)
    		ObjectStore.fetch(this);
    	
		if (DEBUG) {
	          debug("PSEMessages: Adding mid= "+mid+" jmsId= "+jmsId);
	        }
    	
		// The body is required here, unlike in getMessage, which creates bodiless placeholders.
		if (msgBody == null)
			throw new EAssertFailure("Message body cannot be null");
    	
    	IPSEMessage msg = null;
		boolean added = false;

		try {
			msg = new PSEMessage2(mid, seq, size, exp, timestamp, jmsId, msgBody);
			added = add(msg);
		}
		catch (DuplicateKeyException dke) {
			added = false;
		}

		if (! added) {
			// Assumes a failed add means a message with this id exists. A failure caused by the
			// JMS id alone could leave get(mid) null.
			msg = get(mid);

			if (msg != null && ! msg.hasBody())
			{
				// Message may have been fetched in by getMessage(), but still
				//  not have a body.
				if (DEBUG) {
		          debug("addMessage(mid,...,body): Adding body to msg; mid= "+mid);
		        }
				
				msg.setMessageBodyIfNull(msgBody);
				
				added = true;
				
				// If we were passed a jmsID and the msg was in the db already,
				// set it again and re-index it.
				if (jmsId != null) {
					// The index entry is removed before the key changes and added after it, so the
					// index is never searched under the stale key.
					_AllMessages.removeFromIndex(msgClass2, 
							 "getJMSMessageId()", 
					         msg);
					msg.setJMSMessageId(jmsId);
					_AllMessages.addToIndex(msgClass2, 
							"getJMSMessageId()", 
							msg);
				}
			}
		}

		if (added) {
			// Migration into this database and eviction happen only when something was stored,
			// keeping a refused duplicate transient.
			ObjectStore.migrate(msg, Database.of(this), false);
			ObjectStore.evict(msg, 3);
		}

		return added;
    }
    
    /**
     * Add the message with the given body wrapper.
     * @param mid message id
     * @param seq message sequence number
     * @param size reported message size
     * @param exp expiration time; can be null
     * @param timestamp message sent timestamp (set by publisher); can be null
     * @param jmsId jms message id provided by client
     * @param body goes in the body
     * @return true if not already in db; false if problems e.g. duplicate	*/
    public boolean addMessage(long mid, 
                              long seq,
                              int size,
                              Date exp, 
                              Date timestamp, 
                              String jmsId,
                              PSEByteArrayWrapper body)
    {
		if (DEBUG) {
	          debug("PSEMessages: Adding mid= "+mid+" jmsId= "+jmsId);
	        }
    	
    	IPSEMessage msg = null;
		boolean added = false;

		try {
			// The body is attached before add, so the message enters the indexes already complete.
			// Unlike the byte[] overload, an existing message is never updated.
			msg = new PSEMessage2(mid, seq, size, exp, timestamp, jmsId, null);
			msg.setMessageBody(body);
			added = add(msg);
		}
		catch (DuplicateKeyException dke) {
			added = false;
		}

		return added;
    }
    
    /**
     * A message is being removed. Internal method.
     */
    public void removingMsg(IPSEMessage msg) {
    	// Only the JMS id index entry is dropped here; the message stays in the set and in the
    	// primary index.
    	if (ODIObjectState < 0)
    		ObjectStore.fetch(this);
    	_AllMessages.removeFromIndex(msgClass2,
    			  					 "getJMSMessageId()", 
    			                     msg);
    }

    public IPSEMessage get(String jmsid) {
        return (IPSEMessage) getJMSMsgIdIndex().get(jmsid);
    }
    
    /**
     * Returns null if not found.
     */
	public IPSEMessage get(long id)
	{
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);

		IPSEMessage msg = (IPSEMessage) _AllMessages.getFromPrimaryIndex(
			new Long(id));

		return msg;
	}
	
	/**
	 * @return an iterator over all the messages in db
	 */
	public IndexIterator getIterator() {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		return _AllMessages.primaryIndexIterator();
	}

	/**
	 * @param strt start value; if negative, iterates from the beginning
	 * @return an iterator starting on the specified message
	 */
	public IndexIterator getIterator(long strt) {
		if (ODIObjectState < 0)
			ObjectStore.fetch(this);
		
		IndexIterator it;
		// A negative start iterates from the beginning; otherwise iteration starts at that key.
		if (strt >= 0)
			it = _AllMessages.primaryIndexIterator(new Long(strt));
		else it = _AllMessages.primaryIndexIterator();
		
		return it;
	}

	
    public IndexIterator getJMSIdIterator(String strt) {
  	  IndexIterator it;
  	  // A null start iterates the whole JMS id index from its beginning.
  	  if (strt != null)
  		  it = getJMSMsgIdIndex().iterator(strt);
  	  else it = getJMSMsgIdIndex().iterator();
  	  return it;
    }
	
	/**
	 * Used for debugging.
	 */
	public String toStringAll()
	{
	   StringBuffer buf = new StringBuffer("PSEMessages: ");
   	   
	   buf.append("\tCountMessages: " + getCount());

	   return buf.toString();
	}
	
	/**
	 * The toString gives little info.
	 */
	public String toString() {
		
		StringBuffer buf = new StringBuffer("PSEMessages ");
    	  
    	return buf.toString();
	}
	
	/**
	 * Called when PM is about to destroy this object
	 */
	public void preDestroyPersistent()
	{
	   if (ODIObjectState < 0)
		   ObjectStore.fetch(this);
	   // Destroying the set releases the set and its indexes. Whether the member messages are also
	   // destroyed is left to the library.
	   ObjectStore.destroy(_AllMessages);
	}
	
	/**
	 * Returns the primary index (messageId->msg).
	 */
	private IndexMap getMsgIdIndex() {
	    if (ODIObjectState < 0)
	    	ObjectStore.fetch(this);
	    return _AllMessages.getPrimaryIndex();
	}

	/**
	 * Returns the secondary index on the JMS message id.
	 */
    private IndexMap getJMSMsgIdIndex() {
  	  if (ODIObjectState < 0)
  		  ObjectStore.fetch(this);
  	  return _AllMessages.getIndex(msgClass2,
                                   "getJMSMessageId()",
                                   true);  
    }

	
	private void debug(String str) {
	    _debugObj.debug(str);
	} 


	private transient ObjectReference ODIref;
    public transient byte ODIObjectState;
	
    // Class representing this object's class (PSEMessages2) 
    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();
    
	protected synchronized Object clone()
	  throws CloneNotSupportedException
	{

	    if (this.ODIObjectState < 0)   
	    	ObjectStore.fetch(this);

	    PSEMessages2 target = (PSEMessages2)super.clone();
	
	    // New persistent object can't share a ref or state with any other
	    target.ODIref = null;
	    target.ODIObjectState = 0x00;
	
	    return target;
	}


	  public void preFlushContents() {
	  }

	  public void preClearContents() {
	  }

	  
	  public void initializeContents(GenericObject go) {
		ClassInfo cinfo = myOdiClassInfoInstance;
		
		this._AllMessages = 
			(OSTreeSet) go.getClassField(1, cinfo);
	  }

	  
	  public void flushContents(GenericObject go) {
		ClassInfo cinfo = myOdiClassInfoInstance;
		
		go.setClassField(1, this._AllMessages, cinfo);
	  }

	  public void clearContents() {
	    this._AllMessages = null;
	  }

	  
	  // Returns the ClassInfo for this object's class (PSEMessages2)
	  private static final ClassInfo getClassInfoInstance() {
	    try {
	      return ClassInfo.get(
	        Class.forName("progress.message.dbsc.pse.pc.pubsub.v2.PSEMessages2"));
	    }
	    catch (ClassNotFoundException cnfe) {
	      // on the first call of this method with this.class set as 
	      // part of class init, this should not happen.
	    }
	    return null;
	  }
	  
	  // Constructor for use by ObjectStore with ClassInfo metadata.
	  //
	  public PSEMessages2(ClassInfo ci) {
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
