package progress.message.gr;

import java.util.Enumeration;
import java.util.Hashtable;

import progress.message.broker.Config;
import progress.message.util.DebugState;
import progress.message.zclient.DebugObject;

/***********************************************************
 * Mapping table for global names to routing information.
 ***********************************************************/
public class RouteTable extends DebugObject
{
  /**
   * Maps a hash name to a RouteInfo. For local-node globals the value is the head of a singly
   * linked chain of instances, one per broker name, joined through getNext. Remote entries are
   * stored alone and replaced whole.
   */
  Hashtable  m_hash      = new Hashtable();
  /**
   * Read once when the table is built. Every local-versus-remote decision compares node names
   * against this copy.
   */
  String     m_localNodeName = Config.ROUTING_NODE_NAME;
  /**
   * Keyed by node name followed directly by broker name, with no separator. getRoute reads it
   * lazily.
   */
  Hashtable  m_nodeTable = null;

  // return values from setRoute/removeRoute.
  static public int ADD = 0;
  static public int REPLACE = 1;
  static public int REPLACEBROKER = 2;  // unused. everything is REPLACE
  static public int REMOVE = 3;
  static public int IGNORE = 4;

  public RouteTable (Hashtable x_nodeTable)
  {
    // The debug name is passed only while global debugging is on.
    super(DebugState.GLOBAL_DEBUG_ON ? "RouteTable" : null);
    m_nodeTable = x_nodeTable;
  }

  /**
   * Replaces a route in the table.
   *
   * @param riNew The replacement instance of the global.
   * @param oldNode Affected node.
   *
   * @return One of ADD, REPLACE or IGNORE.
   */

  synchronized public int setRoute(RouteInfo riNew, RouteNodeHolder oldNode)
  {
    // A new hash name is added. A local instance whose broker name is not in the chain is appended
    // at the tail. Otherwise the stored entry, or the matching local instance, is replaced only if
    // riNew is newer, or equally new with fewer hops. With equal timestamps, hops 2 against 3
    // replaces, and 3 against 3 returns IGNORE.
    String hashName = riNew.getHashName();
    boolean sameNode = false;
    RouteInfo riLast = null;
    RouteInfo riPrev = null;

    riPrev = (RouteInfo)m_hash.get(hashName);

    RouteNodeHolder rnh;
    // oldNode takes the remote broker of the head entry. This happens before the local-chain
    // search and the timestamp checks, so it is updated even when the result is IGNORE.
    if ( (oldNode != null) && (riPrev != null) && ((rnh = riPrev.getRemoteNode()) != null) )
    {
	oldNode.setRemoteBroker(rnh.getRemoteBroker());
    }

    if (riPrev == null)
    {
      if (DEBUG)
      {
        if (m_localNodeName.equals(riNew.getNodeName()))
        {
          debug("setRoute: Added a new local global: (" +
                riNew.getGlobalName() + ", " +
                riNew.getNodeName() + ", " +
                riNew.getBrokerName() + ")");
        }
        else
        {
          debug("setRoute: Added a new remote global: (" +
                riNew.getGlobalName() + ", " +
                riNew.getNodeName() + ")");
        }
      }

      riNew.setNext(null);
      m_hash.put(hashName, riNew);
      return ADD;
    }

    // Clear any pending reconcile on the existing route.

    riPrev.clearReconcilePending();

    // Check local names for a match. Local names can be added as multiple
    // instances of the global under the same hashName.

    if (m_localNodeName.equals(riNew.getNodeName()))
    {
      sameNode = true;
      // riLast ends as the instance before the match, or as the tail when nothing matches. It is
      // never null at the append because the head itself did not match.
      for (;
           (riPrev != null) && !(riPrev.getBrokerName().equals(riNew.getBrokerName()));
           riPrev = riPrev.getNext())
      {
        riLast = riPrev;
      };

      if (riPrev == null)
      {
        // No match - we're adding another instance.
        if (DEBUG)
        {
          debug("setRoute: Added a new local global: (" +
                riNew.getGlobalName() + ", " +
                riNew.getNodeName() + ", " +
                riNew.getBrokerName() + ")");
        }
        
        riNew.setNext(null);
        riLast.setNext(riNew);
        return ADD;
      }
    }

    //
    // Check for most recent timestamp
    //


    if ((riNew.getTimestamp()).before(riPrev.getTimestamp()))
    {
      // The current one is more recent.
      return IGNORE;
    }


    //
    // Check for equal timestamps and hops.
    //

    if( riNew.getTimestamp().equals(riPrev.getTimestamp()) &&
        (riNew.getHops() >= riPrev.getHops()))
    {
      // The current is closer, or as close, and as current.
      return IGNORE;
    }

    // Replace it.

    if (!sameNode)
    {
      if (DEBUG)
      {
        debug("setRoute: Replaced a remote global: (" +
              riNew.getGlobalName() + ", " +
              riNew.getNodeName() + ")");
      }
      // A remote replacement drops the old entry entirely.
      m_hash.put(hashName, riNew);
    }
    else
    {
      // The replacement takes over the old instance's place, so the instances after it stay
      // reachable.
      riNew.setNext(riPrev.getNext());
      if (riLast != null)
      {
        if (DEBUG)
        {
          debug("setRoute: Replaced a local global: (" +
                 riNew.getGlobalName() + ", " +
                 riNew.getNodeName() + ", " +
                 riNew.getBrokerName() + ")");
        }
        riLast.setNext(riNew);
        riPrev = null;
      }
      else
      {
        // Do first in route.
        if (DEBUG)
        {
          debug("setRoute: Replaced a local global in the route table: (" +
                riNew.getGlobalName() + ", " +
                riNew.getNodeName() + ", " +
                riNew.getBrokerName() + ")");
        }        
        riPrev = null;
        // The head was replaced, so the table must point at the new head or the chain would still
        // start at the old instance.
        m_hash.put(hashName, riNew);
      }
    }

    return REPLACE;
  }

  /**
   * Removes an instance of a route entry.
   *
   * @param ri A descriptor of the expired entry.
   * @param removeAll A flag denoting whether to delete all global instances
   *                  for this node and broker when encountering a local global.
   *
   * @return One of IGNORE or REMOVE.
   */

  synchronized public int removeRoute(RouteInfo ri, boolean removeAll)
  {
    // With removeAll, or for a remote node, the whole hash entry is dropped, local chain included.
    // An equal timestamp counts as removable; only a stored entry strictly newer than ri survives.
    RouteInfo riPrev = null;
    RouteInfo riLast = null;
    boolean sameNode = false;
    String hashName = ri.getHashName();

    // Is it known?
    riPrev = (RouteInfo)m_hash.get(hashName);
    if (riPrev != null)
    {

      //
      // Process local globals.
      //
      // A null riLast denotes the first instance of the hash.

      riLast = null;
      // removeAll skips the broker-name search, so sameNode stays false and the whole chain is
      // removed below.
      if (m_localNodeName.equals(ri.getNodeName()) && !removeAll)
      {

        sameNode = true;

        //
        // Find the local instance of the global with the same broker name.
        //

        for (riLast = null;
             (riPrev != null) && !(riPrev.getBrokerName().equals(ri.getBrokerName()));
             riPrev = riPrev.getNext())
        { riLast = riPrev; }

        if (riPrev == null)
        {
          if (DEBUG)
          {
            debug("removeRoute: Didn't find a local global: (" +
                  ri.getGlobalName() + ", " +
                  ri.getNodeName() + ", " +
                  ri.getBrokerName() + ")");
          }

          return IGNORE;
       }

      }

      //
      // Remove the entry unless the stored route is newer than the one
      // being removed.
      //

      if ( !ri.getTimestamp().before(riPrev.getTimestamp()) )
      {

	if (DEBUG)
	{
		if (ri.getTimestamp().equals(riPrev.getTimestamp()))
		{
			debug("***** removeRoute; same timestamp  " + ri.getNodeName() + " " + ri.getGlobalName() + " " + 
			ri.getBrokerName() + "  ri.getTimestamp()= " + ri.getTimestamp().getTime() + " riPrev.getTimestamp()= " + 
			riPrev.getTimestamp().getTime());
		}
	}

        //
        // Remove this entry from the hashtable.
        //

        if (!sameNode)
        {
          m_hash.remove(hashName);

          if (DEBUG)
          {
            debug("removeRoute: Removed a global: (" +
                  ri.getGlobalName() + ", " +
                  ri.getNodeName() + ")");
          }
        }
        else
        {
          // Patch in the next one.
          if (riLast != null)
          {
            // Unlinks a middle or tail instance; the head and the table entry stay as they are.
            riLast.setNext(riPrev.getNext());
            if (DEBUG)
            {
              debug("removeRoute: Removed a local global (not first): (" +
                    ri.getGlobalName() + ", " +
                    ri.getNodeName() + ", " +
                    ri.getBrokerName() + ")");
            }
          }
          else
          {
            // Do we re-hash?
            RouteInfo newFirst = riPrev.getNext();
            // The head is being removed, so the table must point to the next instance, or lose the
            // key when this was the only one.
            if (newFirst == null)
            {
              // No more. Drop it entirely from the table.
              m_hash.remove(hashName);
              if (DEBUG)
              {
                debug("removeRoute: Removed last instance of a local global: (" +
                      ri.getGlobalName() + ", " +
                      ri.getNodeName() + ", " +
                      ri.getBrokerName() + ")");
              }
            }
            else
            {
              // Do first on list, and rehash.
              // Patch in the next one.
              m_hash.put(hashName, newFirst);
              if (DEBUG)
              {
                debug("removeRoute: Removed a local global (first instance): (" +
                      ri.getGlobalName() + ", " +
                      ri.getNodeName() + ", " +
                      ri.getBrokerName() + "). New first instance: (" +
                      newFirst.getGlobalName() + ", " +
                      newFirst.getNodeName() + ", " +
                      newFirst.getBrokerName() + ")");
              }
            }
          }
        } // else local global handling

        return REMOVE;
      }

    }

    if (DEBUG)
    {
      // A non-null riPrev here means the stored route was newer than ri.
      if (riPrev != null)
      {
        debug("removeRoute: Ignored a global: (" +
              ri.getGlobalName() + ", " +
              ri.getNodeName() + ", " +
              ri.getBrokerName() + ")");
      }
      else
      {
        debug("removeRoute: Didn't find a global: (" +
              ri.getGlobalName() + ", " +
              ri.getNodeName() + ", " +
              ri.getBrokerName() + ")");
      }
    }

    return IGNORE;

  }

  /**
   * Updates the route table for a failed route.
   *
   * @param riNew Route with matching names.
   * @param riPrev Route which failed.
   * @param riLast Instance before riNew.
   */

  synchronized private void updateFailedRoute(
				RouteInfo riNew,
                           	RouteInfo riPrev,
                          	RouteInfo riLast)
  {
    // riPrev must be the current head and riLast the instance just before riNew, so riLast is
    // never null. Afterwards riNew heads the list, followed by what came after riPrev, with riPrev
    // at the tail. For example, A(failed) B C becomes B C A.
    RouteInfo riNext = null;
    RouteNodeHolder rnh = null;
    String hashName = riPrev.getHashName();

    // Unlink the new route from its current position.
    riLast.setNext(riNew.getNext());

    if (DEBUG)
    {
      debug("updateFailedRoute: Switched from a failed instance of a " +
            "local global: (" +
            riPrev.getGlobalName() + ", " +
            riPrev.getNodeName() + ", " +
            riPrev.getBrokerName() + ") to another instance: (" +
            riNew.getGlobalName() + ", " +
            riNew.getNodeName() + ", " +
            riNew.getBrokerName() + ")");
    }

    // Put the new route at the head of the list.
    riNew.setNext(riPrev.getNext());
    m_hash.put(hashName, riNew);

    // Move the failed route to the end of the list.
    for (riNext = riNew;
         riNext != null;
         riNext = riNext.getNext())
    {
      riLast = riNext;
    }
    // Cleared before appending so the old head cannot link back into the chain.
    riPrev.setNext(null);
    riLast.setNext(riPrev);

  }

  /**
   * Given a hash name, find its global information.
   *
   * @return A RouteInfo instance for this hash, or null.
   */

  synchronized public RouteInfo getRoute(String hashName)
  {	
    // Only local-node entries are checked for failure; a remote entry is returned as stored. In a
    // local chain the first instance whose holder is unknown or not failed is returned and moved
    // to the head. If every instance has failed, the head is returned unchanged.
    RouteInfo riCurrent = (RouteInfo)m_hash.get(hashName);
    RouteInfo riLast;
    RouteInfo riNext;

    //
    // Skip over any suspect routes.
    //

    if (riCurrent != null && riCurrent.getNodeName().equals(m_localNodeName))
    {
      RouteNodeHolder rnh = null;

      for (riNext = riCurrent, riLast = null;
           riNext != null;
           riNext = (riNext.getNext()))
      {

        // Filter out failed peers.
        // Pull up the node info from the node table if we need to.

        rnh = riNext.getRemoteNode();
        if (rnh == null)
        {
          // Once a holder is found it is cached on the RouteInfo, so this lookup stops for that
          // instance.
          rnh = (RouteNodeHolder)m_nodeTable.get(riNext.getNodeName().concat(riNext.getBrokerName()));
          if (rnh != null)
          {
            riNext.setRemoteNode(rnh);
          }
        }

        // An instance with no known holder counts as usable.
        if (rnh == null || !rnh.getFailed())
        {
          break;
        }

        riLast = riNext;

      } // for

      //
      // If we found a new one, return it. Otherwise, use current.
      //

      if (riNext != null)
      {

        // If we are now current, ignore. if not, then replace again.
    
        if (riNext != riCurrent)
        {
          // riLast is non-null here because riNext is not the head.
          updateFailedRoute(riNext, riCurrent, riLast);
        }

        return riNext;
      }
    }
  
    return riCurrent;
    
  }

  /**
   * Not synchronized. The elements are chain heads only; further local instances are reached
   * through getNext.
   */
  public Enumeration getAll()
  {
      return m_hash.elements();
  }
}
