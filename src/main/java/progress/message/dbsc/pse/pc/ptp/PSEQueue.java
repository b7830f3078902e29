package progress.message.dbsc.pse.pc.ptp;

import progress.message.util.EAssertFailure;

/**
    Each PSEQueue object maps directly to a messaging queue.

	Each object will point to a set of messages, indexed by message id.
*/
public class PSEQueue implements com.zenvenix.IPersistent, com.zenvenix.IPersistentHooks
{
     /**
	 	The name of the queue
	 */
	private String _QueueName;

	/**
        The set of messages, indexed by message id
    */
	private com.zenvenix.util.OSTreeSet _QMessages;
	
	/**
	 * Message class used as the element type of every queue's message set; if lookup fails the
	 * error is only printed and msgClass stays null.
	 */
	private static Class msgClass;
	static
	{
		String msgClassName =  "progress.message.dbsc.pse.pc.ptp.PSEQMessage";
		try { msgClass = Class.forName(msgClassName); }
		catch (ClassNotFoundException cnfe)
		{
            (new EAssertFailure("Class Not Found: " + msgClassName)).printStackTrace();
		}
	}

    static com.zenvenix.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public PSEQueue(String name, com.zenvenix.Database database) 
    {
		_QueueName = new String(name);
		// The set is indexed on getMessageId(), so message ids must be unique within a queue and
		// getMessage looks them up by that key.
		_QMessages = new com.zenvenix.util.OSTreeSet(database, msgClass, "getMessageId()");
    } 

    public String getQueueName() 
    {
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _QueueName;
    }

	/**
		Return the message specified by the messageId, looked up through
		the primary index of the message set.
	*/
    public PSEQMessage getMessage(long msgId)
    {
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }

		// Returns null when no message with this id is in the queue; the key is boxed to Long to
		// match the index on getMessageId().
		return (PSEQMessage)_QMessages.getFromPrimaryIndex(new Long(msgId));
	}

	public boolean addMessage(PSEQMessage msg)
	{
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
		// The message set is never created lazily, so these methods assume the queue was built
		// with the two-argument constructor or loaded from the store.
		return _QMessages.add(msg);
	}

	public boolean removeMessage(PSEQMessage msg)
	{
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }

		return _QMessages.remove(msg);
	}
	
	public java.util.Iterator getMessageIterator()
	{
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }

		return _QMessages.iterator();
	}

 	/**
		called when the object is being destroyed; destroys the message set
		and the queue name as well.
    */
	public void preDestroyPersistent()
	{
		// A non-empty queue is reported but still destroyed; the messages themselves are not
		// destroyed here, only the set holding them.
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }

		// Check to make sure there aren't any messages...
		if (!_QMessages.isEmpty())
		{
			(new EAssertFailure("Destroying non-empty PSEQueue " + _QueueName)).printStackTrace();
		}

		// Make sure that the messages set and queuename string are ready to be destroyed.
		com.zenvenix.ObjectStore.destroy(_QMessages);
		// The name string is a separate persistent object and is destroyed along with the set.
		com.zenvenix.ObjectStore.destroy(_QueueName);

		// Now set them to null
		if ((ODIObjectState & 0x02) != 0)
		{
			com.zenvenix.ObjectStore.dirty(this);
		}

		_QMessages = null;
		_QueueName = null;
	}


	/**
		Return formatted string representation of the information
		contained in the object, printing every member value
	*/
	public String toStringAll()
	{
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
		StringBuffer buf = new StringBuffer("PSEQueue: ");
		buf.append("\tName: " + getQueueName());
		// The count comes straight from the set, so fields are fetched first rather than through a
		// getter.
		buf.append("\tMsgCount: " + _QMessages.size());

		return buf.toString();
	}

    // ODI reference and state; a negative state means the fields must be fetched first
    private transient com.zenvenix.imp.ObjectReference ODIref;
    transient public byte ODIObjectState;

	public com.zenvenix.imp.ObjectReference ODIgetRef() { return ODIref; }
   	public void ODIsetRef(com.zenvenix.imp.ObjectReference p) { ODIref = p; }
   	public byte ODIgetState() { return ODIObjectState; }
   	public void ODIsetState(byte b) { ODIObjectState = b; }

    protected synchronized Object clone() throws CloneNotSupportedException
    { if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); } PSEQueue o = (PSEQueue)super.clone(); o.ODIref = null; o.ODIObjectState = 0; return o; }

    public void postInitializeContents() {}
    public void preFlushContents() {}
    public void preClearContents() {}

    public void initializeContents(com.zenvenix.GenericObject o)
    {
       	// Field 1 is the name and field 2 the message set; flushContents must use the same
       	// indexes.
       	_QueueName = o.getStringField(1, myOdiClassInfoInstance);
        _QMessages = (com.zenvenix.util.OSTreeSet)o.getClassField(2, myOdiClassInfoInstance);
    }

    public void flushContents(com.zenvenix.GenericObject o)
    {
       	o.setStringField(1, _QueueName, myOdiClassInfoInstance);
        o.setClassField(2, _QMessages, myOdiClassInfoInstance);
    }

    public void clearContents()
    {
       	_QueueName = null;
        _QMessages = null;
    }

    public PSEQueue(com.zenvenix.ClassInfo info) {}

    // Looks up the ODI class info for this class
    private static final com.zenvenix.ClassInfo getClassInfoInstance()
	{
		try { return com.zenvenix.ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.ptp.PSEQueue")); }
		catch (ClassNotFoundException e) { return null; }
	}
}
