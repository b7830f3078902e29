/*
 * Holds one persistent message-id counter for the point-to-point store, backed by an ODI database.
 * getMessageId fetches the stored fields first when the state byte is negative. setMessageId marks
 * the object dirty when state bit 0x02 is set, so the new value is written back.
 * initializeContents and flushContents move the counter to and from field 1 of the stored object.
 */
package progress.message.dbsc.pse.pc.ptp;

/**
 * Counters
 **/
public class PSEQCounters implements com.zenvenix.IPersistent
{
	private long _MessageId;

    static com.zenvenix.ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public PSEQCounters() {}

    public void setMessageId(long p) 
    { 
		// Only the dirty call depends on bit 0x02; the assignment below runs either way.
		if ((ODIObjectState & 0x02)!=0)
		{
            com.zenvenix.ObjectStore.dirty(this);
		}
	   	_MessageId = p; 
    }
   
    public long getMessageId() 
    { 
		if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); }
	    return _MessageId; 
    }


	/**
		Return formatted string representation of the information
		contained in the object, printing every member value
	*/
	public String toStringAll()
	{
		StringBuffer buf = new StringBuffer("PSEQCounters: ");
		// Calls the getter rather than reading the field, so an unfetched object is loaded before
		// printing.
		buf.append("\tMessageId: " + getMessageId());

		return buf.toString();
	}

    // ODI reference and state; a negative state means the fields must be fetched first
    private transient com.zenvenix.imp.ObjectReference ODIref;
    transient public byte ODIObjectState;

	public com.zenvenix.imp.ObjectReference ODIgetRef() { return ODIref; }
   	public void ODIsetRef(com.zenvenix.imp.ObjectReference p) { ODIref = p; }
   	public byte ODIgetState() { return ODIObjectState; }
   	public void ODIsetState(byte b) { ODIObjectState = b; }

    /**
     * The copy gets a null reference and state 0, which detaches it from the stored original.
     * Fetching first makes sure the copied counter is loaded.
     */
    protected synchronized Object clone() throws CloneNotSupportedException
    { if (ODIObjectState < 0) { com.zenvenix.ObjectStore.fetch(this); } PSEQCounters o = (PSEQCounters)super.clone(); o.ODIref = null; o.ODIObjectState = 0; return o; }

    public void initializeContents(com.zenvenix.GenericObject o)
    { _MessageId = o.getLongField(1, myOdiClassInfoInstance); }

    public void flushContents(com.zenvenix.GenericObject o)
    { o.setLongField(1, _MessageId, myOdiClassInfoInstance); }

    public void clearContents()
    { _MessageId = 0; }

    public PSEQCounters(com.zenvenix.ClassInfo info) {}

    // Looks up the ODI class info for this class
    private static final com.zenvenix.ClassInfo getClassInfoInstance()
	{
		// Returns null instead of throwing if the class cannot be loaded.
		try { return com.zenvenix.ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.ptp.PSEQCounters")); }
		catch (ClassNotFoundException e) { return null; }
	}
}
