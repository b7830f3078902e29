package progress.message.dbsc.pse.pc.ptp;

import progress.message.dbsc.pse.pc.PSEByteArrayWrapper;

/**
	PSEQMessage is the object definition that is entered into the point-to-point
	persistence engine database.  Each member of this class is entered as an ODI field.
	Each PSEQMessage object will point to a PSEByteArrayWrapper object (the message body),
	and to a PSEQueue object (the destination).
	<p>
	**/
public class PSEQMessage implements com.zenvenix.IPersistent, com.zenvenix.IPersistentHooks
{
	private long _MessageId;
	private long _Expiration;

	private int  _MsgSize;
	private int  _Priority;

	private boolean _Persistent;
	private boolean _Redelivery;

	private PSEQueue _Queue;
	private PSEByteArrayWrapper _MessageBody;

    static com.zenvenix.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public PSEQMessage(
		long   msgId,
		long   expiration,
		int    msgSize,
		int    priority,
		boolean persistent, 
		boolean redelivered,
		PSEQueue queue, 
		byte[] msgBody)
    { 
		_MessageId    = msgId;
		_Expiration   = expiration;
		_MsgSize      = msgSize;
		_Priority     = priority;
		_Persistent   = persistent;
		_Redelivery   = redelivered;
		_Queue        = queue;
		// The body is wrapped in its own persistent object, so it can be migrated, evicted and
		// destroyed apart from the message.
		_MessageBody  = new PSEByteArrayWrapper(msgBody);
    }

    public long getMessageId() 
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); } 
	    return _MessageId; 
    }

    public long getExpiration()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); } 
	    return _Expiration; 
    }

    public int getMsgSize()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _MsgSize; 
    }

    public int getPriority()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _Priority; 
    }

    public boolean getPersistent()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _Persistent; 
    }

    public boolean getRedelivery()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _Redelivery; 
    }

    public PSEQueue getQueue()
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _Queue; 
    }

    public byte[] getMessageBody()
    {
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
		return _MessageBody.getBytes();
    }


	/**
		called prior to flushing the object, we will ensure here that the message
		body is also persistent (migrate) and then evict it...
	*/
	public void preFlushContents()
	{
		// Only persistent messages need their body handled; a transient message has no database to
		// migrate into.
		if (!com.zenvenix.ObjectStore.isPersistent((Object) this)) return;

		// if the message body is there...
		if (_MessageBody != null)
		{
			// migrate it to this object's database if not already...
			if (!com.zenvenix.ObjectStore.isPersistent((Object) _MessageBody))
			{
				// A body still transient is moved into the same database as this message, so the
				// reference stored as field 8 points inside that database.
				com.zenvenix.ObjectStore.migrate(_MessageBody, com.zenvenix.Database.of(this), false);
			}
			// The body is evicted after each flush so large message bytes do not stay cached
			// alongside the message.
			com.zenvenix.ObjectStore.evict(_MessageBody, 2);
		}
	}


	/**
		preDestroyPersistent is used to enable cleanup of dependent objects during
		object destruction. For this class, that will include the cleanup of the body
		when the destructor is called.
	*/
	public void preDestroyPersistent()
	{
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
		// we'll be updating the object here before we destroy it so we have to dirty it...
		if ((ODIObjectState & 0x02) != 0)
		{
			// Nulling the fields below is an update, so the object must be dirtied first when bit
			// 0x02 is set.
			com.zenvenix.ObjectStore.dirty(this);
		}

		// prepare to destroy the byte wrapper body
		com.zenvenix.ObjectStore.destroy((Object) _MessageBody);

		// The references are cleared so the message no longer points at a destroyed body or at its
		// queue.
		_MessageBody = null;
		_Queue = null;
	}

	/**
		Return formatted string representation of the information
		contained in the object, printing every member value
	*/
	public String toStringAll()
	{
		StringBuffer buf = new StringBuffer("PSEQMessage: ");
		buf.append("\tMid: " + getMessageId());
		buf.append("\tExp: " + getExpiration());
		buf.append("\tSize: "+ getMsgSize());
		buf.append("\tPrio: "+ getPriority());
		buf.append("\tPers: "+ getPersistent());
		buf.append("\tRed: " + getRedelivery());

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
    { if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); } PSEQMessage o = (PSEQMessage)super.clone(); o.ODIref = null; o.ODIObjectState = 0; return o; }

    public void postInitializeContents() {}
    public void preClearContents() {}

    public void initializeContents(com.zenvenix.GenericObject o)
    {
		// Field indexes 1 to 8 must match flushContents exactly; changing an index or type in one
		// method without the other mixes up stored values.
		_MessageId   = o.getLongField   (1, myOdiClassInfoInstance); 
        _Expiration  = o.getLongField   (2, myOdiClassInfoInstance); 
        _MsgSize     = o.getIntField    (3, myOdiClassInfoInstance); 
        _Priority    = o.getIntField    (4, myOdiClassInfoInstance); 
        _Persistent  = o.getBooleanField(5, myOdiClassInfoInstance); 
        _Redelivery  = o.getBooleanField(6, myOdiClassInfoInstance); 
        _Queue       = (PSEQueue)o.getClassField(7, myOdiClassInfoInstance);
        _MessageBody = (PSEByteArrayWrapper)o.getClassField(8, myOdiClassInfoInstance);
    }

    public void flushContents(com.zenvenix.GenericObject o)
    {
        o.setLongField(   1, _MessageId,  myOdiClassInfoInstance);
        o.setLongField(   2, _Expiration, myOdiClassInfoInstance); 
        o.setIntField(    3, _MsgSize,    myOdiClassInfoInstance); 
        o.setIntField(    4, _Priority,   myOdiClassInfoInstance); 
        o.setBooleanField(5, _Persistent, myOdiClassInfoInstance); 
        o.setBooleanField(6, _Redelivery, myOdiClassInfoInstance); 
        o.setClassField(  7, _Queue,      myOdiClassInfoInstance);
        o.setClassField(  8, _MessageBody,myOdiClassInfoInstance);
    }

    /**
     * All fields are reset, so a getter called on a cleared message returns zeros or nulls and
     * getMessageBody would fail on the null body.
     */
    public void clearContents()
    {
		_MessageId   = 0;
		_Expiration  = 0;
		_MsgSize     = 0;
		_Priority    = 0;
		_Persistent  = false;
		_Redelivery  = false;
		_Queue       = null;
		_MessageBody = null;
    }

    public PSEQMessage(com.zenvenix.ClassInfo info) {}

    // Looks up the ODI class info for this class
    private static final com.zenvenix.ClassInfo getClassInfoInstance()
	{
		try { return com.zenvenix.ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.ptp.PSEQMessage")); }
		catch (ClassNotFoundException e) { return null; }
	}
}
