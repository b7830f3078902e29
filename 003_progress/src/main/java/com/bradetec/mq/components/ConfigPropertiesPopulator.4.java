package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.query.AttributeName;
import java.security.Principal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.QueueHolder;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.util.QueueUtil;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.QOP;

public abstract class ConfigPropertiesPopulator
{
	// QUEUES
	
	private static HashMap m_externalUsersToInternalGroup = new HashMap();
	private static HashMap m_externalGroupsToAdd = new HashMap();
	
	/**
	 * Builds the name-keyed queue table stored under QUEUES_HASHTABLE. Queues from the cluster's
	 * referenced queue config are read before local ones, and the name-conflict check depends on
	 * that order. Missing attributes default to type AdministrativelyCreated, max size 1000, save
	 * threshold 1536, and global and read-exclusive false. The last QueueHolder argument is true
	 * only for cluster queues.
	 */
	private static void getQueueConfig(IComponentContext context, IElement qce, Properties props,
		                                 boolean isClustered, IElement cce, AttributesHolder attributesHolder)
	{
		Hashtable queues = new Hashtable();
		QueueHolder qHolder = null;
	  	    
	   	// if part of a cluster get those queues
	    if (isClustered)
	    {
	    	IAttributeSet das = cce.getAttributes();

	    	AttributeName an = new AttributeName("CONFIG_ELEMENT_REFERENCES");
	    	IAttributeSet ceas = (IAttributeSet) das.getAttribute(an);
	    	
	    	an = new AttributeName("QUEUE_CONFIG_ELEMENT_REF");
	    	Reference cqRef = (Reference) ceas.getAttribute(an);
      
        // Without a queue config reference the cluster contributes no queues, so no local queue
        // can conflict.
        if (cqRef != null)
          {
          // get the cluster queue config element
          String cqCID = cqRef.getElementName();
          IElement cqce = context.getConfiguration(cqCID,true);
         
          // get the cluster queues
    	    IAttributeSet qdas = cqce.getAttributes();
    	    
    	    // get the queues
    	    an = new AttributeName("QUEUES");
  	    	IAttributeSet qAttrs = (IAttributeSet) qdas.getAttribute(an);
  	    	
  	    	// add them to the holder at the top level
  	    	attributesHolder.addClusteredTopLevelQueueAttributeSet (qAttrs);
  	    	
  	    	
  	    	HashMap map = qAttrs.getAttributes();
  	    	Set set = map.entrySet ();
  	    	Iterator it = set.iterator();
  	    	Map.Entry me = null;
        
  	    	while (it.hasNext ())
  	    	{
  	    		me = (Map.Entry) it.next ();
  	    		
  	    		if (me != null)
    	    	{
  	    			IAttributeSet attrs = (IAttributeSet) me.getValue (); 			
  	    			   	    	
  	            // get the queue name
  	            String queueName = (String) attrs.getAttribute("QUEUE_NAME");
  	                     
  	            // get the queue type
  	            String queueType = "AdministrativelyCreated";
  	            Object paramVal = attrs.getAttribute("QUEUE_TYPE");
  	            if (paramVal != null)
  	              queueType = (String) paramVal;
  	              
  	            // get the max queue size
  	            int queueMaxSize = 1000;
  	            paramVal = attrs.getAttribute("QUEUE_MAX_SIZE");
  	            if (paramVal != null)
  	              queueMaxSize = ((Integer) paramVal).intValue();
  	    	              
  	            // get the queue persistent storage threshold
  	            int queueSaveThreshold = 1536;
  	            paramVal = attrs.getAttribute("QUEUE_SAVE_THRESHOLD");
  	            if (paramVal != null)
  	              queueSaveThreshold = ((Integer) paramVal).intValue();
  	    	      
  	            // get the global membership flag
  	            boolean global = false;
  	            paramVal = attrs.getAttribute("GLOBAL");
  	            if (paramVal != null)
  	              global = ((Boolean) paramVal).booleanValue();
  	    	              
  	            boolean readX = false;
  	            paramVal = attrs.getAttribute("READ_EXCLUSIVE");
  	            if (paramVal != null)
  	              readX = ((Boolean) paramVal).booleanValue();
  	
  	            // create the queue entry & add to the queue map
  	            qHolder = new QueueHolder(queueName, queueType, queueMaxSize, queueSaveThreshold, global, readX, true);
  	            queues.put(queueName,qHolder);
  	
  	            // get the ref to the queue's attribute set and save as part of the attribute holder
  	            attributesHolder.addQueueAttributeSet (queueName ,attrs);
    	    	}
  	    	}
          }
	    }

      // get the queues
	    IAttributeSet qdas = qce.getAttributes();
	    AttributeName an = new AttributeName("QUEUES");
	    IAttributeSet qAttrs = (IAttributeSet) qdas.getAttribute(an);
	    
	    // add them to the holder at the top level
	    attributesHolder.addUnclusteredTopLevelQueueAttributeSet (qAttrs);
	    
	    HashMap map = qAttrs.getAttributes();
	    Set set = map.entrySet ();
	    Iterator it = set.iterator();
	    Map.Entry me = null;
	    
	    while (it.hasNext())
	    {
	    	me = (Map.Entry) it.next ();
	    	if (me != null)
	    	{
	      	IAttributeSet attrs = (IAttributeSet) me.getValue (); 

	        // get the queue name
	        String queueName = (String) attrs.getAttribute("QUEUE_NAME");

	        // check for name conflicts with cluster queues and skip if so
	        if ((isClustered) && (queues.containsKey (queueName)))
	        {
          	// Cluster queues are loaded first, so a local queue with the same name is skipped
          	// here. It is only logged, at level 3, and its attribute set is never added to the
          	// holder.
          	String clusterName = (String) props.get("CLUSTER_NAME");
          	if (clusterName == null) clusterName = "";
            String conflict = MessageFormat.format(prAccessor.getString("CLUSTERED_QUEUE_NAME_CONFLICT"), queueName, clusterName);
          	context.logMessage(conflict, 3);	    	        
          	continue;
	        }
	        
	        // get the queue type
	        String queueType = "AdministrativelyCreated";
	        Object paramVal = attrs.getAttribute("QUEUE_TYPE");
	        if (paramVal != null)
	          queueType = (String) paramVal;

	        // get the max queue size
	        int queueMaxSize = 1000;
	        paramVal = attrs.getAttribute("QUEUE_MAX_SIZE");
	        if (paramVal != null)
	          queueMaxSize = ((Integer) paramVal).intValue();

	        // get the queue persistent storage threshold
	        int queueSaveThreshold = 1536;
	        paramVal = attrs.getAttribute("QUEUE_SAVE_THRESHOLD");
	        if (paramVal != null)
	          queueSaveThreshold = ((Integer) paramVal).intValue();

	        // get the global membership flag
	        boolean global = false;
	        paramVal = attrs.getAttribute("GLOBAL");
	        if (paramVal != null)
	          global = ((Boolean) paramVal).booleanValue();

	        boolean readX = false;
	        paramVal = attrs.getAttribute("READ_EXCLUSIVE");
	        if (paramVal != null)
	          readX = ((Boolean) paramVal).booleanValue();
	
	        // special case the routing queue
	        if (queueName.equals("SonicMQ.routingQueue"))
          {
            // The routing and dead-message queues always get type System, whatever QUEUE_TYPE
            // says, and never get message-group settings.
            qHolder = new QueueHolder(
              queueName,
              "System",
              queueMaxSize,
              queueSaveThreshold,
              global,
              readX,
              false);

            // add the new queue to the list of managed queues
	        	queues.put(queueName,qHolder);
          }
          
	        // special case the dead message queue
	        else if (queueName.equals("SonicMQ.deadMessage"))
          {
            qHolder = new QueueHolder(queueName, "System", queueMaxSize, queueSaveThreshold, global, readX, false);
	
            // add the new queue to the list of managed queues
	        	queues.put(queueName,qHolder);
          }
          
	        // normal queues
	        else 
          {
            qHolder = new QueueHolder(
              queueName,
              queueType,
              queueMaxSize,
              queueSaveThreshold,
              global,
              readX,
              false);
              
			//
			// Look for message groups
			paramVal = attrs.getAttribute("ENABLE_MESSAGE_GROUPING");
			// Group settings are read only when ENABLE_MESSAGE_GROUPING is true. Any group
			// attribute that is absent leaves the QueueHolder's own value in place.
			if (paramVal != null && ((Boolean)paramVal).booleanValue() == true ) 
			{
				qHolder.setMessageGroupEnabled( true );
                
				paramVal = attrs.getAttribute("ALTERNATE_GROUP_NAME");
                if (paramVal != null ) 
				{
					qHolder.setMessageGroupIDPropertyName((String)paramVal);
                }
                    
                paramVal = attrs.getAttribute("GROUP_IDLE_TIMEOUT");
                if (paramVal != null ) 
				{
					// The idle timeout is configured in minutes and held in seconds, so 5 becomes
					// 300. MAX_WAIT_TIME is passed on unchanged.
					qHolder.setMessageGroupIdleTimeoutInSeconds (((Integer)paramVal).intValue() * 60);
                }
                    
                paramVal = attrs.getAttribute("MAX_WAIT_TIME");
                if (paramVal != null ) 
				{
					qHolder.setMessageGroupMaxWaitTimeInSeconds (((Integer)paramVal).intValue());
				}
                    
				paramVal = attrs.getAttribute("MIN_CONSUMERS");
				if (paramVal != null ) 
				{
					qHolder.setMessageGroupMinReceivers (((Integer)paramVal).intValue());
				}
					
	        }
            
            // add the new queue to the list of managed queues
	        queues.put(queueName,qHolder);
          }
          
          // get the ref to the queue's attribute set and save as part of the attribute holder
          attributesHolder.addQueueAttributeSet (queueName ,attrs);
        }
      }
	
	    // save the queues in the properties
	    props.put("QUEUES_HASHTABLE", queues);
	}


	// PRINCIPALS
	private static void getPrincipals(IComponentContext context,	IElement[] userConfigElems,	IElement[] groupConfigElems, Hashtable principals, Properties props, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
	{
		// Users are loaded before groups because group members are resolved against the users
		// already in principals. Users and groups share one table keyed by name, so a group named
		// like a user replaces it, and a later duplicate replaces an earlier one. Since principals
		// is a Hashtable, USER_NAME and GROUP_NAME must be present.
		ProgressPasswordUser user = null;
	    
		IElement userConfigElem = null;
	    IAttributeSet das = null;
		
		//Reading user config elements
	    String principalName = null;
	    byte[] pwd = null;
		for (int i = 0; i < userConfigElems.length; i++)
		{
		    userConfigElem = userConfigElems[i];
		    das = userConfigElem.getAttributes();
		    
		    // user name
		    principalName = (String) das.getAttribute("USER_NAME");
			// Dots in user names become '$' here and at every lookup, for group members and for
			// ACL principals. Log messages turn '$' back into '.', so a change to this mapping
			// must be matched in all those places.
			if (principalName != null && principalName.indexOf(".") != -1)
				principalName = principalName.replace('.', '$');
			  
	    	// password
	    	pwd = (byte[]) das.getAttribute("PASSWORD");

	    	user = new ProgressPasswordUser(principalName, pwd);
		    principals.put(principalName, user);
 
            bindHelper.bindRemoveUserChangeHandler(principalName,das);
            bindHelper.bindUserPasswordChangeHandler(user, das);
	    }

		ProgressGroup group = null;
		IElement groupConfigElem = null;
		
		// Reading group config elements
		String groupName = null;

		AttributeName an = new AttributeName("GROUP_MEMBERS");
		IAttributeSet gmas = null;
		for (int i = 0; i < groupConfigElems.length; i++)
		{
			groupConfigElem = groupConfigElems[i];
			das = groupConfigElem.getAttributes();
		            
			// group name
			groupName = (String) das.getAttribute("GROUP_NAME");

		    // group members
		    Hashtable membersUsers = new Hashtable();
		    gmas = (IAttributeSet) das.getAttribute(an);
		    
    	    if (gmas != null)
    	    {	    	
		    	HashMap map = gmas.getAttributes();
		    	Set set = map.entrySet ();
		    	Iterator it = set.iterator();
		    	Map.Entry entry = null;
		    	
		    	while (it.hasNext())
		    	{
		    		entry = (Map.Entry) it.next ();

		    		if (entry != null)
		    		{
		    			IAttributeSet as = (IAttributeSet) entry.getValue (); 	    		

		    			String memberName = (String) as.getAttribute("MEMBER_NAME");
		    			String memberType = (String) as.getAttribute("MEMBER_TYPE");
			    				
		    			// Only USER members are taken and other types are ignored. MEMBER_TYPE and
		    			// MEMBER_NAME must be present.
		    			if (memberType.equalsIgnoreCase("USER"))
		    			{
		    				memberName = memberName.replace('.', '$');

		    				user = (ProgressPasswordUser)principals.get(memberName);
		    				// A member with no configured user is treated as external. It gets a
		    				// new object with an empty password, marked not internal, and is
		    				// listed under the group name in the static map. Each group naming
		    				// such a member gets its own separate object.
		    				if (user == null)
		    				{
		    					Object o = m_externalUsersToInternalGroup.get(groupName);
		    					ArrayList users = null;

		    					if ( o == null)
		    					{
		    						users = new ArrayList();
		    					}
		    					else
		    						users = (ArrayList) o;

		    					// Trace bit 0x80 gates this level-7 message.
		    					if ((BrokerComponent.getBrokerComponent().getTraceMask().intValue() & 
		    					    0x80) > 0)
		    					{
		    						Object[] obj = { memberName.replace('$','.'),
		    								  		 groupName };
		    						String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR358"), obj);
		    						BrokerComponent.getComponentContext().logMessage(s, 7);
		    					}

		    					user = new ProgressPasswordUser(memberName, "");
		    					user.setInternalPrincipal (false);
		    					user.setExternalGroups (null);
		    					users.add(user);
		    					m_externalUsersToInternalGroup.put(groupName, users);						
		    				}

		    				membersUsers.put(user.getName(), user);
		    			} // if (memberType.equalsIgnoreCase("USER"))
		    		} // if (entry != null)
		    	} // while (it.hasNext())
    	    } // if (gmas != null)
		    
		    group = new ProgressGroup(groupName, membersUsers);
		    // add the group to each member user
		    Enumeration enumeration = membersUsers.elements();
		    // Each member is given the group, so a user can list the groups it belongs to.
		    while (enumeration.hasMoreElements())
		    {
		    	user = (ProgressPasswordUser)enumeration.nextElement();
		    	if (user != null)
		    		user.addGroup(group);
		    }

		    principals.put(groupName, group);
            bindHelper.bindRemoveGroupChangeHandler(groupName,das);
		}
	}


	/**
	 * Must run after getPrincipals, because ACL principals are looked up there and created only
	 * when absent. Routing ACLs and subject ACLs go to separate tables keyed by the translated
	 * resource name, and each value is a Vector of entries.
	 */
	private static void getACLs(IComponentContext context,	IElement[] aclConfigElems, Properties props, Hashtable principals, Hashtable subjectACLs, Hashtable routingACLs, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper) 
	{
		String aclType = null;
        String principalName = null;
        String principalType = null;
        String resourceType = null;
        String resourceName = null;
        String permission = null;

        

		IElement aclConfigElem = null;
		IAttributeSet das = null;

		Vector aclEntries = null;
		RoutingUserAclEntry ruae = null;
        boolean printed_dra_warning = false;

		for (int i = 0; i < aclConfigElems.length; i++)
		{
			aclConfigElem = aclConfigElems[i];
			das  = aclConfigElem.getAttributes();
			
			
	        // ACL Type
	        aclType = (String) das.getAttribute("ACL_TYPE");
	        
	        // Principal name
	        principalName = (String) das.getAttribute("PRINCIPAL_NAME");

	        // Principal type
	        principalType = (String) das.getAttribute("PRINCIPAL_TYPE");

	        // Resource type
	        resourceType = (String) das.getAttribute("RESOURCE_TYPE");
	        
	        // Resource name
	        resourceName = (String) das.getAttribute("RESOURCE_NAME");
	        
	        // permission
	        permission = (String) das.getAttribute("PERMISSION");

	        if (principalType.equalsIgnoreCase("USER"))
	        {
	        	if (principalName.indexOf(".") != -1)
	        		principalName = principalName.replace ('.', '$');
	        }
	        
	        if (resourceType.equalsIgnoreCase("queue"))
	        {	        		        	
	        	// Rejecting a "$Q." name throws out of the whole method, so later ACL elements are
	        	// not processed.
	        	if (resourceName.startsWith ("$Q."))
	        		throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
	        }
	       		
        	String internalName = DraDestUtil.resourceToSecSubject (resourceType, resourceName);
        	// A resource that cannot be translated is logged at level 2 and skipped, and no change
        	// handlers are bound for it.
        	if (internalName != null)
        	{
        		resourceName = internalName;
        	
	        if (aclType.equals("ROUTING_USER_ACL"))	        	
	        	aclEntries = (Vector) routingACLs.get(resourceName);
	        else
	        	aclEntries = (Vector) subjectACLs.get(resourceName);
	        
	        if (aclEntries == null)
	        	aclEntries = new Vector ();
	        
	        Principal p = (Principal) principals.get(principalName);
	        // An unknown principal is logged at level 3, then created as external and flagged as
	        // created due to an ACL entry. Groups created this way are also recorded in the static
	        // m_externalGroupsToAdd. A principal type other than USER or GROUP leaves p null.
	        if (p == null)
	        {
	        	Object[] obj = { principalName.replace('$','.') };
	        	String s = prMessageFormat.format(progress.message.broker.prAccessor.getString("STR359"), obj);
	        	BrokerComponent.getComponentContext().logMessage(s, 3);

				if (principalType.equalsIgnoreCase("USER"))
	        	{
					p = new ProgressPasswordUser(principalName, "");
					((ProgressPasswordUser)p).setInternalPrincipal (false);
					((ProgressPasswordUser)p).setExternalGroups (null);
					((ProgressPrincipal)p).setCreatedDueToACLEntry(true);					
					principals.put(principalName, p);
	        	}
					else
						if (principalType.equalsIgnoreCase("GROUP"))
						{
						  p = new ProgressGroup(principalName);
						  ((ProgressGroup)p).setInternalPrincipal (false);
						  ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);					  
							principals.put(principalName, p);
							m_externalGroupsToAdd.put(p.getName(), p);
						}
	        }

	        if (aclType.equals("ROUTING_USER_ACL"))
	        {	        		        	
        		boolean er = true;
	            BrokerLicenseMgr lm = (BrokerLicenseMgr)props.get("LICENSE_MANAGER");
	            // Routing is treated as allowed when no license manager is present.
	            if ( lm != null && !lm.isRoutingAllowed() )
	            	er = false;

	            if (!er)
	            {
	            	// The warning is logged once per call. Every routing entry after it is
	            	// skipped, with no handlers bound.
	            	if (printed_dra_warning) continue;
	            	String warning = MessageFormat.format(progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3"),
	                					  					  lm.getProductName());
	            	context.logMessage(warning, 2);
	            	printed_dra_warning = true;
	            	continue;
	            }
	            
                // An existing entry for the same principal name is reused, so permissions
                // accumulate on one entry.
                Enumeration enumeration = aclEntries.elements();
                ruae = null;
                while (enumeration.hasMoreElements())
                {
                	ruae = (RoutingUserAclEntry) enumeration.nextElement();
                	if (ruae.getPrincipal().getName().equals(principalName))
                		break;                	
                	ruae = null;
                }
                
                // create a new acl entry if none were found
                if (ruae == null)
                {
                    ruae = new RoutingUserAclEntry(p, resourceName);		        	
                }
                
                setRoutingUserACL(ruae, permission);
                aclEntries.addElement(ruae);
                routingACLs.put(resourceName, aclEntries);
                
	        	}
	        else
	            {
	        	// The catch-all URL resource is stored as two resources, one for http and one for
	        	// https. Passing null makes each variant look up its own Vector, and the principal
	        	// records both subjects.
	        	if (resourceName.equals(DraDestUtil.SUBJECT_SONIC_URL_ALL))
                {
	        		// add both the http & https variants
	        		processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTP_ALL, principalName, p, aclType, permission);
	        		processAclEntryForResource(subjectACLs, null, DraDestUtil.SUBJECT_RNN_ALL_HTTPS_ALL, principalName, p, aclType, permission);	        		
                }
	        	else
                {
                	// process the original resource entry
                	processAclEntryForResource(subjectACLs, aclEntries, resourceName, principalName, p, aclType, permission);
                }
			  }
            // Handlers are bound with the translated resource name, the same key used in the ACL
            // tables.
            bindHelper.bindACLPermissionChangeHandler(principalName,principalType,resourceName,aclType,das);
            bindHelper.bindRemoveACLChangeHandler(principalName,principalType,resourceName,aclType,das);
        	}
        	else
        		BrokerComponent.getComponentContext().logMessage("RESOURCE_NAME " + resourceName + " with RESOURCE_TYPE " +  resourceType + " contains error ", 2);
	    }
	}


	private static void processAclEntryForResource(Hashtable subjectACLs, Vector aclEntries, String resourceName, String principalName, Principal p, String aclType, String permission)
	{
        // A null list means the list stored for resourceName is used, or a new one if none exists.
        if (aclEntries == null)
        {
          aclEntries = (Vector) subjectACLs.get(resourceName);
          if (aclEntries == null)
          	aclEntries = new Vector ();
        }

        Enumeration enumeration = aclEntries.elements();
        SubjectAclEntry sae = null;
        while (enumeration.hasMoreElements())
        {
        	sae = (SubjectAclEntry) enumeration.nextElement();
        	
        	if (sae.getPrincipal().getName().equals(principalName))
        		break;
        		
        	sae = null;
        }

        // create a new acl entry if none were found
        if (sae == null)
        {
          sae = new SubjectAclEntry(p);
        }

        setSubjectACL(sae, aclType, permission);
        ((ProgressPrincipal)p).addAclSubject(resourceName);
    		aclEntries.addElement(sae);
    		// "#" is also stored under "$SonicMQ-Root-Subject" as the same Vector, so later
    		// additions to one appear under the other.
    		subjectACLs.put(resourceName, aclEntries);
    		
    		// special case for $SonicMQ-Root-Subject when this is # permission
    		if (resourceName.equals("#"))
    			subjectACLs.put("$SonicMQ-Root-Subject", aclEntries);
	}

	
	private static void setSubjectACL(SubjectAclEntry sae, String aclType, String permission) 
	{
		// A permission that conflicts with one already on the entry, or is unknown, is dropped
		// without logging, and the entry keeps its earlier permissions. A permission that is
		// neither GRANT nor DENY sets nothing.
		try 
		{
            if (permission.equalsIgnoreCase("GRANT"))
            {
                if (aclType.equalsIgnoreCase("PUBLISH_ACL")) sae.addPermission((byte) 1);
                else if (aclType.equalsIgnoreCase("SUBSCRIBE_ACL")) sae.addPermission((byte) 2);
                else if (aclType.equalsIgnoreCase("GUARANTEED_ACL")) sae.addPermission((byte) 4);
                else if (aclType.equalsIgnoreCase("SEND_ACL")) sae.addPermission((byte) 1);
                else if (aclType.equalsIgnoreCase("RECEIVE_ACL")) sae.addPermission((byte) 2);
                else if (aclType.equalsIgnoreCase("BROWSE_ACL")) sae.addPermission((byte) 8);
		        else
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: " + aclType, 2);
            }
            else if (permission.equalsIgnoreCase("DENY"))
            {
                // Each DENY code is the bitwise complement of the matching GRANT code: ~1 = -2, ~2
                // = -3, ~4 = -5, ~8 = -9. Publish and send share code 1, and subscribe and receive
                // share code 2.
                if (aclType.equalsIgnoreCase("PUBLISH_ACL")) sae.addPermission((byte) -2);
                else if (aclType.equalsIgnoreCase("SUBSCRIBE_ACL")) sae.addPermission((byte) -3);
                else if (aclType.equalsIgnoreCase("GUARANTEED_ACL")) sae.addPermission((byte) -5);
                else if (aclType.equalsIgnoreCase("SEND_ACL")) sae.addPermission((byte) -2);
                else if (aclType.equalsIgnoreCase("RECEIVE_ACL")) sae.addPermission((byte) -3);
                else if (aclType.equalsIgnoreCase("BROWSE_ACL")) sae.addPermission((byte) -9);
		        else
                    BrokerComponent.getComponentContext().logMessage("Unknown ACL type: " + aclType, 2);
	        }
		} 
		catch (EPermissionConflict pc) { }
		catch (EUnknownPermission up) { }
	}
	
	
	private static void setRoutingUserACL(RoutingUserAclEntry ruae, String permission)
	{
		// Any other permission value leaves the entry unchanged.
		if (permission.equalsIgnoreCase("GRANT"))
			ruae.setPosPermission();
      else if (permission.equalsIgnoreCase("DENY"))
      	ruae.setNegPermission();
	}
	
	
	/**
	 * Only queue resource names are translated; other names are keyed as given. NONE, INTEGRITY
	 * and PRIVACY map to 0, 1 and 2, ignoring case. A later element for the same resource replaces
	 * an earlier one. After the loop, "#" is aliased to "$SonicMQ-Root-Subject" with the same QOP
	 * object.
	 */
	private static void getQoPs(IComponentContext context,	IElement[] qopConfigElems, Hashtable qops, AttributesHolder attributesHolder, ConfigurationChangeBindHelper bindHelper)
	{
	    String qopName = null;
	    String resourceType = null;
	    String resourceName = null;
	    
	    IElement qopConfigElem = null;
	    IAttributeSet das = null;

		QOP qop = null;
        int qopType = 0;
		for (int i = 0; i < qopConfigElems.length; i++)
		{
		    qopConfigElem = qopConfigElems[i];
		    das  = qopConfigElem.getAttributes();
			
			// QOP type
		    qopName = (String) das.getAttribute("QOP");

	        // Resource type
	        resourceType = (String) das.getAttribute("RESOURCE_TYPE");
	        
	        // Resource name
	        resourceName = (String) das.getAttribute("RESOURCE_NAME");
	        
	        // As with ACLs, a "$Q." name throws and ends processing of all remaining QoP elements.
	        if (resourceType.equalsIgnoreCase("queue"))
	        {
	        	if (resourceName.startsWith ("$Q."))
	        		throw new EAssertFailure("RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q.");
	        	
	        	resourceName = QueueUtil.queueNameToSecSubject(resourceName);
	        }
	        
            if (qopName.equalsIgnoreCase("NONE"))
					qopType = 0;
            else if (qopName.equalsIgnoreCase("INTEGRITY"))
					qopType = 1;
            else if (qopName.equalsIgnoreCase("PRIVACY"))
            		qopType = 2;
	        
            qop = new QOP(qopType);
            qops.put(resourceName, qop);

            bindHelper.bindRemoveQoPChangeHandler(resourceName,das);
            bindHelper.bindQoPTypeChangeHandler(resourceName,das);
	
	    }
		
		// special case for $SonicMQ-Root-Subject when this is # permission
		if ( qops.get("#") != null )
			qops.put("$SonicMQ-Root-Subject", qops.get("#") );
	}
	

}
