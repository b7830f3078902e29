package progress.message.dbsc.pse.pc.dd;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * A duplicate-detection record: the commit id (the key of the set), its end of life, creation time, state and channel.
 */
@SuppressWarnings("serial")
public class PSEDupDetectInfo implements IPersistent
{
    private String _CommitID;
    private long _EndOfLife;
    private long _CreationTime;
    private int _Status;
    private String _ChannelID;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    /**
     * Commit id and creation time have no setter, so they are fixed here for the life of the
     * record.
     */
    public PSEDupDetectInfo(String aCommitID, long aEndOfLife, long aCreationTime, int aStatus, String aChannelID)
    {
        _CommitID = aCommitID;
        _EndOfLife = aEndOfLife;
        _CreationTime = aCreationTime;
        _Status = aStatus;
        _ChannelID = aChannelID;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSEDupDetectInfo(ClassInfo info)
    {
    }

    public String getCommitID()
    {
        // A negative state byte means the fields are not loaded yet; every getter fetches before
        // reading.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _CommitID;
    }

    public long getEndOfLife()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _EndOfLife;
    }

    public void setEndOfLife(long v)
    {
        // The record is marked dirty when the state byte has bit 2 set, and before the field
        // changes; without it the change may not be written back. The other setters follow the
        // same order.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _EndOfLife = v;
    }

    public long getCreationTime()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _CreationTime;
    }

    public int getStatus()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Status;
    }

    public void setStatus(int v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Status = v;
    }

    public String getChannelID()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ChannelID;
    }

    public void setChannelId(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _ChannelID = v;
    }


    /**
     * Field numbers 1 to 5 and their types must stay the same here and in flushContents, or stored
     * records read back into the wrong fields.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _CommitID = gen_obj.getStringField(1, ci);
        _EndOfLife = gen_obj.getLongField(2, ci);
        _CreationTime = gen_obj.getLongField(3, ci);
        _Status = gen_obj.getIntField(4, ci);
        _ChannelID = gen_obj.getStringField(5, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setStringField(1, _CommitID, ci);
        gen_obj.setLongField(2, _EndOfLife, ci);
        gen_obj.setLongField(3, _CreationTime, ci);
        gen_obj.setIntField(4, _Status, ci);
        gen_obj.setStringField(5, _ChannelID, ci);
    }

    /**
     * Returns every field to the value of an empty instance.
     */
    public void clearContents()
    {
        _CommitID = null;
        _EndOfLife = 0;
        _CreationTime = 0;
        _Status = 0;
        _ChannelID = null;
    }

    public void ODIsetState(byte objectState)
    {
        this.ODIObjectState = objectState;
    }

    public byte ODIgetState()
    {
        return this.ODIObjectState;
    }

    public void ODIsetRef(ObjectReference ref)
    {
        this.ODIref = ref;
    }

    public ObjectReference ODIgetRef()
    {
        return this.ODIref;
    }

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSEDupDetectInfo.class);
}
