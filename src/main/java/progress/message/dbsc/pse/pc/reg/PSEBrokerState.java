package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * The state the broker was last known to be in.
 */
@SuppressWarnings("serial")
public class PSEBrokerState implements IPersistent
{
    /**
     * Stored as int field 1 of this class's ClassInfo; initializeContents and flushContents must
     * keep the same field number and type.
     */
    private int _LastBrokerState;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public PSEBrokerState(int aLastBrokerState)
    {
        _LastBrokerState = aLastBrokerState;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSEBrokerState(ClassInfo info)
    {
    }

    public int getLastBrokerState()
    {
        // A negative state means the fields have not been fetched from the store, so they are
        // fetched before the value is read.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _LastBrokerState;
    }

    public void setLastBrokerState(int v)
    {
        // With bit 2 set, the store is told of the change before the field is written, so the new
        // value gets flushed.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _LastBrokerState = v;
    }


    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _LastBrokerState = gen_obj.getIntField(1, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setIntField(1, _LastBrokerState, ci);
    }

    public void clearContents()
    {
        _LastBrokerState = 0;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSEBrokerState.class);
}
