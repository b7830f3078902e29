package progress.message.broker;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import progress.message.db.EDatabaseException;
import progress.message.gr.HttpOutboundHelper;
import progress.message.util.AutoVec;
import progress.message.util.DebugState;
import progress.message.util.EAssertFailure;
import progress.message.zclient.DebugObject;

/**
 * The cache in which the routing configuration is stored.
 */

public class RoutingConfiguration extends DebugObject
{
    
    private Hashtable m_connectionsByNodeName;

    private AutoVec   m_listeners = new AutoVec();

    private transient AgentRegistrar m_reg;

    private long m_startTime = 0;

    /**
     * constructor: there is initial set of routes to be loaded in when constructing.
     */
    RoutingConfiguration(AgentRegistrar reg,Vector routes) throws EDatabaseException
    {
        super(
            DebugState.GLOBAL_DEBUG_ON ? "RoutingConfiguration" : null);

        m_reg = reg;
        m_startTime = m_reg.getLogTime();
        // The subject space is registered before any routes are loaded, so it receives an event
        // for every initial route.
        addRoutingConfigListener(m_reg.getSubjectSpace());

        m_connectionsByNodeName = new Hashtable();
        if (routes != null)
        {
            for (Enumeration entries = routes.elements();
                 entries.hasMoreElements();)
            {
                RoutingConnectionInfo r =
                    (RoutingConnectionInfo)entries.nextElement();
                setRoutingConnection(r);
            }
            // The caller's vector is emptied once its routes are copied in.
            routes.clear();
        }
    }

    public long getStartTime()
    {
        return m_startTime;
    }

    /**
     * Stores the routing connection and returns the one it replaced, if any.
     */
    synchronized RoutingConnectionInfo updateCache(RoutingConnectionInfo r)
    {
        return (RoutingConnectionInfo)m_connectionsByNodeName.put(r.getRoutingNodeName(), r);
    }

    /**
     * Set routing. If there is an old one, overwrite the old. If no, create a new
     * one in the Hashtable.
     *
     * @param newRouting
     *          the routing connection to set.
     * @return boolean
     *            true if no routing was replaced
     *            false if an existing routing was replaced
     */
    public boolean setRoutingConnection(RoutingConnectionInfo newRouting)
    {
        return setRoutingConnection(newRouting , null);
    }

    public boolean setRoutingConnection(RoutingConnectionInfo route,HTTPDirectOutboundEntry httpEntry)
    {
        // Keep a clone inside of the class.
        // The information inside of the class should not
        // be affected by some outside changes.
        RoutingConnectionInfo newRouting = (RoutingConnectionInfo)route.clone();
        // Only the put is synchronized; the event below fires outside the lock, so two concurrent
        // sets of one node may reach listeners in a different order than they reached the table.
        RoutingConnectionInfo oldRouting = updateCache(newRouting);
        fireRoutingConfigEvent(newRouting,oldRouting);
        if (DEBUG) debug("Routing Node ==> "+newRouting.getRoutingNodeName()+" is set");
        if(httpEntry != null)
            getHttpHelper().dynamicAddHttpOutboundEntry(httpEntry,newRouting.getRouteType());
        return (oldRouting==null);
    }

    /**
     * deleteRoutingConnection by name.
     *
     * @param routingNodeName
     * @return boolean
     *            if the deletion is successful, return true.
     *            if there is no routing node to be deleted, return false.
     */
    public synchronized boolean deleteRoutingConnection(String routingNodeName)
    {
        boolean success = false;

        // Get old Routing based on the name
        RoutingConnectionInfo  oldRouting =
            (RoutingConnectionInfo)m_connectionsByNodeName.get(routingNodeName);

        // Now remove the routing from the cache
        if (oldRouting == null)
        {
            success = false;
        } else {
            m_connectionsByNodeName.remove(routingNodeName);
            fireRoutingConfigEvent(null,oldRouting);
            //only for Http
            if(oldRouting.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC)
                getHttpHelper().deleteHttpOutboundEntry(routingNodeName,oldRouting.getRouteType());
            success = true;
            if (DEBUG) debug("Routing Node ==> "+routingNodeName+ " is deleted");
        }
        return success;

    }

    /**
     * existsRoutingConnection by name.
     *
     * @param routingNodeName
     * @return boolean
     */
    public synchronized boolean existsRoutingConnection(String routingNodeName)
    {
        return (m_connectionsByNodeName.get(routingNodeName)!=null);
    }

    /**
     * getRoutingConnection by name
     *
     * @see RoutingConnectionInfo
     */
    public synchronized RoutingConnectionInfo getRoutingConnection(String
        routingNodeName)
    {
        RoutingConnectionInfo r = (RoutingConnectionInfo)m_connectionsByNodeName.get
            (routingNodeName);
        if (r == null)
        {
            return null;
        }
        else
        {
            // A clone is handed out so callers cannot change the cached entry.
            return (RoutingConnectionInfo)r.clone();
        }
    }

    /**
     * getRoutingConnections
     *
     * @return vector: a list of routing connections.
     *
     * @see RoutingConnectionInfo
     */
    public synchronized Vector getRoutingConnections()
    {
        Vector routings;
        routings = new Vector(m_connectionsByNodeName.size(),1);
        for (Enumeration entries = m_connectionsByNodeName.elements();
             entries.hasMoreElements();)
            routings.addElement(entries.nextElement());
        return routings;
    }

    /**
     * Serialize the start time, the number of routing connections and
     * each routing connection to the output.
     */
    public synchronized void serialize(DataOutput output) throws IOException
    {
        // It iterates the Hashtable and write one by one.
        // Use each object's serialize method.
        RoutingConnectionInfo routing = null;
        Enumeration entries = m_connectionsByNodeName.elements();
        // Layout is start time, count, then each entry; unserialize reads in exactly this order.
        output.writeLong(m_startTime);
        output.writeInt(m_connectionsByNodeName.size());
        for (;
             entries.hasMoreElements();)
        {
            routing = (RoutingConnectionInfo)entries.nextElement();
            routing.serialize(output);
        }
    }

    /**
     * Unserialize the routing configuration from an input stream.
     * It will recreate the hashtable of routing connections.
     */
    public synchronized void unserialize(DataInput input) throws IOException
    {
        int  size = 0;
        RoutingConnectionInfo routing = null;

        m_startTime = input.readLong();

        // Unserialize the Hashtable of connection info.
        size = input.readInt();
        // Sized at least 101 so small configurations start with room to grow; this replaces the
        // table, and the entries are then set through the usual path so listeners hear of each
        // one.
        m_connectionsByNodeName = new Hashtable(Math.max(size,101));
        for(int i=0;i < size;i++)
        {
            routing = new RoutingConnectionInfo();
            routing.unserialize(input);
            // Each entry is stored as a clone, not the object just read.
            setRoutingConnection(routing);
        }
    }

 public void
    addRoutingConfigListener(IRoutingConfigListener listener)
    {
        int index = -1;

        // Add to the end of the vector. Return the index
        // Make it as a synchronized operation.
        synchronized(m_listeners)
        {
            // Reuses the first free slot so removed listeners leave no permanent gaps; the slot
            // index is the listener's handle for removal.
            index = m_listeners.getFirstEmpty();
            m_listeners.setElementAt(listener , index);
        }

        // Tell the listener about the index
        listener.setRoutingConfigIndex(index);
    }

    public void
    removeRoutingConfigListener(IRoutingConfigListener listener)
    {
        int index = listener.getRoutingConfigIndex();

        synchronized(m_listeners)
        {
            // A negative index means the listener was never added or was already removed, so
            // removal is a no-op.
            if (index < 0)
            {
                return;
            }
            // Sanity check
            if (index >= m_listeners.size() ||
                !listener.equals((IRoutingConfigListener)m_listeners.elementAt(index)))
            {
                throw new EAssertFailure(
                    "Removing routing configuration listener - wrong index ("
                    +index+")");
            }
            // The slot is nulled, not removed, so the indexes held by other listeners stay valid.
            m_listeners.setElementAt(null,index);
        }

        listener.setRoutingConfigIndex(-1);
    }

    private void fireRoutingConfigEvent(
        RoutingConnectionInfo newRouting,
        RoutingConnectionInfo oldRouting)
    {
        IRoutingConfigListener listener = null;
        // Empty slots are skipped; the size is read without the listener lock, so a listener added
        // during firing may be missed.
        int count = m_listeners.size();
        for (int i = 0; i < count; i++)
            if ((listener = (IRoutingConfigListener)
                m_listeners.elementAt(i)) != null)
            {
                listener.IRoutingConfigChanged(newRouting,oldRouting);
            }
    }

    private HttpOutboundHelper getHttpHelper()
    {
        return m_reg.getRouterManager().getHttpHelper();
    }

}
