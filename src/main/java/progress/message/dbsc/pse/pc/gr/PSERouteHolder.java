package progress.message.dbsc.pse.pc.gr;

import com.zenvenix.ClassInfo;
import com.zenvenix.GenericObject;
import com.zenvenix.IPersistent;
import com.zenvenix.ObjectStore;
import com.zenvenix.imp.ObjectReference;
import com.zenvenix.util.OSVector;
import java.util.Iterator;

/**
 * The routes to one routing node and global name, one route for each announcing broker.
 */
@SuppressWarnings("serial")
public class PSERouteHolder implements IPersistent
{
    private String _RoutingNodeName;
    private String _GlobalName;
    private OSVector _Routes;

    private transient ObjectReference ODIref;
    public transient byte ODIObjectState;

    public PSERouteHolder(String aRoutingNodeName, String aGlobalName)
    {
        _RoutingNodeName = aRoutingNodeName;
        _GlobalName = aGlobalName;
    }

    /** Makes an empty instance; the store fills it through initializeContents. */
    public PSERouteHolder(ClassInfo info)
    {
    }

    public String getRoutingNodeName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _RoutingNodeName;
    }

    public String getGlobalName()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        return _GlobalName;
    }

    /**
     * Creates the vector on first use and marks the holder dirty, since the new vector is a field
     * change. Even a count or an iteration on a holder with no routes can therefore dirty it.
     */
    private OSVector routes()
    {
        if (this.ODIObjectState < 0)
            ObjectStore.fetch(this);
        if (_Routes == null) {
            if ((this.ODIObjectState & 2) != 0)
                ObjectStore.dirty(this);
            _Routes = new OSVector();
        }
        return _Routes;
    }

    public int getCountRoutes()
    {
        return routes().size();
    }

    public Iterator getRoutes()
    {
        return routes().iterator();
    }

    /** Adds a route, replacing the route of the same broker. */
    public void addRoute(PSERouteInfo ri)
    {
        // Routes are matched by broker name, so at most one route per broker is kept. The old
        // route leaves the vector before it is destroyed, so the vector never holds a destroyed
        // route. A stored route with a null broker name throws here.
        OSVector v = routes();
        for (int i = 0; i < v.size(); i++) {
            PSERouteInfo old = (PSERouteInfo) v.elementAt(i);
            if (old.getBrokerName().equals(ri.getBrokerName())) {
                v.setElementAt(ri, i);
                ObjectStore.destroy(old);
                return;
            }
        }
        v.addElement(ri);
    }

    /** Removes the route of a broker; returns the number of routes removed. */
    public int removeRoute(String brokerName)
    {
        // Returns 1 after removing and destroying the first route with that broker name, or 0 when
        // none matches.
        OSVector v = routes();
        for (int i = 0; i < v.size(); i++) {
            PSERouteInfo old = (PSERouteInfo) v.elementAt(i);
            if (old.getBrokerName().equals(brokerName)) {
                v.removeElementAt(i);
                ObjectStore.destroy(old);
                return 1;
            }
        }
        return 0;
    }


    /**
     * Field 3 may come back null; routes() creates the vector on first use.
     */
    public void initializeContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        _RoutingNodeName = gen_obj.getStringField(1, ci);
        _GlobalName = gen_obj.getStringField(2, ci);
        _Routes = (OSVector) gen_obj.getClassField(3, ci);
    }

    public void flushContents(GenericObject gen_obj)
    {
        ClassInfo ci = myOdiClassInfoInstance;
        gen_obj.setStringField(1, _RoutingNodeName, ci);
        gen_obj.setStringField(2, _GlobalName, ci);
        gen_obj.setClassField(3, _Routes, ci);
    }

    public void clearContents()
    {
        _RoutingNodeName = null;
        _GlobalName = null;
        _Routes = null;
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

    static ClassInfo myOdiClassInfoInstance = ClassInfo.get(PSERouteHolder.class);
}
