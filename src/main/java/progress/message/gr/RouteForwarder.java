package progress.message.gr;

import com.bradetec.mq.common.runtime.IGlobalQueueRouteData;
import com.bradetec.mq.common.runtime.impl.RuntimeDataFactory;
import com.bradetec.mq.components.BrokerComponent;
import com.bradetec.net.http.HttpRemoteBroker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import progress.message.broker.AgentQueueProcessor;
import progress.message.broker.AgentRegistrar;
import progress.message.broker.Config;
import progress.message.broker.IAgentQueue;
import progress.message.broker.IClientContext;
import progress.message.broker.INeighbor;
import progress.message.broker.IRemoteBroker;
import progress.message.broker.MgramURLHelper;
import progress.message.broker.RoutingConfiguration;
import progress.message.broker.RoutingConnectionInfo;
import progress.message.interbroker.Interbroker;
import progress.message.msg.IMgram;
import progress.message.util.DebugState;
import progress.message.util.QueueUtil;
import progress.message.zclient.DebugObject;

public class RouteForwarder extends DebugObject
{
  // Private Data
  private RouterManager m_rm;
  private RouteTable m_rt;
  private RouteSaver m_rs;
  private RemoteBrokerHelper m_rbHelper = null;
  private Hashtable m_nodeTable;
  private Vector m_advertiseList;
  private String m_localNodeName;
  private int[] m_wildcardDest;

  // Public Data
  public static final String WILDCARD_GLOBAL = "*";
   
  final private boolean DEBUG1 = ((debugFlags & 0x40) > 0);
   
  /* 
   * Create a new instance of RouteForwarder
   *  
  */
  public RouteForwarder(RouterManager m)
  {
    super ( 
             DebugState.GLOBAL_DEBUG_ON ? "RouteForwarder" : null
          );
     
    m_rm=m;
    m_localNodeName = Config.ROUTING_NODE_NAME;
    m_nodeTable = new Hashtable();
    m_rt = new RouteTable(m_nodeTable);
    
    m_advertiseList = new Vector();
     
    // get saved routing table
    
    m_rs = new RouteSaver(AgentRegistrar.getAgentRegistrar());

    m_rs.start();
    
    m_wildcardDest = QueueUtil.queueNameToMatchVector(WILDCARD_GLOBAL);
  }

  /**
   * Used for tracking Http RBs so we can remove them when idle.
   * @param rbHelper The RemoteBrokerHelper that is tracking Http RBs.
   */
  void setRemoteBrokerHelper(RemoteBrokerHelper rbHelper)
  {
	  m_rbHelper = rbHelper;
  }
  
  public void loadSavedRouteTableFromDatastore()
  {
    Vector v = m_rs.getRoutes();

    if (v==null) return;
     
    for(int ix = 0; ix < v.size(); ix++)
    {
      RouteInfo ri = (RouteInfo)v.elementAt(ix);
      RoutingConnectionInfo rci = ri.getConnectionInfo();

      // Saved routes are marked as advertised.
      if (rci != null) { rci.setAdvertised(true); }
      m_rt.setRoute(ri,null);
    }
  }
   
  /**
   * Associates persisted wildcard routes that were sent by a neighbor on the
   * local node, but have no RemoteBroker yet, with that neighbor.
   * In interbroker mode, a route is only associated when the neighbor is the
   * designated outbound broker for the route's node.
   */
  public void processNeighborRoutes()
  {
    RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
    RouteInfo ri = null;
    RouteNodeHolder rnh = null;
    RoutingConnectionInfo rci = null;
    String trackingNodeName = null;
    String outboundBrokerName = null;
    String neighborName = null;
    
    synchronized(m_rt)
    {
      Enumeration routes = m_rt.getAll();
      while (routes.hasMoreElements())
      {
        ri = (RouteInfo)routes.nextElement();
        trackingNodeName = ri.getSendingBrokerName();
        
        if (ri.getNodeName().equals(m_localNodeName)) continue;
        
        // Tracking names of brokers on the local node are the local node name with the broker name
        // appended, so this prefix picks out routes sent by local neighbors. The neighbor name is
        // the part after the prefix; for example, node "N1" and tracking name "N1B2" give neighbor
        // "B2".
        if ((trackingNodeName == null) || 
            (!trackingNodeName.startsWith(m_localNodeName))) continue;
        
        // only the wildcard global is of interest here
        
        if (!ri.getGlobalName().equals(RouteForwarder.WILDCARD_GLOBAL)) continue;
        
        // get routing neighbor node from sending broker name

        neighborName = trackingNodeName.substring(m_localNodeName.length());
        outboundBrokerName = null;
        
        // Check for designated outbound broker in interbroker mode.
        // If this is not the designated outbound broker for the
        // destination node, move on to the next entry.
        
        if (Config.ENABLE_INTERBROKER)
        {
          rci = rc.getRoutingConnection(ri.getNodeName());
          if (rci != null)
            outboundBrokerName = rci.getOutboundBrokerName();
      
          // An empty outbound broker name counts as unset, so every neighbor qualifies.
          if ((outboundBrokerName != null) && (outboundBrokerName.length()!=0))
          {
            if (!outboundBrokerName.equals(neighborName)) continue;
          }
        }

        // see if the routing node is a neighbor, and if it is,
        // associate the route with it.
      
        rnh = lookUpNeighbor(trackingNodeName);
        if (rnh != null) ri.setRemoteNode(rnh);
      }   
    }
  }

  public void onMgram(IRemoteBroker rb, IMgram mg)
  {
    // decode a RouteRequest object from the mgram payload
    
    RouteRequest rr = new RouteRequest();
    
    // The payload is decoded before dispatch; request types 4 and 5 hand the original mgram, not
    // the decoded request, to the clustered queue manager. Unknown types are ignored.
    rr.fromIMgramPayload(mg.getRawBody(),(short)-1);
    
    switch(rr.getRequestType())
    {
      case 1: // advertise
        handleAdvertise(rb,rr);
        break;
         
      case 2: // update
        handleUpdate(rb,rr);
        break;
         
      case 3: // remove
        handleRemove(rb,rr);
        break;

      case 4:
      case 5: // clustered queue requests
    	AgentRegistrar.getAgentRegistrar().getClusteredQueueManager().onMgram(rb, mg);
        break;
    }
  }

  public void handleAdvertise(IRemoteBroker rb,RouteRequest rr)
  {
    RouteInfo ri = null;
    RoutingConnectionInfo rci = null;
    
    boolean sameNode = false, sendOk = false;
    int res;
    String trackingNodeName = rb.getNodeName();

    if (trackingNodeName.equals(m_localNodeName))
    {
      sameNode = true;
      trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
    }
    
    if (DEBUG1)
    {
      if (rb != null)
        debug("handleAdvertise: from RemoteBroker " + rb.getNodeName() + "::" + rb.getBrokerName() +
                      ", advertised route count = " + rr.getInfoCount());
    }

    RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
    Vector advertiseList;
    String outboundBrokerName;

    // whether the route gets associated with the sending broker's node holder
    boolean setNodeInfo;
    // This holder is reused across iterations as an out-parameter of setRoute; its remote broker
    // is cleared at the top of each pass so a broker displaced by an earlier route is not reported
    // again.
    RouteNodeHolder oldNode = new RouteNodeHolder("",null);

    // The loop walks backwards because rr.removeInfo(i) shrinks the request, and going from the
    // end keeps the indexes still to be visited valid.
    for(int i = rr.getInfoCount()-1; i >= 0; i--)
    {
      ri = rr.getInfo(i);
      ri.setHops(ri.getHops()+1);
      ri.setSendingBrokerName(trackingNodeName);
      oldNode.setRemoteBroker(null);

      // set advertised flag on the connection info of advertised routes
          
      rci = ri.getConnectionInfo();
      if (rci != null) rci.setAdvertised(true);

      setNodeInfo = true;

      synchronized(m_rt)
      {
        // ensure the RouteNodeHolder is still valid for this remote broker
        RouteNodeHolder rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
        // An advertise counts only if the node holder still maps to this very RemoteBroker
        // instance. If a newer connection has replaced it, the whole remaining request is dropped,
        // including any routes not yet processed.
        if (rnh == null || rnh.getRemoteBroker() != rb)
        {
          // this is a stale advertise, bail
          if (DEBUG1)
            debug("handleAdvertise: from RemoteBroker " + rb.getNodeName() + "::" + rb.getBrokerName() +
                  "RNH is stale for ri: " + ri + ", RNH: " + rnh);  
          return;
        }

        res = m_rt.setRoute(ri,oldNode);

        
        if (!ri.getNodeName().equals(m_localNodeName))
        {
          rci = rc.getRoutingConnection(ri.getNodeName());
          
          if (rci != null)
          {
            outboundBrokerName = rci.getOutboundBrokerName();
          
            if (Config.ENABLE_INTERBROKER && 
                 outboundBrokerName != null && 
                 outboundBrokerName.length() > 0)
            {
              // With a designated outbound broker set, a route is tied to the sender's node holder
              // only when the sender is that outbound broker (same node), or when this broker is
              // (different node). Either way the route is still stored.
              if (sameNode)
              {
                // check to see if outbound broker is sending broker
                
                if (!outboundBrokerName.equals(rb.getBrokerName()))
                {
                  setNodeInfo = false;
                }
              }
              else
              {
                // check to see if outbound broker is local broker
                if (!outboundBrokerName.equals(Config.BROKER_NAME))
                {
                  setNodeInfo = false;
                }
              }
            }
          }
        }

        if (setNodeInfo) ri.setRemoteNode(rnh);
      } // end sync block
      
      // remove the saved copy of a route that was removed or replaced
        
      if ((res == RouteTable.REMOVE) || (res == RouteTable.REPLACE))
      {
        if (!ri.getNodeName().equals(m_localNodeName))
        {
          m_rs.deleteRouteNode(ri);
        }
        else
        {
          m_rs.deleteRouteBroker(ri);
        }
      }

      if ((res == RouteTable.ADD) || (res == RouteTable.REPLACE))
      {
        if (DEBUG && setNodeInfo) debug("handleAdvertise: set remote node " + trackingNodeName + " for " + ri);
        
        // A route is saved only when it was added or replaced; a REMOVE result deletes it from the
        // store further up and nothing is saved for it.
        m_rs.save(ri);  // save in case of route switch

        // if the route is for the wildcard global queue name,
        // the gs manager should be updated
          
        if (setNodeInfo && ri.getGlobalName().equals(RouteForwarder.WILDCARD_GLOBAL))
        {
          AgentRegistrar.getAgentRegistrar().getGSManager().notifyRemoteNodeWayOutUpdate(ri.getNodeName());
        }
          
        // If we displaced a different RemoteBroker for the route,
        // let the RemoteBrokerHelper know.
          
        if (oldNode.getRemoteBroker() != null)
        {
          AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().notifyNodeUpdate(ri.getNodeName(), oldNode.getRemoteBroker().getNodeName());
        }

        // if sameNode is true, we only keep routes with
        // our node as the origin
        if ((sameNode) && (!ri.getNodeName().equals(m_localNodeName)))
        {
          rr.removeInfo(i);
        }
      }
      else // !(ADD or REPLACE)
      {
        // ignore and remove this route from the request
        rr.removeInfo(i);
      }
    }
    
    // an initial advertise reconciles the routes previously sent by this node
    if (rr.getRequestDate().getTime() == 0)
    {
      rr.setRequestDate(new Date(1));
      deleteUnreconciledRoutes(trackingNodeName);
    }
     
    // don't forward anything if no one is subscribed
     
    advertiseList = m_advertiseList;
    if (advertiseList.size() == 0) return;
     
    // nothing left to forward
     
    if (rr.getInfoCount() == 0) return;
     
    // forward the cleaned up remaining advertise to those who requested update
      
    for (int i=0; i<advertiseList.size(); i++)
    {
      IRemoteBroker rba = (IRemoteBroker) advertiseList.elementAt(i);
      
      sendOk = false;
      
      // same node: broadcast to other nodes
      
      if (sameNode && !rba.getNodeName().equals(m_localNodeName)) sendOk = true;

      // "remote" advertise: forward to the brokers on our node
      
      if (!sameNode && rba.getNodeName().equals(m_localNodeName)) sendOk = true;
      
      if (sendOk)
      {
        // The sender never gets its own advertise back.
        if (rba == rb) continue;
        if (!rba.isConnected()) continue;
        
        rba.sendThrough(rr.getIMgram((short)-1));

      } //  if sendOk
    } // for each in advertiseList
  } // handleAdvertise

  /**
   * Deletes the routes sent by the peer broker trackingNodeName that are
   * still marked for reconcile, i.e. were not advertised again after an
   * update request.
   * 
   * @param trackingNodeName - tracking name of the node the advertise came 
   * from.
   */
  private void deleteUnreconciledRoutes(String trackingNodeName)
  {
    RouteInfo ri = null;
    LinkedList<RouteInfo> removed = new LinkedList<RouteInfo>();
    synchronized(m_rt)
    {
      Enumeration enu = m_rt.getAll();
      int deletedRouteCount = 0;
      while (enu.hasMoreElements())
      {
        ri = (RouteInfo)enu.nextElement();
        // This runs only after requestUpdate has marked this sender's routes, and the routes
        // re-advertised since then no longer carry the mark. Store deletions happen after the lock
        // is released so persistence does not block access to the route table.
        if (ri.getSendingBrokerName().equals(trackingNodeName) && 
            ri.isReconcilePending())
        {
          if (DEBUG) deletedRouteCount++;
          if (DEBUG) 
        	  debug("requestUpdate: deleting unreconciled route " 
        			  + deletedRouteCount + ", global name = " 
        			  + ri.getGlobalName() + ", sent by " 
        			  + ri.getSendingBrokerName());
          int res = m_rt.removeRoute(ri, false);
          if (res == RouteTable.REMOVE)
          {
        	  removed.add(ri);  
          }
        }
      }
    }
    for (RouteInfo ri2 : removed)
    {
      if (!ri2.getNodeName().equals(m_localNodeName))
      {
    	  m_rs.deleteRouteNode(ri2);
      }
      else
      {
        m_rs.deleteRouteBroker(ri2);        
      }
    }
  }

  public void handleUpdate(IRemoteBroker rb, RouteRequest rr)
  {
    if (checkDebugFlags(64) && rb != null) 
      debug("handleUpdate: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName() +
                    " Count: " + rr.getInfoCount());
     
    String trackingNodeName = rb.getNodeName();

    boolean sameNode = false;

    if (trackingNodeName.equals(m_localNodeName))
    {
      sameNode = true;
      trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
    }
    
    IMgram updateRequest = null;

    // extract the saved routing node holder
    
    synchronized(m_rt)
    {
      RouteNodeHolder rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
      
      // the RouteNodeHolder has been removed, so our routing state
      // is no longer valid
      if (rnh == null) return;
       
      // if we are just now establishing the remote broker
      // then we send the node an update request...
    
      if (!rnh.getInitalized())
      {
        rnh.setInitialized(true);
        updateRequest = requestUpdate(rnh);
      }
    } // end sync block
    
    // send the request outside of the critical section. 
    if (updateRequest != null && rb.isConnected())
      rb.sendThrough(updateRequest);
    
    // only include our routes if the requester is on the advertise list
    
    boolean advertise = false;
    
    if (m_advertiseList.contains(rb)) advertise = true;
    
    Date cutoff = rr.getRequestDate();
    
    RouteInfo ri = null;
    
    // setup a new route request object to get all of our global queues
    
    rr = new RouteRequest(1);
    rr.setRequestDate(cutoff);

    // collect the routes newer than the cutoff date that should be
    // advertised to the requester
    
    if (advertise)
    {
      Enumeration enu = null;
      synchronized(m_rt)
      {
        enu = m_rt.getAll();

        while(enu.hasMoreElements())
        {
          ri = (RouteInfo)enu.nextElement();
            
          // Only routes newer than the requester's cutoff are sent. A cutoff of 0 means
          // everything.
          if (cutoff.before(ri.getTimestamp()))
          {
            boolean sendOk = false;
        
            // we're considering the case where the update request
            // came from our node...
          
            if (sameNode)
            {
              // we don't re-advertise routes of our own node or routes
              // sent by brokers on our node
            
              if (!ri.getNodeName().equals(Config.ROUTING_NODE_NAME) &&
                  !ri.getSendingBrokerName().startsWith(Config.ROUTING_NODE_NAME))
              {
                sendOk = true;
         
                if (DEBUG) debug("handleUpdate: cluster advertise of remote global to " + rb.getBrokerName() + " for " + ri);
              }
            }
    
            // otherwise, send over only those routes for globals on
            // our node
          
            else if (ri.getNodeName().equals(m_localNodeName))
            {
              if (DEBUG) debug("handleUpdate: remote advertise to " + rb.getNodeName() + "::" + rb.getBrokerName() + " for " + ri);
             
              sendOk = true;
            }

            if (sendOk)
            {
              // The clone with the incremented hop count is never used; the original ri is what
              // goes into the request.
              RouteInfo riNew = (RouteInfo)ri.clone();
              riNew.setHops(riNew.getHops()+1);
              rr.addInfo(ri);
            }
          } // if advertise should add
        } // for each route
      } // end sync block
        
      // The local global queues are added alongside the routes that passed the cutoff filter.
      advertiseGlobals(rr,rb);
    }


    // for newer client session versions, send a wildcard route for this node
    if (!sameNode)
    {
      // This cast assumes that any broker on another node that reaches here is a RemoteBroker.
      IClientContext cc = ((RemoteBroker) rb).getCC();
      // Peers with client session version 25 or above also get a wildcard route to this broker, so
      // they can route to any global on this node.
      if ((cc != null) && (cc.getClientSessionVer() >= 25))
      {
        // add mapping for local broker on this node.
        RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
        RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);
        ri = new RouteInfo();
        ri.setNodeName(m_localNodeName);
        ri.setGlobalName("*");
        ri.setBrokerName(Config.BROKER_NAME);
        ri.setConnectionInfo(rci);
        rr.addInfo(ri);
      }
    }

    // only send to update requesters if we have routes to give...
     
    if ((rr.getInfoCount() > 0) && (rb.isConnected()))
    {
      // send the advertise as the reply to the update
      rb.sendThrough(rr.getIMgram((short)-1));
    }
  }
   
  public void handleRemove(IRemoteBroker rb,RouteRequest rr)
  {
    if (checkDebugFlags(64) && rb != null) 
      debug("handleRemove: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName() +
                    " Count: " + rr.getInfoCount());

    Vector advertiseList;
    boolean sameNode = false, sendOk = false;
    RouteInfo ri = null;
    int res;
     
    if (rb.getNodeName().equals(m_localNodeName)) sameNode = true;
     
    for(int i = rr.getInfoCount()-1; i >= 0; i--)
    {
      ri = rr.getInfo(i);
      
      // This call is made outside synchronized(m_rt), unlike the route table access in
      // handleAdvertise.
      res = m_rt.removeRoute(ri,false);
      if (res == RouteTable.REMOVE)
      {
        if (!ri.getNodeName().equals(m_localNodeName))
        {
          m_rs.deleteRouteNode(ri);
        }
        else
        {
          m_rs.deleteRouteBroker(ri);
        }
      }
           
      // remove this route from the request
      if ((sameNode) && (!ri.getNodeName().equals(m_localNodeName)))
      {
        rr.removeInfo(i);
      }
    }
    
    // don't forward anything if no one is subscribed
     
    advertiseList = m_advertiseList;
    if (advertiseList.size() == 0) return;
     
    // nothing left to forward
     
    if (rr.getInfoCount() == 0) return;
     
    // forward the cleaned up remaining remove to those who requested update
      
    for (int i=0; i<advertiseList.size(); i++)
    {
      IRemoteBroker rba = (IRemoteBroker) advertiseList.elementAt(i);
      
      sendOk = false;
      
      // remove: broadcast to other nodes
      
      if (sameNode && !rba.getNodeName().equals(m_localNodeName)) sendOk = true;

      // remove: forward the remote node's route list to the brokers on our node
      
      if (!sameNode && rba.getNodeName().equals(m_localNodeName)) sendOk = true;
      
      if (sendOk)
      {
        if (rba == rb) continue;
        if (!rba.isConnected()) continue;
        
        rba.sendThrough(rr.getIMgram((short)-1));
      }
    }
  }

  private RouteNodeHolder lookUpNeighbor(String trackingNodeName)
  {
    IRemoteBroker rb = null;  
    if (Config.ENABLE_INTERBROKER)
    {
      // We are looking at the whole list of interbroker
      // neighbors since we don't really have a
      // way to determine a route's outbound broker.
    
      INeighbor[] narray = null;

      narray = Interbroker.getInterbroker().getAllNeighbors();
      // Only neighbors on the local node are considered, since each neighbor is matched through
      // the local node name followed by its broker name. A match is put into m_nodeTable,
      // replacing any holder already stored under that key, so callers must hold the m_rt lock.
      for(int i = 0; i < narray.length; i++)
      {
        // we have to convert over to get access to the method
        rb = (IRemoteBroker)narray[i];
      
        // the neighbor's tracking node name
        String otherTrackingNodeName = m_localNodeName.concat(rb.getBrokerName());
        
        if (DEBUG) debug("lookUpNeighbor: checking Neighbor " + rb.getBrokerName() + " comparing lookup key " + otherTrackingNodeName + " to requested key " + trackingNodeName);

        // if the requested node is a neighbor node, update the
        // node table with a node holder for this neighbor
        
        if (otherTrackingNodeName.equals(trackingNodeName))
        {
          RouteNodeHolder rnh = new RouteNodeHolder(trackingNodeName,rb);
          m_nodeTable.put(trackingNodeName,rnh);
          return rnh;
          
        } // end mapping the neighbor into the route table
      } // end checking the neighbors

      // unable to find the neighbor with the hashname
      if (DEBUG) debug("lookUpNeighbor: Unable to locate Neighbor broker to perform message routing to match requested: " + trackingNodeName);
      return null;
    } // if interbroker is on
    else
    {
      if (DEBUG) debug("lookUpNeighbor: Unable to locate Neigbor broker to perform message routing.  This broker is not a cluster member.");
    }
    
    return null;
  }
  

  /*
   * This method checks whether a previousRemoteBroker should no longer be used
   * because the outbound broker has changed.
   * 
   * The previousRemoteBroker is stale if:
   *   The local broker is the outbound broker and the previousRemoteBroker is a neighbor on the local node
   *   Another broker is the outbound broker and the previousRemoteBroker does NOT connect to that outboundBrokerName
   *   
   * @param previousRemoteBroker to check
   * @param outboundBrokerName the name of the outboundBrokerName
   * @param outboundIsLocal true if outboundBrokerName is local 
   */
  private boolean isRemoteBrokerStale(IRemoteBroker previousRemoteBroker,
		  String outboundBrokerName, boolean outboundIsLocal)
	  
  {
	  // local outbound broker
	  if (outboundIsLocal)
	  {
		  // stale if previousRemoteBroker is a neighbor on the local node
		  if (previousRemoteBroker.getNodeName().equals(m_localNodeName))
		  {
			  if (DEBUG)
				  debug("getRemoteBroker: ignored previous neighbor IRemoteBroker "
					  + "because outbound broker has changed");
			  return true;
		  } 
	  }
	  // other outbound brokers
	  else
	  {
		  // stale if previousRemoteBroker does NOT connect to outboundBrokerName
		  if (!previousRemoteBroker.getNodeName().equals(m_localNodeName) ||
			  !previousRemoteBroker.getBrokerName().equals(outboundBrokerName))
		  {
			  if (DEBUG)
				  debug("getRemoteBroker: ignored previous IRemoteBroker "
					  + "because outbound broker has changed");
			  return true;
		  } 
	  }
	  return false;
  }
  
  public IRemoteBroker getRemoteBroker(String nodeName, int[] destination, boolean newconnect)
  {
	  return getRemoteBroker(nodeName, destination, null, null, newconnect);
  }
  
  public IRemoteBroker getRemoteBroker(String nodeName, int[] destination, 
		  						       IMgram message, boolean newconnect)
  {
	String httpGroupID = null;
	String httpDestURL = null;
	if (message != null)
	{
		// A ClassCastException, for example when X-HTTP-GroupID is not a String, clears the URL
		// but keeps any group ID already read, and routing goes on without HTTP grouping.
		Hashtable properties = message.getSidebandData().getProperties();
		try 
		{
			httpDestURL = MgramURLHelper.getEffectiveURLDestination(message);
			// the X-HTTP-GroupID property is used as the group ID
			httpGroupID = (String) properties.get("X-HTTP-GroupID");
		}
		catch (ClassCastException e) { httpDestURL = null; }
	}
	return getRemoteBroker(nodeName, destination, httpGroupID, httpDestURL, newconnect);
  }
  
  /** 
   * Map a given destination to a remote broker.  Returns either the remote broker saved
   * for routing to that destination, or a new remote broker created from the routing 
   * node config.
   *
   * @param nodeName routing node name
   * @param destination queue name for the destination
   * @param newconnect specifies that a new connection must be made (or that we must use
   * the neighbor for the destination node)
   * @returns IRemoteBroker object needed to continue routing the message to this destination.
   */
  public IRemoteBroker getRemoteBroker(String nodeName, int[] destination,
		  							   String httpGroupID, String httpDestURL,
		  							   boolean newconnect)
  {
    boolean sameNode = false;
    String hashName = null;

    RouteInfo ri = null;
    RouteNodeHolder rnh = null;
    String outboundBrokerName = null;
    boolean outboundIsLocal = false;
    RoutingConnectionInfo rci = null;
    IRemoteBroker outboundBroker = null;
    IRemoteBroker previousRemoteBroker = null;
    IRemoteBroker rb = null;
    String outboundTrackingNodeName = null;
    String pendingQueueName = null;

    RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();

    String trackingNodeName = nodeName;
    if (!trackingNodeName.equals(m_localNodeName))
    {
      // For non-Sonic routes, the pending queue name is used for tracking
      // the rb in the node table, so that each rb keeps its own pending queue.
    
      rci = rc.getRoutingConnection(nodeName);
      // For non-Sonic routes the pending queue name becomes the node table key, so each HTTP group
      // or URL gets its own RemoteBroker rather than one per node.
      if ((rci != null) && (rci.getRouteType() != RoutingConnectionInfo.ROUTE_TYPE_SONIC))
      {
        pendingQueueName = HttpRemoteBroker.getHTTPDirectPendingQueueName(nodeName,
        		httpGroupID, httpDestURL, rci.groupMessagesByUrl());
      }
        
      if (Config.ENABLE_INTERBROKER)
      {
        if (rci != null)
        {
          outboundBrokerName = rci.getOutboundBrokerName();
        
          if (outboundBrokerName != null)
          {
            if (outboundBrokerName.length() == 0) 
              outboundBrokerName = null;
            
            else
              outboundIsLocal = outboundBrokerName.equals(Config.BROKER_NAME);
          }
        }
        if (DEBUG) debug("getRemoteBroker: outbound broker is: " + outboundBrokerName);
      }
    }
    else
    {
      sameNode = true;
    }
    
    synchronized(m_rt)
    {
      // Get the route for this node/destination pair

      if (destination != null)
      {
        // The route key is the node name followed by each destination int in hex with no
        // separator. For example, node "N" with destination {10, 255} gives "Naff".
        hashName = new String(nodeName);
      
        for(int i = 0; i < destination.length; i++)
        {
          hashName = hashName.concat(Integer.toHexString(destination[i]));
        }
      
        ri = m_rt.getRoute(hashName);
      }
      
      // if we couldn't find a route to the node directly, try the WILDCARD route
      
      if (ri == null)
      {
        hashName = new String(nodeName);
        
        for(int i = 0; i < m_wildcardDest.length; i++)
        {
          hashName = hashName.concat(Integer.toHexString(m_wildcardDest[i]));
        }
        
        if (DEBUG) debug("getRemoteBroker: looking for a wildcard entry for node " + nodeName);
        ri = m_rt.getRoute(hashName);
        if (DEBUG) debug("getRemoteBroker: RouteInfo object for wildcard entry = " + ri);
      }
        
      
      if (DEBUG)
      {
        debug("getRemoteBroker: nodeName = " + nodeName);
        debug("getRemoteBroker: destination = " + destination);
        debug("getRemoteBroker: newconnect flag = " + newconnect);
        debug("getRemoteBroker: hashName = " + hashName);
        debug("getRemoteBroker: RouteInfo object for hashed name = " + ri);
      }

      rnh = null;

      if (sameNode) 
      {
        if (ri == null) 
        {
          if (DEBUG) debug("getRemoteBroker; [node= " + nodeName + " hashname= " + hashName + "] returning null - 1 " + Thread.currentThread().getName());
          return null;
        }
        // On our own node a route is needed to know the target broker, because the tracking key is
        // the node plus that broker's name.
        trackingNodeName = nodeName.concat(ri.getBrokerName());
      }
      else
      {
        if (pendingQueueName != null)
        	trackingNodeName = pendingQueueName; // (This name is unique for each rb)
      }
      
      // The lookup order is: the holder linked to the route, then the node table under the
      // tracking key, then, for our own node only, a neighbor lookup. Each candidate is checked
      // against the outbound broker designation before it is used.
      if (!newconnect)
      {
        if (ri != null)
        {
          rnh = ri.getRemoteNode();
          if (rnh != null)
          {
            if (DEBUG) debug("getRemoteBroker: RouteNodeHolder object for: " + rnh.getRemoteBroker());
            previousRemoteBroker = rnh.getRemoteBroker();
          }
        }

        // ensure that a previous RB from the route is the one for the currently
        // designated outbound broker
        
        if (previousRemoteBroker != null && outboundBrokerName != null)
        {
        	if (isRemoteBrokerStale(previousRemoteBroker, outboundBrokerName, outboundIsLocal))
			  previousRemoteBroker = null;
        }
          
        if (previousRemoteBroker == null)
        {
          rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
          if (rnh != null)
          {
            previousRemoteBroker = rnh.getRemoteBroker();
          }
        }
        
        // ensure that the node holder mapping is also appropriate
        if (previousRemoteBroker != null && outboundBrokerName != null)
        {
          if (isRemoteBrokerStale(previousRemoteBroker, outboundBrokerName, outboundIsLocal))
          {
        	if (DEBUG1) debug("getRemoteBroker: previousRemoteBroker " + previousRemoteBroker +
        		" is stale, cannot use it");
            previousRemoteBroker = null;
          }
        }
      
        // if we still haven't found one and we are going to our own node,
        // check if this is one of our neighbors.
        if (previousRemoteBroker == null) 
        { 
        	 if (sameNode) rnh = lookUpNeighbor(trackingNodeName);
        }
        
        // This can return a holder whose remote broker is null, for example one cleared by
        // cleanUpUnusedHttpRBs, and return null without trying to connect.
        if (rnh != null)
        {
          // associate the node holder with the route info
          // and use its remote broker
        
          if (ri != null) ri.setRemoteNode(rnh);
            
          previousRemoteBroker=rnh.getRemoteBroker();
          
          if (DEBUG) debug("getRemoteBroker: [node= " + nodeName + " hashname= " + hashName + "] returning previousRemoteBroker " + previousRemoteBroker + " " + Thread.currentThread().getName());
          return previousRemoteBroker;
        } // end mapping this rnh to the ri and using it as the previousRemoteBroker
          
        previousRemoteBroker = null;
          
        if (sameNode) 
        {
          if (DEBUG) debug("getRemoteBroker; [node= " + nodeName + " hashname= " + hashName + "] returning null - 2 " + Thread.currentThread().getName());
          return null;
        }
      }
      else
      {
    	// no new connections are created for brokers on our own node

        if (sameNode) 
        {
          if (DEBUG1) debug("getRemoteBroker; [node= " + nodeName + " hashname= " + hashName + "] returning null - 3 " + Thread.currentThread().getName());
          return null;
        }
      }

      // if we made it here, we have a node going to another node and we 
      // need to establish a new connection. If the routing scheme in
      // force is interbroker, we first attempt to see if there is
      // a valid route being used for the designated outbound
      // broker.

      if (DEBUG) debug("getRemoteBroker: [node= " + nodeName + " hashname= " + hashName + "] Either a new connection was requested, or we couldn't find a " + " previously used IRemoteBroker " + " outboundBrokerName = " + outboundBrokerName + " outboundIsLocal = " + outboundIsLocal);

      // When another broker on our node is the outbound broker, traffic is sent through it and no
      // new connection is opened here. If that broker cannot be found, null is returned and the
      // failure is logged.
      if (outboundBrokerName!=null && !outboundIsLocal)
      {
        // use the connection of the node holder for
        // the outbound tracking node for this routing node
        outboundBroker = null;
        outboundTrackingNodeName = m_localNodeName.concat(outboundBrokerName);
        rnh = (RouteNodeHolder)m_nodeTable.get(outboundTrackingNodeName);
        if (rnh != null) 
        {
          outboundBroker = rnh.getRemoteBroker();
        } // end use existing outbound broker
        else
        {
         // check neighbor nodes
         rnh = lookUpNeighbor(outboundTrackingNodeName);
           
         if (rnh == null)
         {
           BrokerComponent.getComponentContext().logMessage("Unable to locate routing broker for routing to node " +
             nodeName + " for local node " + m_localNodeName + ", the expected routing broker was " + outboundBrokerName + "(thread = " + Thread.currentThread().getName() + ")", 2);
           outboundBroker = null;
         }
         else
         {        
           outboundBroker=rnh.getRemoteBroker();
         }
        }
        
        if (DEBUG) debug("getRemoteBroker: [node= " + nodeName + " hashname= " + hashName + "] returning outbound broker: " + outboundBroker + " " + Thread.currentThread().getName());
        return outboundBroker;
      }

      rci = (rc.getRoutingConnection(nodeName));
      boolean isStatic = false;
      if (rci != null && rci.isStaticRouting())
      {
    	  isStatic = true;
      }

      // If this is a dynamic route, use the connection data stored with
      // the route, overridden by the local connection settings.
        
      // RouteInfo ri will be null if this is a remote direct, 
      // so use the broker connection info from the rci lookup above.
      if ((ri != null) && (!isStatic))
      {
        RoutingConnectionInfo ri_rci=(ri.getConnectionInfo());
        if (ri_rci != null)
        {
          overrideAdvertisedConnectionInfo(ri_rci,rci);
          rci=ri_rci;
        }
      }
        
      if (rci == null)
      {
        if (DEBUG) debug("getRemoteBroker; [node= " + nodeName + " hashname= " + hashName + "] returning null - 4 " + Thread.currentThread().getName());
        return null;
      }
           
      // create the new remote broker
        
      rb = m_rm.createRemoteBroker(rci, trackingNodeName);
	  
      rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
      if (rnh == null) // add a new node map
      {
    	// add a Http RB to the removal thread pool
    	if ((rb != null) && rb.isHttp())
    	{
    		// Idle HTTP brokers are pruned from the table before a new one is added, so the table
    		// does not keep growing with HTTP connections.
    		cleanUpUnusedHttpRBs();
    		m_rbHelper.addHttpRemoteBroker((HttpRemoteBroker)rb);
    	}
    	
        rnh = new RouteNodeHolder(trackingNodeName,rb);
        if (DEBUG1) debug("getRemoteBroker: Adding new rnh to node table: " + rnh);
        m_nodeTable.put(trackingNodeName,rnh);
      }
      else // replace the rb in the map
      {
    	// remove Http RB from the removal thread pool
    	IRemoteBroker oldRB = rnh.getRemoteBroker();
    	// The HTTP idle-removal tracking is kept in step with what the holder points to: the old
    	// broker is dropped from it and the new one is added.
    	if ((oldRB != null) && oldRB.isHttp())
     		m_rbHelper.removeHttpRemoteBroker((HttpRemoteBroker)oldRB);
     	
        	// add Http RB to the removal thread pool
        	rnh.setRemoteBroker(rb);
          if ((rb != null) && rb.isHttp())
          	 m_rbHelper.addHttpRemoteBroker((HttpRemoteBroker)rb);
          	
          if (DEBUG1) debug("getRemoteBroker: replaced remote broker: " + rnh);

      }
      
    } // end sync block
    
    if (DEBUG) debug("getRemoteBroker: [node= " + nodeName + " hashname= " + hashName + "] returning new remote broker: " + rb + " " + Thread.currentThread().getName());
    return rb;
  } // getRemoteBroker

  private void cleanUpUnusedHttpRBs()
  {
	  RouteNodeHolder nodeHolder = null;
	  IRemoteBroker irb = null;
	  HttpRemoteBroker hrb = null;
	  synchronized (m_rt)
	  {
		  // Allow these to be cleaned up even if we didn't get a chance to make
		  // sure the rb is connected.  if we bail on this one because its been 
		  // removed, getRemoteBroker will get it on the next connect,
		  // or if stale, it will create a new RB...
		  Iterator it = m_nodeTable.values().iterator();
		  while (it.hasNext())
		  {
			  nodeHolder = (RouteNodeHolder)it.next();
			  irb = nodeHolder.getRemoteBroker();
			  // make sure no one is waiting for this rb, then remove it
			  if ((irb != null) && irb.isHttp())
			  { 
				  hrb = (HttpRemoteBroker) irb;
				  // Only brokers that report isOkToRemove are unlinked; one still in use stays
				  // mapped.
				  if (hrb.isOkToRemove())
				  {
					  nodeHolder.setRemoteBroker(null);
					  it.remove();
					  m_rbHelper.removeHttpRemoteBroker(hrb);
				  }
			  }
		  }
	  }
  }
  
  void overrideAdvertisedConnectionInfo(RoutingConnectionInfo advertisedRCI,
      RoutingConnectionInfo localRCI)
  {
    // With no local config for the node, a default idle timeout and the "AUTHENTICATED" user name
    // are applied, and routes learned through this connection are not forwarded further.
    if (localRCI != null)
    {
      advertisedRCI.setTimeout(localRCI.getTimeout());
      advertisedRCI.setForwardRoutings(localRCI.isForwardRoutings());
      advertisedRCI.setUserName(localRCI.getUserName());
      advertisedRCI.setPassword(localRCI.getPasswordBytes());
    }
    else
    {
      // set as a normal user auth
      advertisedRCI.setTimeout(Config.CONNECT_IDLE_TIMEOUT);
      advertisedRCI.setForwardRoutings(false);
      advertisedRCI.setUserName("AUTHENTICATED");
    }
  }

  // thread safe creation of RNH for remote broker object
  public void onNewConnection(IRemoteBroker rb, boolean inbound)
  {
    boolean sameNode = false;
    
    if (checkDebugFlags(64) && rb != null) debug("onNewConnection: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName());
     
    String routeNodeName = rb.getNodeName();
    String trackingNodeName = routeNodeName;

    if (trackingNodeName.equals(m_localNodeName))
    {
      trackingNodeName = trackingNodeName.concat(rb.getBrokerName());
    }
    
    RouteNodeHolder rnh = null;
    IMgram updateRequest = null;
    IRemoteBroker oldrb = null;
    
    synchronized(m_rt)
    {
      rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
      if (rnh == null)
      {
        rnh = new RouteNodeHolder(trackingNodeName,rb);
        if (DEBUG1) debug("onNewConnection: adding to node table: " + rnh);
        m_nodeTable.put(trackingNodeName,rnh);
      }
      else // previous node entry, check to see if it differs from new rb
      {
        if (rnh.getRemoteBroker() != null && 
            rnh.getRemoteBroker() != rb &&
            rnh.getRemoteBroker().isConnected())
        {
          // track the previous connected rb of a remote node
          // so it can be cleaned up

          if (trackingNodeName.equals(routeNodeName))
          {
            oldrb = rnh.getRemoteBroker();
          }

          
          // This may result in two RNHs being created for the same
          // connection in the case that the semaphore was blocking
          // on connection setup.  We may want to check the connection
          // ids of the rbs here to see if this happens (it is not an
          // error) for firing off a sync notification
          
          if (DEBUG1) debug("onNewConnection: inbound= " + inbound + " ***** replacing connected rb in rnh; currentRNH: " + rnh + " NEW RemoteBroker= " + rb + " oldCCid==newCCid? " + (rnh.getRemoteBroker().getClientID() == rb.getClientID()));
          rnh.setFailed(false);
          rnh.setRemoteBroker(rb); // ensure new mapping persists
        }
        else
        {
          rnh.setFailed(false);
          rnh.setRemoteBroker(rb); // ensure new mapping persists
        }
      }
      
      // An outbound connection waits for the peer's first update before it requests one back,
      // through handleUpdate. An inbound connection asks right away.
      if (!inbound)
      {
        rnh.setInitialized(false);
      }
      else
      {
         // request the update now instead of on reply
         rnh.setInitialized(true);
         updateRequest = requestUpdate(rnh);
      }
    }
    
    boolean advertise = false;
    
    if (m_localNodeName.equals(routeNodeName)) 
    {
      sameNode = true;
      advertise = true;
    }
    else
    {
       // if this connection is not on the local node and it
       // does not forward routings, we don't add this broker
       // to the advertise list
       RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
       RoutingConnectionInfo rci = rc.getRoutingConnection(routeNodeName);
       // A broker on another node joins the advertise list only if its connection config has
       // forwarding of routings enabled; otherwise any existing entry for it is removed.
       if ((rci != null) && (rci.isForwardRoutings()))
       {
         advertise = true;
       }
    }
    
    // update the advertise list with the new rb
    
    boolean needsRemoval = false;
    boolean updated = false;
    
    synchronized(m_advertiseList)
    {
      IRemoteBroker trb = null;
      for(int i = m_advertiseList.size()-1; i >= 0; i--)
      {
        trb = (IRemoteBroker)m_advertiseList.elementAt(i);
        // The advertise list holds at most one entry per node and broker name pair; a reconnecting
        // broker replaces its old entry in place rather than being appended a second time.
        if (trb.getNodeName().equals(rb.getNodeName()) && trb.getBrokerName().equals(rb.getBrokerName()))
        {
          if (advertise)
          {
            updated = true;
            m_advertiseList.setElementAt(rb,i);
          }
          else
          {
            needsRemoval = true;
          }
        }
      }
    
      if (needsRemoval)
      {
        // A new Vector is built and swapped in rather than removing in place, so readers that
        // copied the m_advertiseList reference without holding its lock keep iterating a list that
        // does not change under them. The copy is filled in reverse, so the order of the kept
        // entries is reversed.
        Vector newList = new Vector(m_advertiseList.size());
        for(int i = m_advertiseList.size()-1; i >= 0; i--)
        {
          trb = (IRemoteBroker)m_advertiseList.elementAt(i);
          if (!(trb.getNodeName().equals(rb.getNodeName())) || !(trb.getBrokerName().equals(rb.getBrokerName())))
          {
            newList.addElement(trb);
          }
        }
        // After this assignment, later synchronized(m_advertiseList) blocks lock the new Vector,
        // not the one this block holds.
        m_advertiseList = newList;
      }
      else if (advertise && !updated)
      {
        m_advertiseList.addElement(rb);
      }
    }
    
//    Notify the RemoteBrokerHelper that the routes may need to 
//    be relinked to us. Only notify if not a broker on the local node
    if (!sameNode)
    {
      AgentRegistrar.getAgentRegistrar().getQueueProc().getRemoteBrokerHelper().notifyNodeUpdate(rb.getNodeName(), rb.getNodeName());
    }
   
    // Send the update request if we created it and the rb is still connected.
    
    if (updateRequest != null && rb.isConnected()) rb.sendThrough(updateRequest);

    // clean up of the previous rb of the node
    
    if (oldrb != null)
    {
      // schedule for deletion outside the mutex,
      // delegating to the idle time out mechanism
      m_rm.prepareForIdleTimeout(oldrb);
    }

  }

  /**
    * Advertises a new global queue on this node to all subscribed brokers.
    */
   public void onNewGlobal(String globalName)
   {
     if (checkDebugFlags(64)) debug("onNewGlobal: global name is " + globalName);
      
     // don't do anything if no one has subscribed
     
     Vector advertiseList = m_advertiseList;
     if (advertiseList.size() == 0) return;
     
     IRemoteBroker rba = null;
     RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
     RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);
     
     RouteRequest rr = new RouteRequest(1);
     RouteInfo ri = new RouteInfo();
     
     ri.setGlobalName(globalName);
     ri.setNodeName(m_localNodeName);
     ri.setBrokerName(Config.BROKER_NAME);
     ri.setConnectionInfo(rci);
     rr.addInfo(ri);
     for (int j=0; j<advertiseList.size(); j++)
     {
       rba = (IRemoteBroker)advertiseList.elementAt(j);
       if (rba.isConnected())
       {
         // blanket advertise to all subscribed nodes
         rba.sendThrough(rr.getIMgram((short)-1));
       }
     }
   }
   
   public void onRemoveGlobal(String nodeName, String globalName)
   {
	  onRemoveGlobal(nodeName, globalName, false);
   }
   
   public void onRemoveGlobal(String nodeName, String globalName, boolean isDestination)
   {
     if (checkDebugFlags(64)) debug("onRemoveGlobal: node name is " + nodeName + ", global name is " + globalName + ", isDestination is " + isDestination);      

     RouteInfo ri = null;
     int res;
     
     // remove this information from our route table
     
     ri = new RouteInfo();
     ri.setGlobalName(globalName);
     ri.setNodeName(nodeName);
     ri.setBrokerName(Config.BROKER_NAME);
     
     res = m_rt.removeRoute(ri,isDestination);

     // cached routes for globals are ok to delete.
     if (res == RouteTable.REMOVE)
     {
       // Removals for routes on other nodes, or for destination routes, use the per-node store
       // entry; other local routes use the per-broker entry.
       if (!(nodeName.equals(m_localNodeName)) || isDestination)
       {
         m_rs.deleteRouteNode(ri);
       }
       else
       {
         m_rs.deleteRouteBroker(ri);
       }
     }     
     
     // don't do anything if no one has subscribed
     
     Vector advertiseList = m_advertiseList;
     if (advertiseList.size() == 0) return;
     
     RouteRequest rr = new RouteRequest(3);
     rr.addInfo(ri);
     
     // A destination removal on our own node is not broadcast anywhere. Other destination removals
     // go only to brokers on our node.
     if (isDestination && ri.getNodeName().equals(m_localNodeName))
     {
       return;
     }
     
     // send the remove request to all those who
     // subscribed to our advertise list (if not destination)
     // or only to the brokers on our node (if destination)
     
     IRemoteBroker rba = null;
     
     for (int j=0; j<advertiseList.size(); j++)
     {
       rba = (IRemoteBroker)advertiseList.elementAt(j);
              
       if (isDestination)
       {
         if (rba.getNodeName().equals(m_localNodeName))
         {
           if (!rba.isConnected()) continue;
          
           // send route remove
           rba.sendThrough(rr.getIMgram((short)-1));
         }
       }
       else
       {
         if (!rba.isConnected()) continue;
        
         // send route remove
         rba.sendThrough(rr.getIMgram((short)-1));
       }
     }
   }
   
   // the route info objects in the route table are checked directly,
   // so the links to the failed node holder can be broken
   
  public void onRoutePathFailure(String nodeName, String brokerName)
  {
    RouteInfo ri = null;
    RouteInfo riNext = null;
    RouteNodeHolder rnh = null;
    String trackingNodeName = null;

    trackingNodeName = nodeName;
    if (trackingNodeName.equals(m_localNodeName))
    {
      trackingNodeName = trackingNodeName.concat(brokerName);
    }

    synchronized(m_rt)
    {
      rnh = (RouteNodeHolder)m_nodeTable.get(trackingNodeName);
      
      // not found
      if (rnh == null) return;
         
      // Mark this routing node so routes are not associated with it.
      
      rnh.setFailed(true);
      if (checkDebugFlags(64)) debug("onRoutePathFailure: marked " + rnh.getTrackingNodeName() + " as failed");
      
      // Rip out all links to the routing node.  This avoids cycles in message
      // forwarding.
      
      Enumeration routes = m_rt.getAll();
      while(routes.hasMoreElements())
      {
        ri = (RouteInfo)routes.nextElement();
        riNext = ri;
        
        // Each table entry can head a chain of routes, and every link in the chain is checked.
        while (riNext != null)
        {
          if (riNext.getRemoteNode() == rnh)
          {
            // don't null the local broker from our sending node
            if (!(riNext.getNodeName().equals(m_localNodeName)) ||
                (!riNext.getBrokerName().equals(brokerName))) 
            {
              riNext.setRemoteNode(null);
           
              if (DEBUG1) debug("onRoutePathFailure: Decoupled global (" + riNext.getGlobalName() + ", " + riNext.getNodeName() + ", " + riNext.getBrokerName() + ") from " + rnh.getTrackingNodeName());
            }
          } // if disconnect is called for
          riNext = riNext.getNext();
        } // while processing chained route
      } // while processing routes
    }
  }

  public void advertiseGlobals(RouteRequest rr, IRemoteBroker rb)
  {
    IAgentQueue iaq = null;
    String globalName = null;
    RoutingConfiguration rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
    RoutingConnectionInfo rci = rc.getRoutingConnection(m_localNodeName);
    RouteInfo ri = null;
    
    AgentQueueProcessor aqp = AgentRegistrar.getAgentRegistrar().getQueueProc();
    
    Enumeration enu = aqp.getGlobalQueues();
    
    while(enu.hasMoreElements())
    {
      iaq = (IAgentQueue)enu.nextElement();
      globalName = iaq.getQueueName();
      
      ri = new RouteInfo();
      ri.setGlobalName(globalName);
      ri.setNodeName(m_localNodeName);
      ri.setBrokerName(Config.BROKER_NAME);
      
      // include our connection info so the peer can connect
      // to this node
      ri.setConnectionInfo(rci);
      
      rr.addInfo(ri);
    }
  }
   
  /**
    * Marks the routes sent by the remote broker of the given node holder for
    * reconcile (wildcard routes from brokers on our node are associated with
    * the node holder instead) and returns an initial update request mgram.
    */
   public IMgram requestUpdate(RouteNodeHolder rnh)
   {
     RouteInfo ri = null;
     RoutingConfiguration rc;
     RoutingConnectionInfo rci = null;
     IRemoteBroker rb = rnh.getRemoteBroker();

     if (checkDebugFlags(64) && rb != null) debug("requestUpdate: Remote Broker is " + rb.getNodeName() + "::" + rb.getBrokerName());
     
     String routeNodeName = rb.getNodeName();
     String trackingNodeName = routeNodeName;
     
     if (trackingNodeName.equals(m_localNodeName))
     {
       String brokerName = rb.getBrokerName();
       trackingNodeName = trackingNodeName.concat(brokerName);
     }
     

     // Mark the routes from this node for reconcile,
     // except for the wildcard routes from brokers on the local node
     
     Enumeration enu = m_rt.getAll();
     int updatedRouteCount=0;
     
     rc = AgentRegistrar.getAgentRegistrar().getRoutingConfig();
     
     while(enu.hasMoreElements())
     {
       ri = (RouteInfo)enu.nextElement();

       if (ri.getSendingBrokerName().equals(trackingNodeName))
       {
         // The wildcard routes from local neighbors are not marked for reconcile, so the initial
         // advertise does not delete them. They are only linked to this holder, under the same
         // outbound broker rule used in processNeighborRoutes.
         if (m_localNodeName.equals(rb.getNodeName()) && 
             ri.getGlobalName().equals(WILDCARD_GLOBAL))
         {
           // In interbroker mode the rnh is only set for the route
           // if the remote broker is the outbound broker.
           
           if (ri.getRemoteNode() == null)
           {
             String outboundBrokerName=null;
            
             if (Config.ENABLE_INTERBROKER)
             {
               rci = rc.getRoutingConnection(ri.getNodeName());
               if (rci != null)
                 outboundBrokerName = rci.getOutboundBrokerName();
             }
            
             if ((outboundBrokerName == null) ||
                 (outboundBrokerName.length() == 0) ||
                 (outboundBrokerName.equals(rb.getBrokerName())))
             {
               ri.setRemoteNode(rnh);
               if (DEBUG1) debug("requestUpdate set RNH for ri: "  + ri);
             }
           }
         }
         else
         { // mark all others for reconcile
	           if (DEBUG)
	           {
	             updatedRouteCount++;
	             debug("requestUpdate: marked route " + updatedRouteCount + " for reconcile, global name = " + ri.getGlobalName() + ", sent by " + ri.getSendingBrokerName());
	           }
	           ri.setReconcilePending();
         }
       }
     } // end while going through routes 
     
     // an update request dated 0 asks for an initial advertise
     RouteRequest rr = new RouteRequest(2);
     rr.setRequestDate(new Date(0));
     return rr.getIMgram((short)-1);
   }
  
  public RouteSaver getRouteSaver() { return m_rs; }

  public boolean lookupGlobalDestination(String nodeName, int[] destination)
  {
    boolean exists = false;
    String hashName = null;

    if (destination != null)
    {
      hashName = new String(nodeName);
      
      for(int i = 0; i < destination.length; i++)
      {
        hashName = hashName.concat(Integer.toHexString(destination[i]));
      }
      
      // Only an exact match counts here; unlike getRemoteBroker, the wildcard route is not tried,
      // and a null destination always gives false.
      RouteInfo ri = m_rt.getRoute(hashName);

      if (ri != null) exists = true;
    }
    return exists;
  }
  
  public Vector getRouteInfoList()
  {
    if (DEBUG) debug("getRouteInfoList:");
    
    Vector routes = new Vector();
    RouteInfo ri;
    
    synchronized(m_rt)
    {
      Enumeration enu = m_rt.getAll();
      while(enu.hasMoreElements())
      {
        ri = (RouteInfo)enu.nextElement();
        // Wildcard routes are internal and are left out of the listed routes.
        if (!ri.getGlobalName().equals(WILDCARD_GLOBAL))
        {
          if (DEBUG) debug("getRouteInfoList: adding " + ri.getGlobalName());
          routes.addElement(ri);
        }
      }
    }

    return routes;
  }
  
  public void stopRouteSaver()
  {
      if (m_rs != null) m_rs.shutdown();
  }

  public ArrayList getGlobalQueueRoutes(String prefix)
  {
    ArrayList routes = new ArrayList();
    RouteInfo info;
    boolean useFilter =
                ((prefix != null) && (prefix.length()>0)) ? true : false;
    IGlobalQueueRouteData advertisement;
    
    Enumeration enu = getRouteInfoList().elements();
    while(enu.hasMoreElements())
    {
      info = (RouteInfo)enu.nextElement();
      String node = info.getNodeName();
      
      if (useFilter)
      {
        if (!node.startsWith(prefix)) continue;
      }
      advertisement = RuntimeDataFactory.createGlobalQueueRouteData(
                node,
                info.getGlobalName());
      routes.add(advertisement);
    }
    
    return routes;
  }

  public void deleteGlobalQueueRoutes(ArrayList globalQueueRoutes)
  {
    Iterator iterator = globalQueueRoutes.iterator();
    while (iterator.hasNext())
    {
      IGlobalQueueRouteData route = (IGlobalQueueRouteData)iterator.next();
      // Each entry is removed as a destination route.
      onRemoveGlobal(route.getRoutingNode(), route.getGlobalQueueName(),true);
    }
  }

}
