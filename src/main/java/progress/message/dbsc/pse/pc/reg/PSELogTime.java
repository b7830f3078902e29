package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * The start time of the recovery log.
 */
@SuppressWarnings("serial")
public class PSELogTime implements IPersistent
{
    /**
     * Stored as long field 1; initializeContents and flushContents must keep the same field number
     * and type.
     */
    private long _LogTime;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public PSELogTime(long aLogTime)
    {
        _LogTime = aLogTime;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSELogTime(ClassInfo info)
    {
    }

    public long getLogTime()
    {
        // A negative state means the field is fetched from the store before it is read.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _LogTime;
    }

    public void setLogTime(long v)
    {
        // With bit 2 set, the object is marked dirty before the write so the new time gets
        // flushed.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _LogTime = v;
    }


    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _LogTime = gen_obj.getLongField(1, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setLongField(1, _LogTime, ci);
    }

    public void clearContents()
    {
        _LogTime = 0;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSELogTime.class);
}
