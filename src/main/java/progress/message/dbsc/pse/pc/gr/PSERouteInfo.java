package progress.message.dbsc.pse.pc.gr;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;

/**
 * One route to a routing node, through the broker that announced it, with the connection settings of a static route.
 */
@SuppressWarnings("serial")
public class PSERouteInfo implements IPersistent
{
    private String _BrokerName;
    private long _CreateTime;
    private int _NetworkHops;
    private String _SendingBrokerName;
    private String _ConnectionURLs;
    private String _UserName;
    private byte[] _UserPassword;
    private boolean _LoadBalance;
    private boolean _Sequential;
    private int _Timeout;
    private boolean _ForwardRoutings;
    private boolean _StaticRouting;
    private String _ConnectionBrokerName;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    /**
     * Only the broker name is set here, and it has no setter; it is the key that addRoute and
     * removeRoute match on.
     */
    public PSERouteInfo(String aBrokerName)
    {
        _BrokerName = aBrokerName;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSERouteInfo(ClassInfo info)
    {
    }

    public String getBrokerName()
    {
        // A negative state byte means the fields are not loaded yet; every getter fetches before
        // reading.
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _BrokerName;
    }

    /** The creation time is stored as milliseconds and handed out as a Date, as routes keep it. */
    public java.util.Date getCreateTime()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // Returns a new Date on each call, so changing the returned Date leaves the stored time
        // unchanged. A time never set reads back as the Date of 0 ms, not null.
        return new java.util.Date(_CreateTime);
    }

    public void setCreateTime(java.util.Date v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        // A null Date is stored as 0 ms, so when read back it cannot be told apart from the epoch.
        _CreateTime = (v == null) ? 0L : v.getTime();
    }

    public int getNetworkHops()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _NetworkHops;
    }

    public void setNetworkHops(int v)
    {
        // The route is marked dirty before the field changes, as in every setter here; a setter
        // that skipped this could lose the change when the store writes back.
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _NetworkHops = v;
    }

    public String getSendingBrokerName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _SendingBrokerName;
    }

    public void setSendingBrokerName(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _SendingBrokerName = v;
    }

    public String getConnectionURLs()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ConnectionURLs;
    }

    public void setConnectionURLs(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _ConnectionURLs = v;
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

    public byte[] getUserPassword()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        // The password array is a stored object of its own and is fetched before its bytes are
        // read.
        if (_UserPassword != null)
            ObjectStore.fetch(_UserPassword);
        return _UserPassword;
    }

    public void setUserPassword(byte[] v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        // Keeps the given array, not a copy.
        _UserPassword = v;
    }

    public boolean getLoadBalance()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _LoadBalance;
    }

    public void setLoadBalance(boolean v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _LoadBalance = v;
    }

    public boolean getSequential()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Sequential;
    }

    public void setSequential(boolean v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Sequential = v;
    }

    public int getTimeout()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _Timeout;
    }

    public void setTimeout(int v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _Timeout = v;
    }

    public boolean getForwardRoutings()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ForwardRoutings;
    }

    public void setForwardRoutings(boolean v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _ForwardRoutings = v;
    }

    public boolean getStaticRouting()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _StaticRouting;
    }

    public void setStaticRouting(boolean v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _StaticRouting = v;
    }

    public String getConnectionBrokerName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _ConnectionBrokerName;
    }

    public void setConnectionBrokerName(String v)
    {
        if ((this.ODIObjectState & 2) != 0)
            ObjectStore.dirty(this);
        _ConnectionBrokerName = v;
    }

    /**
     * Each getter loads the route if needed, so this works on an object not yet fetched. Only five
     * of the fields are shown.
     */
    public String toStringAll()
    {
        return "PSERouteInfo: broker= " + getBrokerName() + " sendingBroker= " + getSendingBrokerName()
            + " hops= " + getNetworkHops() + " created= " + getCreateTime() + " urls= " + getConnectionURLs();
    }


    /**
     * Fields 1 to 13 must keep the same numbers and types as in flushContents; a new field needs a
     * new number in both methods and a reset in clearContents.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _BrokerName = gen_obj.getStringField(1, ci);
        _CreateTime = gen_obj.getLongField(2, ci);
        _NetworkHops = gen_obj.getIntField(3, ci);
        _SendingBrokerName = gen_obj.getStringField(4, ci);
        _ConnectionURLs = gen_obj.getStringField(5, ci);
        _UserName = gen_obj.getStringField(6, ci);
        _UserPassword = (byte[]) gen_obj.getArrayField(7, ci);
        _LoadBalance = gen_obj.getBooleanField(8, ci);
        _Sequential = gen_obj.getBooleanField(9, ci);
        _Timeout = gen_obj.getIntField(10, ci);
        _ForwardRoutings = gen_obj.getBooleanField(11, ci);
        _StaticRouting = gen_obj.getBooleanField(12, ci);
        _ConnectionBrokerName = gen_obj.getStringField(13, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setStringField(1, _BrokerName, ci);
        gen_obj.setLongField(2, _CreateTime, ci);
        gen_obj.setIntField(3, _NetworkHops, ci);
        gen_obj.setStringField(4, _SendingBrokerName, ci);
        gen_obj.setStringField(5, _ConnectionURLs, ci);
        gen_obj.setStringField(6, _UserName, ci);
        gen_obj.setArrayField(7, _UserPassword, ci);
        gen_obj.setBooleanField(8, _LoadBalance, ci);
        gen_obj.setBooleanField(9, _Sequential, ci);
        gen_obj.setIntField(10, _Timeout, ci);
        gen_obj.setBooleanField(11, _ForwardRoutings, ci);
        gen_obj.setBooleanField(12, _StaticRouting, ci);
        gen_obj.setStringField(13, _ConnectionBrokerName, ci);
    }

    /**
     * Resets each field to its Java default: null, 0 or false.
     */
    public void clearContents()
    {
        _BrokerName = null;
        _CreateTime = 0;
        _NetworkHops = 0;
        _SendingBrokerName = null;
        _ConnectionURLs = null;
        _UserName = null;
        _UserPassword = null;
        _LoadBalance = false;
        _Sequential = false;
        _Timeout = 0;
        _ForwardRoutings = false;
        _StaticRouting = false;
        _ConnectionBrokerName = null;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSERouteInfo.class);
}
