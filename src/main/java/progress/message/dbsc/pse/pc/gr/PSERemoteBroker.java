package progress.message.dbsc.pse.pc.gr;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * A remote broker of the routing registry, keyed by its client id.
 */
@SuppressWarnings("serial")
public class PSERemoteBroker implements IPersistent
{
    private long _ClientId;
    private String _URL;
    private String _FTPeerURL;
    private String _UserName;
    private byte[] _UserPassword;
    private String _Node;
    private String _Broker;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    /**
     * Only the client id is set here, and it has no setter; every other field stays null until its
     * setter is called.
     */
    public PSERemoteBroker(long aClientId)
    {
        _ClientId = aClientId;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSERemoteBroker(ClassInfo info)
    {
    }

    public long getClientId()
    {
        // A negative state byte means the fields are not loaded yet; every getter fetches before
        // reading.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ClientId;
    }

    public String getURL()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _URL;
    }

    public void setURL(String v)
    {
        // The broker is marked dirty before the field changes, as in every setter of this class,
        // so the store writes the new value back.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _URL = v;
    }

    public String getFTPeerURL()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _FTPeerURL;
    }

    public void setFTPeerURL(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _FTPeerURL = v;
    }

    public String getUserName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _UserName;
    }

    public void setUserName(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _UserName = v;
    }

    /**
     * The password array is an object of its own, fetched after the broker itself and before its
     * bytes are read.
     */
    public byte[] getUserPassword()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        if (_UserPassword != null)
            ObjectStore.fetch(_UserPassword);
        return _UserPassword;
    }

    /**
     * Stores the given array itself, not a copy.
     */
    public void setUserPassword(byte[] v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _UserPassword = v;
    }

    public String getNode()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Node;
    }

    public void setNode(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Node = v;
    }

    public String getBroker()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Broker;
    }

    public void setBroker(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Broker = v;
    }


    /**
     * Fields 1 to 7 must keep the same numbers and types as in flushContents; field 5 is read as
     * an array, not a string.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _ClientId = gen_obj.getLongField(1, ci);
        _URL = gen_obj.getStringField(2, ci);
        _FTPeerURL = gen_obj.getStringField(3, ci);
        _UserName = gen_obj.getStringField(4, ci);
        _UserPassword = (byte[]) gen_obj.getArrayField(5, ci);
        _Node = gen_obj.getStringField(6, ci);
        _Broker = gen_obj.getStringField(7, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setLongField(1, _ClientId, ci);
        gen_obj.setStringField(2, _URL, ci);
        gen_obj.setStringField(3, _FTPeerURL, ci);
        gen_obj.setStringField(4, _UserName, ci);
        gen_obj.setArrayField(5, _UserPassword, ci);
        gen_obj.setStringField(6, _Node, ci);
        gen_obj.setStringField(7, _Broker, ci);
    }

    /**
     * Resets the client id to 0 and every reference to null.
     */
    public void clearContents()
    {
        _ClientId = 0;
        _URL = null;
        _FTPeerURL = null;
        _UserName = null;
        _UserPassword = null;
        _Node = null;
        _Broker = null;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSERemoteBroker.class);
}
