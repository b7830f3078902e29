package progress.message.dbsc.pse.pc.pubsub;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

import java.util.Date;
import java.util.HashSet;

import progress.message.util.EAssertFailure;

/**
 * Persistent undelivered entry for one client and message; it holds a reference to the shared
 * message and some flags of its own.
 */
public class PSEUndelMsg implements IPSEUndelMsg, IPersistent
{
    private long     _MessageId;
    private long     _SequenceNumber;
    private boolean  _Redelivery;
    private boolean  _FromRemoteBroker;
    private boolean  _Persistent;
    /**
     * Stored as the concrete PSEMessage; the constructor casts, so any other IPSEMessage fails
     * with ClassCastException.
     */
    private PSEMessage     _Message;

    /**
     * Creates an undelivered single subject message
     * 
     * @param cid the id of the client this is undelivered for
     * @param mid message id
     * @param seq sequence number in the client queue for this message
     * @param size size of the undelivered message
     * @param red redelivery flag
     * @param timeout timeout expiration
     * @param frb true if received from the remote broker
     * @param pers true if a persistent message
     * @param msg Message 
     */
    public PSEUndelMsg(long cid, long mid, long seq, int size, boolean red, Date timeout, 
        boolean frb, boolean pers, IPSEMessage msg)
    {
        _MessageId = mid;
        _SequenceNumber = seq;
        _Redelivery = red;
        _FromRemoteBroker = frb;
        _Persistent = pers;
        // Client id, size and timeout are not stored; size and expiration are read from the
        // message instead.
        _Message = (PSEMessage)msg;
        // clientid, msgsize and timeout unused
    }

    // -----------------------------------------
    // Accessors - need to have fetch-dirty action 
    // -----------------------------------------

    /**
     * Gets the Id of this message
     * 
     * @return the Id of this message
     */
    public long getMessageId()
    {
        // A negative state means the contents are not yet loaded, so every reader fetches before
        // touching a field.
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _MessageId;
    }

    /**
     * Gets the sequence number of this message
     * 
     * @return the sequence number of this message in the client queue
     */
    public long getSequenceNumber()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _SequenceNumber;
    }

    /**
     * Gets the redelivery flag of this message
     */
    public boolean getRedelivery()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Redelivery;
    }

    /**
     * Gets the size of the message
     * 
     * @return the size of the message
     */
    public int getMessageSize()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // Size, expiration and timestamp all throw NullPointerException if the message reference
        // is null.
        return _Message.getMessageSize();
    }

    /**
     * Gets the expiration date of this message
     * 
     * @return the timeout date of this message
     */
    public Date getExpiration()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Message.getExpiration();
    }

    /**
     * Gets whether the message was received from the remote broker
     */
    public boolean getFromRemoteBroker() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _FromRemoteBroker;
    }	

    /**
     * Gets whether the message is persistent
     */
    public boolean getPersistent() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Persistent;
    }	

    /**
     * Gets the associated message - should not be null
     * 
     * @return the message 
     */
    public IPSEMessage getMessage() 
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Message;
    }

    /**
     * Gets the date of creation of this message
     * 
     * @return the date of creation of this message
     */
    public Date getTimestamp()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return _Message.getTimestamp();
    }

    /**
     * Indicates if this message is expired relative to the timestamp parameter
     */
    public boolean isExpired(long cutoffTime)
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        // The expiry check is delegated to the message itself.
        return _Message.isExpired(cutoffTime);
    }

    /**
     * Set the redelivery flag
     */
    public void setRedelivery (boolean v)
    {
        // Setters dirty the object only when state bit 2 is set, and always before the write so
        // the change is flushed.
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _Redelivery = v;
    }	

    /**
     * Set the seq number
     */
    public void setSequenceNumber (long v)
    {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _SequenceNumber = v;
    }

    /**
     * Set Remote flag
     */
    public void setFromRemote(boolean v)
    {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _FromRemoteBroker = v;
    }

    /**
     * Set Persistent flag
     */
    public void setPersistent(boolean v)
    {
        if ((ODIObjectState & 2) != 0) ObjectStore.dirty(this);
        _Persistent = v;
    }

    /**
     * Sets the list of undelSubjectIds - fails on single subject msgs
     */
    public void setUndelSubjectIds (java.util.Collection undelSubjectIds)
    {
	// Only null is accepted here; any subject list fails, because single-subject entries have
	// nowhere to store one.
	if (undelSubjectIds != null)
	    throw new EAssertFailure("undelSubjectIds not supported for single subject messages.");
    }

    /**
     * Gets the list of undelSubjectIds - returns null on single subject msgs
     */
    public HashSet getUndelSubjectIds ()
    {
	// Always null, so callers treat it as having no subject list.
	return null;
    }

    /**
     * Returns long description of message contents for tracing 
     */
    public String toStringAll()
    {
        // Uses the getters, so the object is fetched and the message must not be null.
        StringBuffer buf = new StringBuffer("PSEUndelMsg: ");
        buf.append("\tMid: " + getMessageId());
        buf.append("\tSeq: " + getSequenceNumber());
        buf.append("\tSize: " + getMessageSize());
        buf.append("\tRedeliv: " + getRedelivery());
        buf.append("\tExp: " + getExpiration());
        buf.append("\tfrb: " + getFromRemoteBroker());
        buf.append("\tPers: " + getPersistent());

        return buf.toString();
    }
    public String toString()
    {
        if (ODIObjectState < 0) ObjectStore.fetch(this);
        return "PSEUndelMsg: mid= " + _MessageId;
    }
    // -----------------------------------------
    // ODI methods
    // -----------------------------------------
    private transient ObjectReference ODIref;

    /** The ODIgetRef() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public ObjectReference ODIgetRef()
    {
        return ODIref;
    }

    /** The ODIsetRef() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public void ODIsetRef(ObjectReference objectreference)
    {
        ODIref = objectreference;
    }

    /**
     * Transient, so the state and reference are never stored; they are kept by the store at run
     * time.
     */
    public transient byte ODIObjectState;

    /** The ODIgetState() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public byte ODIgetState()
    {
        return ODIObjectState;
    }

    /** The ODIsetState() method is defined from the
      * com.zenvenix.IPersistent interface.
      */
    public void ODIsetState(byte byte0)
    {
        ODIObjectState = byte0;
    }

    protected synchronized Object clone()
        throws CloneNotSupportedException
    {
         if (ODIObjectState < 0) ObjectStore.fetch(this);
        // The clone is reset to no reference and state 0, so it is not bound to the stored object.
        PSEUndelMsg _ODIObj = (PSEUndelMsg)super.clone();
        _ODIObj.ODIref = null;
        _ODIObj.ODIObjectState = 0;
        return _ODIObj;
    }

    static ClassInfo myOdiClassInfoInstance = getClassInfoInstance();

    public void initializeContents(GenericObject genericobject)
    {
        // Field indices 1 to 6 must match flushContents and the stored class layout.
        _MessageId = genericobject.getLongField(1, myOdiClassInfoInstance);
        _SequenceNumber = genericobject.getLongField(2, myOdiClassInfoInstance);
        _Redelivery = genericobject.getBooleanField(3, myOdiClassInfoInstance);
        _FromRemoteBroker = genericobject.getBooleanField(4, myOdiClassInfoInstance);
        _Persistent = genericobject.getBooleanField(5, myOdiClassInfoInstance);
        _Message = (PSEMessage)genericobject.getClassField(6, myOdiClassInfoInstance);
        return;
    }

    public void flushContents(GenericObject genericobject)
    {
        genericobject.setLongField(1, _MessageId, myOdiClassInfoInstance);
        genericobject.setLongField(2, _SequenceNumber, myOdiClassInfoInstance);
        genericobject.setBooleanField(3, _Redelivery, myOdiClassInfoInstance);
        genericobject.setBooleanField(4, _FromRemoteBroker, myOdiClassInfoInstance);
        genericobject.setBooleanField(5, _Persistent, myOdiClassInfoInstance);
        genericobject.setClassField(6, _Message, myOdiClassInfoInstance);
        return;
    }

    public void clearContents()
    {
        _MessageId = 0L;
        _SequenceNumber = 0L;
        _Redelivery = false;
        _FromRemoteBroker = false;
        _Persistent = false;
        // Drops all values and the message reference so the hollow object holds nothing.
        _Message = null;
        return;
    }

    /**
     * Leaves every field at its default; the store fills them through initializeContents.
     */
    public PSEUndelMsg(ClassInfo classinfo)
    {
    }

    private static final ClassInfo getClassInfoInstance()
    {
        try
        {
            return ClassInfo.get(Class.forName("progress.message.dbsc.pse.pc.pubsub.PSEUndelMsg"));
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            return null;
        }
    }
}
