package progress.message.dbsc.pse.pc.reg;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.OSVector;
import java.util.Collection;

/**
 * A registered client, keyed by its client id, with its security context and durable subscriptions.
 */
@SuppressWarnings("serial")
public class PSEClient implements IPersistent
{
    /**
     * Stored as fields 1 to 7 in declaration order; initializeContents and flushContents must keep
     * the same numbers and types for each.
     */
    private long _ClientId;
    private String _UserId;
    private String _AppId;
    private byte[] _SecContext;
    private boolean _Interbroker;
    private long _LastConnectedTime;
    private OSVector _Subscriptions;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public PSEClient(long aClientId)
    {
        _ClientId = aClientId;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSEClient(ClassInfo info)
    {
    }

    public long getClientId()
    {
        // Every getter follows this rule: a negative state means the fields are fetched from the
        // store before any is read.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ClientId;
    }

    public String getUserId()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _UserId;
    }

    public void setUserId(String v)
    {
        // Every setter follows this rule: with bit 2 set, the object is marked dirty before the
        // field changes.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _UserId = v;
    }

    public String getAppId()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _AppId;
    }

    public void setAppId(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _AppId = v;
    }

    public byte[] getSecContext()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // the array is an object of its own: fetched before its contents are read
        if (_SecContext != null)
            ObjectStore.fetch(_SecContext);
        return _SecContext;
    }

    public void setSecContext(byte[] v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _SecContext = v;
    }

    public boolean getInterbroker()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Interbroker;
    }

    public void setInterbroker(boolean v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Interbroker = v;
    }

    public long getLastConnectedTime()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _LastConnectedTime;
    }

    public void setLastConnectedTime(long v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _LastConnectedTime = v;
    }

    /** The client's subscriptions, or null when it has none. */
    public Collection getSubscriptions()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Subscriptions;
    }

    public void addSubscription(IPSESubscription sub)
    {
        // Fetched first so the null check below sees the stored vector, not an unloaded field.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // This object's own field changes only when the vector is first made, so it is marked
        // dirty only then; later additions go into the existing vector.
        if (_Subscriptions == null) {
            if ((this.ODIObjectState & 2) != 0)
                ObjectStore.dirty(this);
            _Subscriptions = new OSVector();
        }
        _Subscriptions.addElement(sub);
    }

    /** Deletes the client's subscriptions. */
    public void removeAllSubscriptions()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // No vector means the client never had a subscription; nothing to delete.
        if (_Subscriptions == null)
            return;
        // Each subscription object is destroyed in the store before the vector is emptied; the
        // emptied vector stays and is reused by addSubscription.
        for (int i = 0; i < _Subscriptions.size(); i++)
            ObjectStore.destroy(_Subscriptions.elementAt(i));
        _Subscriptions.removeAllElements();
    }


    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _ClientId = gen_obj.getLongField(1, ci);
        _UserId = gen_obj.getStringField(2, ci);
        _AppId = gen_obj.getStringField(3, ci);
        _SecContext = (byte[]) gen_obj.getArrayField(4, ci);
        _Interbroker = gen_obj.getBooleanField(5, ci);
        _LastConnectedTime = gen_obj.getLongField(6, ci);
        _Subscriptions = (OSVector) gen_obj.getClassField(7, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setLongField(1, _ClientId, ci);
        gen_obj.setStringField(2, _UserId, ci);
        gen_obj.setStringField(3, _AppId, ci);
        gen_obj.setArrayField(4, _SecContext, ci);
        gen_obj.setBooleanField(5, _Interbroker, ci);
        gen_obj.setLongField(6, _LastConnectedTime, ci);
        gen_obj.setClassField(7, _Subscriptions, ci);
    }

    /**
     * Resets every stored field to its default; the transient ODI fields keep their values.
     */
    public void clearContents()
    {
        _ClientId = 0;
        _UserId = null;
        _AppId = null;
        _SecContext = null;
        _Interbroker = false;
        _LastConnectedTime = 0;
        _Subscriptions = null;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSEClient.class);
}
