/*
 * Persistent collection of PSEMessage records held in an OSTreeSet, with getMessageId() as the
 * primary index and getJMSMessageId() as a second index. A message can first be registered without
 * a body through getMessage and have its body attached later by addMessage, which also re-indexes
 * the JMS id. Deletion goes through deleteIfNoRecips, which removes and destroys only messages
 * with no recipients. Lookups by message id or JMS id, and ordered iterators, read the two
 * indexes. Most methods first fetch this object when ODIObjectState is negative.
 */
package progress.message.dbsc.pse.pc.pubsub;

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
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

public class PSEMessages implements IPSEMessages, IPersistent, IPersistentHooks 
{

  private        OSTreeSet   _AllMessages;

  /**
   * Transient debug helper and flag, set only in postInitializeContents when global debugging is
   * on; otherwise DEBUG stays false and debug() is not reached.
   */
  private transient DebugObject _debugObj;
  private transient boolean DEBUG; 

  /** Used to setup indexes to perform key lookups for class attributes */
  private static Class msgClass = null;
  /**
   * Resolves the PSEMessage class once for index setup; on failure msgClass stays null and an
   * EAssertFailure is printed.
   */
  static 
  {
    String msgClassName = "progress.message.dbsc.pse.pc.pubsub.PSEMessage";
    try
    {
      msgClass = Class.forName(msgClassName);
    }
    catch(ClassNotFoundException cnfe)
    {
      EAssertFailure exec = new EAssertFailure("Class Not Found: " + msgClassName); 
      exec.printStackTrace();
    }
  }

  /**
   * Creates the set in db keyed by getMessageId() and adds a second index on getJMSMessageId(),
   * which the JMS lookups and iterators read.
   */
  public PSEMessages(Database db)
  {
    _AllMessages = new OSTreeSet(db, 
    				 msgClass,
    				 "getMessageId()");
    _AllMessages.addIndex(msgClass, "getJMSMessageId()", true, true);
  }

  /**
   * Called by the store after loading; the debug state is transient, so it is rebuilt here.
   */
  public void postInitializeContents()
  {
    if (DebugState.GLOBAL_DEBUG_ON)
    {
      _debugObj = new DebugObject("PSEMessages");
      DEBUG = _debugObj.getDebug();
    } 
  }


  /**
   * Largest message id in the primary index, or 0 when the set is empty.
   */
  public long getMaxMessageId()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    long max = 0;
    Long maxL = (Long)_AllMessages.getMaxPrimaryKey();
    if (maxL != null)
    {
      max = maxL.longValue();
    }
    return max;
  }


  /**
   * True only when a message with this id exists and has a body, so a bodyless placeholder from
   * getMessage counts as absent.
   */
  public boolean messageExists(long mid)
  {
    IPSEMessage value = get(mid);
    if (value != null)
    {
      if (value.hasBody())
        return true;
    }
    return false;
  }


  public int getCount()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _AllMessages.size();
  }


  /**
   * Removes and destroys the message only when it has no recipients; returns false when the id is
   * unknown or recipients remain.
   */
  public boolean deleteIfNoRecips(long mid)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    boolean result = false;
    IPSEMessage msg = get(mid);
    if (msg != null)
    {
      if (!msg.hasRecipients())
      {
        _AllMessages.remove(msg);
	ObjectStore.destroy(msg);
	result = true;
      }
    }
    return result; 
  }


  /**
   * Same rule for a message already in hand, but it is destroyed only if the set actually
   * contained it.
   */
  public boolean deleteIfNoRecips(IPSEMessage pmsg)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    boolean result = false;
    if (!pmsg.hasRecipients())
    {
      result = _AllMessages.remove(pmsg);
      if (result)
           ObjectStore.destroy(pmsg);
    }
    return result; 
  }


  /**
   * A missing JMS id is set to the message id as a decimal string, so id 42 becomes "42" and the
   * JMS index gets a key. The result is the set's add result.
   */
  private boolean add(IPSEMessage pmsg)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    // the JMS id defaults to the message id
    if (pmsg.getJMSMessageId() == null)
      pmsg.setJMSMessageId(Long.toString(pmsg.getMessageId()));
    boolean result = false;
    result = _AllMessages.add(pmsg);
    return result; 
  }

  /**
   * Returns the existing message for mid, or creates and adds one with no body and no recipients.
   * seq, size and expiration are used only when creating, and timestamp is ignored.
   */
  public IPSEMessage getMessage(long mid, long seq,
				int msgSize, Date expiration, Date timestamp)
  {
    IPSEMessage msg = get(mid);
    if (msg == null)
    {
      msg = new PSEMessage(mid, seq, msgSize, 
			   expiration, null, null);
      if (DEBUG) debug("Adding message w/o body; mid= " + mid);
      add(msg);
    }
    return msg;
  }


  // If a message with the same id exists without a body, the
  // body is added to it.

  public boolean addMessage(long mid, long seq,
    		    	    int msgSize, Date expiration, 
			    Date timestamp, // not used
	 		    String jmsMsgId, 
			    byte[] msgBody)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (DEBUG) debug("PSEMessages: Adding mid= " + mid + " jmsId= " + jmsMsgId);
    if (msgBody == null)
    {
      throw new EAssertFailure("Message body cannot be null");
    }
    IPSEMessage msg = (IPSEMessage)null;
    boolean result = false;
    try
    {
      msg = new PSEMessage(mid, seq,
    		    	  msgSize, expiration, 
			  jmsMsgId,
			  msgBody);
      result = add(msg);
    }
    catch(DuplicateKeyException dke)
    {
      result = false;
    }

    // When the add failed, by DuplicateKeyException or a false result, an existing bodyless
    // message with this id receives the body. A message that already has a body leaves result
    // false.
    if (!result) 
    {
      msg = get(mid);
      if (msg != null && !msg.hasBody())
      {
	 if (DEBUG) debug("addMessage(mid,...,body): Adding body to msg; mid= " + mid);
	 msg.setMessageBodyIfNull(msgBody);
	 result = true;
	 if (jmsMsgId != null)
	 {
	   // The JMS id is the key of the second index, so the entry is removed before the id changes
	   // and re-added afterwards.
	   _AllMessages.removeFromIndex(msgClass, "getJMSMessageId()", msg);
	   msg.setJMSMessageId(jmsMsgId);
	   _AllMessages.addToIndex(msgClass, "getJMSMessageId()", msg);
	 }
      }
    }
    if (result)
    {
      // move the message into this database and evict it
      ObjectStore.migrate(msg, Database.of(this), false);
      ObjectStore.evict(msg, 3);
    }
    return result; 
  }

  // Here, the body is already a wrapper.
  public boolean addMessage(long mid, long seq,
    		    	    int msgSize, Date expiration, 
			    Date timestamp, 
	 		    String jmsMsgId, 
			    PSEByteArrayWrapper msgBody)
  {
    if (DEBUG) debug("PSEMessages: Adding mid= " + mid + " jmsId= " + jmsMsgId);
    if (msgBody == null)
    {
      throw new EAssertFailure("Message body cannot be null");
    }
    IPSEMessage msg = (IPSEMessage)null;
    boolean result = false;
    try
    {
      // The given wrapper is attached as the body. Unlike the byte-array version, a duplicate id
      // returns false without giving the body to the existing message, and nothing is migrated or
      // evicted.
      msg = new PSEMessage(mid, seq,
    		    	  msgSize, expiration, 
			  jmsMsgId,
			  null);
      msg.setMessageBody(msgBody);
      result = add(msg);
    }
    catch(DuplicateKeyException dke)
    {
      result = false;
    }
    return result; 
  }


  /**
   * Drops the message from the JMS id index only; it stays in the primary index.
   */
  public void removingMsg(IPSEMessage pmsg)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    _AllMessages.removeFromIndex(msgClass, "getJMSMessageId()", pmsg);
  }

  public IPSEMessage get(String jms_msg_id)
  {
    return (IPSEMessage)getJMSMsgIdIndex().get(jms_msg_id);
  }

  public IPSEMessage get(long mid)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return (IPSEMessage)_AllMessages.getFromPrimaryIndex(new Long(mid));
  }

  public IndexIterator getIterator()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _AllMessages.primaryIndexIterator();
  }

  /**
   * A negative startValue iterates from the start of the primary index; otherwise iteration starts
   * at startValue.
   */
  public IndexIterator getIterator(long startValue)
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    if (startValue >= 0)
      return _AllMessages.primaryIndexIterator(new Long(startValue));
    else
      return _AllMessages.primaryIndexIterator();
  }

  /**
   * A null startValue iterates the whole JMS id index.
   */
  public IndexIterator getJMSIdIterator(String startValue)
  {
    return (startValue != null ) ?
      getJMSMsgIdIndex().iterator((Object) startValue) :
      getJMSMsgIdIndex().iterator();
  }


  public String toStringAll()
  {
    StringBuffer buf = new StringBuffer("PSEMessages: ");
    buf.append("\tCountMessages: " + getCount());
    return buf.toString();
  }

  public String toString()
  {
    return "PSEMessages ";
  }

  /** 
   * This method will destroy the message set with its indexes
   */
  public void preDestroyPersistent() 
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    ObjectStore.destroy(_AllMessages);
  } 

  private IndexMap getMsgIdIndex()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _AllMessages.getPrimaryIndex();
  }

  private IndexMap getJMSMsgIdIndex()
  {
    if (ODIObjectState < 0)
      ObjectStore.fetch(this);
    return _AllMessages.getIndex(msgClass, "getJMSMessageId()", true);
  }

  /**
   * Called only behind a DEBUG check, which is set together with _debugObj.
   */
  private void debug(String message)
  {
    _debugObj.debug(message);
  }


  private transient ObjectReference ODIref;
  public transient byte ODIObjectState;
  static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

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
   * Fetches first, then resets the copy's state to 0 and its reference to null so it is not bound
   * to this stored object.
   */
  protected synchronized Object clone() throws CloneNotSupportedException{
    if(ODIObjectState<0) 
      ObjectStore.fetch(this);
    PSEMessages new_object =
      (PSEMessages) super.clone();
    new_object.ODIObjectState=0;
    new_object.ODIsetRef(null);
    return new_object;
  }

  public void  preFlushContents() {
  }

  /**
   * Header slot 1 holds the set, the same slot flushContents writes.
   */
  public void  initializeContents(GenericObject header) {
    {
      ClassInfo ci = myOdiClassInfoInstance;
      _AllMessages = (OSTreeSet)(header.getClassField(1,ci));
    }
  }

  public void  preClearContents() {
  }

  public void  flushContents(GenericObject header) {
    {
      ClassInfo ci = myOdiClassInfoInstance;
      header.setClassField(1, _AllMessages, ci);
    }
  }

  public void clearContents() {
    _AllMessages = null;
  }

  /**
   * Constructor used by the object store; _AllMessages is filled later by initializeContents.
   */
  public PSEMessages(ClassInfo info) {
  }

  static private final ClassInfo getClassInfoInstance() {
    try { 
      return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSEMessages"));
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

}
