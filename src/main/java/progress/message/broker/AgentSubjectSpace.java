/*
 * Maintains the broker's subject table of subscriptions, group subscriptions, security policies
 * and routing reverse-lookup entries, building on SubjectSpace pattern matching. Match objects
 * added for multi-subjects are also kept in a set, so getAllSubscriptions reports each of them
 * once and expands groups into their consumer subscriptions. loadPolicies fills the table from the
 * registrar's SecurityBean, and security events later apply their changes back through
 * securityUpdate. Routing configuration changes swap a node's reverse-lookup entry, whose subject
 * is derived from its HTTP connection URLs; Sonic routes are skipped.
 */
package progress.message.broker;

import com.bradetec.mq.components.BrokerComponent;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import progress.message.client.EInvalidSubjectSyntax;
import progress.message.resources.prMessageFormat;
import progress.message.security.SecurityBean;
import progress.message.security.SecurityEvent;
import progress.message.security.SecurityListener;
import progress.message.util.DebugState;
import progress.message.util.DraDestUtil;
import progress.message.zclient.ISubject;
import progress.message.zclient.ISubjectMatchObject;
import progress.message.zclient.QOP;
import progress.message.zclient.Subject;
import progress.message.zclient.SubjectLevel;
import progress.message.zclient.SubjectSpace;

/**
 * Subscription/pattern matching for regular agents as well as groups
 * 
 */
public final class AgentSubjectSpace
  extends SubjectSpace
  implements SecurityListener,IRoutingConfigListener
{
  /**
   * Match objects registered through multi-subject adds; getAllSubscriptions skips their
   * per-subject copies and reports each one once from this set instead.
   */
  private final HashSet m_multiSubjectObjects = new HashSet();

  public AgentSubjectSpace()
  {
    // Initial and maximum subject cache sizes come from the broker Config constants.
    super(Config.DEFAULT_BROKER_SUBJECT_CACHE,Config.MAX_BROKER_SUBJECT_CACHE);
    if (DebugState.GLOBAL_DEBUG_ON)
      debugName("AgentSubjectSpace");
  }

  /**
   * 
   * remove a subscription specified by a pattern and client
   * 
   * @param subject the subject the client is subscribed to 
   * @param client  the client to unsubcribe
   * 
   * @return        the client's subscription for this pattern.
   */

  public synchronized ISubjectMatchObject removeSubscription(ISubject subject, IClientContext client)
  {
    //check for a multi-subject
    ISubjectMatchObject removed = null;
    if (subject.isMultiSubject())
    {
  		// Each component subject is removed recursively for this client, and the last non-null
  		// result is returned; if no component held a subscription, the set is left unchanged and
  		// null is returned.
  		for (Iterator i = subject.getMultiSubjects();i.hasNext();)
  		{
  			ISubjectMatchObject result = removeSubscription((ISubject)i.next(),client);
  			if (result != null)
  				removed = result; // return last one
  		}
  		
  		if (removed != null)
  			m_multiSubjectObjects.remove(removed);
  		
  		return removed;
    }
    
    // An unknown pattern has nothing to remove, so the cache is not touched.
    SubjectLevel level = (SubjectLevel)m_subjectTable.m_expressions.get(subject.getLookupName());
    if (level == null)
      return null;

  	Vector objects = level.getLocalValues();
  	if (objects == null)
  		return null;
  	
  	// Scans from the end and stops at the first BrokerSubscription whose client is this exact
  	// instance, so only one subscription per call is removed; other object types at the level are
  	// never removed here.
  	for (int i = objects.size()-1;i >= 0;i--)
  	{
  		Object o = objects.elementAt(i);
  		
  		if (!(o instanceof BrokerSubscription))
  			continue;

  		if (((BrokerSubscription)o).getClient() == client)
  		{
  			removed = (ISubjectMatchObject)o;
  			if (DEBUG)
  				debug("removing object " + objects.elementAt(i) + " from pattern " + subject);
  			objects.removeElementAt(i);
  			break;
  		}
  	}

    // The subject leaves the table only when both its local and its global values are empty, and
    // the cache is reset. Otherwise the entry stays, and the cache version is bumped instead of
    // clearing the cache.
    if (objects.isEmpty() && (level.getGlobalValues() == null || level.getGlobalValues().isEmpty()))
    {
      m_subjectTable.removeSubject(subject);
      resetCache();
    }
    else
      incrementCacheVersion();

    if (DEBUG)
      debug("removed: " + removed + " pattern " + subject + " now has " + objects.size()+ " matches");
    

		return removed;
  }
  
  public void batchFlagsDirty()
  {
    // do nothing for this subject space
  }
  
  public final void resetCache()
  {
    super.resetCache();
  }

  
  /**
   * Builds a new Vector on each call, so the returned enumeration is a snapshot; for example, a
   * group with two consumers adds two entries rather than the group itself.
   */
  Enumeration getAllSubscriptions()
  {
    Enumeration allSubs = m_subjectTable.getLocalObjects();
    Vector brkrSubs = new Vector();
    // create a new list which does group->consumer translation
    while (allSubs.hasMoreElements())
    {
      Object o = allSubs.nextElement();
      
      // multi-subject objects are added once, from the set below
      if (m_multiSubjectObjects.contains(o))
      	continue;
      
      if (o instanceof GroupSubscription)
      {
        GroupSubscription group = (GroupSubscription)o;
        // append consumer subscriptions
        group.appendAllSubscriptions(brkrSubs);
      }
      else 
        brkrSubs.add(o);
    }
    
    // Second pass: every multi-subject object is added here exactly once, with the same group
    // expansion as above.
    Iterator msLocalObjects = m_multiSubjectObjects.iterator();
    while (msLocalObjects.hasNext())
    {
      Object o = msLocalObjects.next();
      
      if (o instanceof GroupSubscription)
      {
        GroupSubscription group = (GroupSubscription)o;
        // append consumer subscriptions
        group.appendAllSubscriptions(brkrSubs);
      }
      else 
        brkrSubs.add(o);
    }
    
    return brkrSubs.elements();
  }

  /**
   * Load all security policies (QOPs and ACL entries) into this subject space.
   */
  public synchronized void loadPolicies()
  {
    SecurityBean secbean = AgentRegistrar.getAgentRegistrar().getSecurityBean();

    //iterate through secured subjects

    Vector subjects = secbean.getSecureSubjects();
    int size = subjects.size();

    // For each secured subject, its QOP (if any) and each of its ACL entries are put under one
    // Subject object.
    for (int i = 0; i < size; i++)
    {
      String subject = (String) subjects.elementAt(i);

      ISubject so = new Subject(subject);

      //get the QOP for this subject, if any

      QOP q = secbean.getQOP(subject);
      if (q != null)
      {
        try
        {
          put(so, q);
        }
        catch (EInvalidSubjectSyntax e)
        {
          // A subject with invalid syntax is logged at level 2, and the loop goes on, so one bad
          // subject does not stop the remaining policies from loading.
          BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR036") + subject, 2);
        }
      }

      Vector acls = secbean.getAclEntries(subject);

      for (int j = 0; j < acls.size(); j++)
      {
        SubjectAclEntry sae = (SubjectAclEntry) acls.elementAt(j);

        try
        {
          put(so, sae);
        }
        catch (EInvalidSubjectSyntax e)
        {
          BrokerComponent.getComponentContext().logMessage(prAccessor.getString("STR037") + subject, 2);
        }
      }
    }
  }

  public synchronized void securityUpdate(SecurityEvent evt)
  {
    if (DEBUG)
      debug("got security event: " + evt);

    // The event applies its own changes to this space while the lock is held, so they do not
    // interleave with removals or policy loading.
    evt.updateSubjectSpace(this);
  }
  
  private synchronized void onNewRoutingNode( ISubject subject, ISubjectMatchObject object )
  {
    try
    {
      // The success message is logged only after put returns; on invalid syntax, the node name and
      // its connection URLs are logged at level 2 instead.
      put(subject, object);
      
      Object[] parameters = new Object[] {
          ((RoutingConnectionInfo)object).getRoutingNodeName(),
          subject
        };
      String info = prMessageFormat.format(prAccessor.getString("ADD_REVERSE_LOOKUP_ROUTING_NODE"),
                                           parameters);
      BrokerComponent.getComponentContext().logMessage(info, 3);
    }
    catch (EInvalidSubjectSyntax e)
    {
      RoutingConnectionInfo rn = (RoutingConnectionInfo)object;
      
      Object[] parameters = new Object[] {
          rn.getRoutingNodeName(),
          rn.getConnectionURLs()
        };
      String info = prMessageFormat.format(prAccessor.getString("INVALID_ROUTING_DESTINATION_FOR_REVERSE_LOOKUP"),
                                           parameters);
      BrokerComponent.getComponentContext().logMessage(info, 2);
    }   
  }
  
  private synchronized void onRemoveRoutingNode( ISubject subject, ISubjectMatchObject object )
  {
    Object[] parameters = new Object[] {
        ((RoutingConnectionInfo)object).getRoutingNodeName()
      };
    String info = prMessageFormat.format(prAccessor.getString("REMOVE_REVERSE_LOOKUP_ROUTING_NODE"),
                                         parameters);
    BrokerComponent.getComponentContext().logMessage(info, 3);
    
    // The entry is removed before the cache is reset, so later lookups cannot return the removed
    // routing node.
    removeSubjectObject(subject, object);
    
    resetCache();
  }
  
  public String toString()
  {
    return "AgentSubjectSpace";
  }

  protected final void onAddMultiSubjectObject(ISubjectMatchObject o)
  {
    // Keeps m_multiSubjectObjects in step with multi-subject adds; the matching remove hook below
    // drops the object again.
    m_multiSubjectObjects.add(o);
  }

  protected void onRemoveMultiSubjectObject(ISubjectMatchObject o)
  {
    m_multiSubjectObjects.remove(o);
  }

  public void IRoutingConfigChanged(RoutingConnectionInfo newRouting, RoutingConnectionInfo oldRouting)
  {
    String subject = null;
    // The old entry is removed before the new one is added, so a changed URL replaces the
    // reverse-lookup subject. A Sonic old route returns at once, and the new route is then not
    // processed at all.
    if( oldRouting != null )
    {
      if( oldRouting.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC)
        return; // no reverse lookup for Sonic routes
      subject = DraDestUtil.httpUrlToRoutingSubject(oldRouting.getConnectionURLs(),true);
      // If no subject can be derived from the old URLs, nothing is removed.
      if( subject != null )
        onRemoveRoutingNode( new Subject(subject), oldRouting );
    }
    if( newRouting != null )
    {
      if(newRouting.getRouteType() == RoutingConnectionInfo.ROUTE_TYPE_SONIC)
        return; // no reverse lookup for Sonic routes
      subject = DraDestUtil.httpUrlToRoutingSubject(newRouting.getConnectionURLs(),true);
      // A null subject means the new URLs give no routing subject; this is logged at level 2, and
      // no entry is added.
      if( subject == null )
      {
        Object[] parameters = new Object[] {
            newRouting.getRoutingNodeName(),
            newRouting.getConnectionURLs()
          };
        String info = prMessageFormat.format(prAccessor.getString("INVALID_ROUTING_DESTINATION_FOR_REVERSE_LOOKUP"),
                                             parameters);
        BrokerComponent.getComponentContext().logMessage(info, 2);
      }
      else
        onNewRoutingNode( new Subject(subject), newRouting );
    }
  }

  public void setRoutingConfigIndex(int index)
  {
    // not used by this subject space
  }

  public int getRoutingConfigIndex()
  {
    // Returns -1 because this space keeps no routing config index.
    return -1;
  }

}
