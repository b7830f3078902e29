package progress.message.dbsc.pse.pc;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * A message body kept as an object of its own, so that the message that points to it can be read without its body.
 */
@SuppressWarnings("serial")
public class PSEByteArrayWrapper implements IPersistent
{
    private byte[] _Bytes;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    /**
     * Keeps the given array itself, not a copy, so later changes to it by the caller show in the
     * body.
     */
    public PSEByteArrayWrapper(byte[] aBytes)
    {
        _Bytes = aBytes;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSEByteArrayWrapper(ClassInfo info)
    {
    }

    public byte[] getBytes()
    {
        // A negative state byte means the fields are not loaded yet, so the wrapper is fetched
        // before its array field is read.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // the array is an object of its own: fetched before its contents are read
        if (_Bytes != null)
            ObjectStore.fetch(_Bytes);
        return _Bytes;
    }


    /**
     * Field number 1 must match flushContents and the stored layout, or the body reads back from
     * the wrong field.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _Bytes = (byte[]) gen_obj.getArrayField(1, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setArrayField(1, _Bytes, ci);
    }

    public void clearContents()
    {
        _Bytes = null;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSEByteArrayWrapper.class);
}
