package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.IClientContextTracker;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.security.SecurityCache;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;
import progress.message.zclient.SessionConfig;

/**
 * This class handles dependents that are created when an ACL entry is
 * created for a user or group.
 */
public class RemoveACLChangeHandler implements IAttributeChangeHandler
{
    private String m_principalName = null;
    private String m_principalType = null;
    private String m_resourceName = null;    
    private String m_aclType = null;
    
    /**
     * Constructor for ACL dependent.  This dependent can be a ACL dependent on a user or a group.
     * @param principalName	the name of principal is either the name of the user or group that is referenced in the ACL entry. 
     * @param principalType	"GROUP" for a group, otherwise the principal is treated as a user
     * @param resourceName	the name of the topic or queue referenced in the ACL entry.
     * @param aclType	the ACL type, e.g. ROUTING_USER_ACL
     */
    public RemoveACLChangeHandler( String principalName, String principalType, String resourceName, String aclType )
    {
        m_principalName = principalName;
        m_principalType = principalType;
        m_resourceName = resourceName;
        m_aclType = aclType;
    }
    
    /**
     * Notification that the ACL entry has been deleted.  
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemDeleted()
     */
    public void itemDeleted()
    {
        // Groups and users are looked up separately; any type other than "GROUP" is treated as a
        // user.
        Principal p = null;
        // check if this principal is a group or a user
        if( m_principalType.equalsIgnoreCase( "GROUP" ))
        {
            // search in groups
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );   
        }
        else
        {
            // search in users
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( m_principalName );
        }
            
        // the principal is not known to the SecurityBean, so an external principal
        // marked as created due to an ACL entry is used to remove the ACL entry.
        if( p == null )
        {
            // An unknown principal is rebuilt as external and created due to an ACL entry, so the
            // ACL entry can still be removed by name.
            if( m_principalType.equalsIgnoreCase( "GROUP" ))
            {
                p = new ProgressGroup( m_principalName );
                ((ProgressPrincipal)p).setInternalPrincipal( false );
	        	((ProgressPrincipal)p).setCreatedDueToACLEntry( true );     
            }
            else
            {
                // The empty password is never used for authentication here; only the name matters
                // for the ACL lookup.
                p = new ProgressPasswordUser( m_principalName, "" );
                ((ProgressPrincipal)p).setInternalPrincipal( false );
                ((ProgressPrincipal)p).setCreatedDueToACLEntry( true );
            }
        }

        // remove this ACL entry on the referenced principal
        if( p != null )
        {
            // Routing user ACLs are held apart from subject ACLs and need their own delete call.
            if( m_aclType.equals( "ROUTING_USER_ACL" ))
            {
                try
                {
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delRoutingUserAclEntry( m_resourceName, p );
                }
                catch( IOException ioe )
                {}
            }
            else
            {
                try
                {
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delAclEntry( m_resourceName, p );
                }
                catch( IOException ioe )
                {}
            }
            
            // The ACL entry has been removed; an external principal may be removed
            // if it has no other ACL entries associated with it.
            try
            {
            	// we already know that p is not null.
            	if( !((ProgressPrincipal)p).isInternalPrincipal() )
            	{
            		// Only external principals are considered for removal; internal ones keep
            		// existing after losing this entry.
            		removeExternalPrincipal();
            	}
            }
            catch( Exception e )
            {
            	SessionConfig.logMessage( e.getMessage(), e, SessionConfig.getLevelInfo() );
            }
                
            // Fields are cleared so a repeat notification on this handler cannot act on the old
            // entry.
            m_principalName = null;
            m_principalType = null;
            m_resourceName = null;
            m_aclType = null;
        }
    }
    
    /**
     * Notification that the ACL entry has been modified.
     * @see com.bradetec.mf.common.config.IAttributeChangeHandler#itemModified(java.lang.Object)
     */
    public void itemModified( Object newValue )
    {
    }
    
    /**
     * This method removes the external principal if it is not referenced. It returns true if this external principal is deleted. 
     * It returns false if this external principal is not deleted.
     * @return	true if it is deleted, false if it is not deleted.
     */
    private final boolean removeExternalPrincipal()
    {
        // check whether an external group or user is referenced in any ACL entries
        // if it is not referenced, then it can be removed.
        SecurityCache cache = Broker.getBroker().getSecurityCache(); 
        // Without a security cache no remaining references can be checked, so nothing is removed.
        if (cache == null) return false;
        
        // if the group or user is an internal principal, then it should
        // not be removed.
        if( m_principalType.equalsIgnoreCase( "GROUP" ))
        {
            // getGroup or getUser may return null here, in which case this throws; the caller logs
            // the exception.
            ProgressGroup g = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );
            if( g.isInternalPrincipal() )
            {
                return false;
            }            
        }
        else
        {
            ProgressPasswordUser p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( m_principalName );
            if( p.isInternalPrincipal() )
            {
                return false;
            }
        }
        
        // the external principal is referenced by other ACL entries, therefore it should 
        // not be removed.
        boolean isAdditionalACLEntryExists = false;
        // check all subject ACL entries
        Hashtable subjectACLEntries = cache.getSubjectACLEntries(); 
        if( subjectACLEntries != null )
        {
            if( !subjectACLEntries.isEmpty() )
            {
                Iterator iter = subjectACLEntries.keySet().iterator();
                while( iter.hasNext() )
                {
                    String key = (String)iter.next();
                    // System subjects and keys starting with "SonicMQ.mf" are skipped and never
                    // count as references.
                    if( key == null || SessionConfig.isSystemSubject(key) || key.startsWith( "SonicMQ.mf" ))
                    {
                        continue;
                    }
                    
                    try
                    {
	                    Object value = subjectACLEntries.get(key);
	                    // A value that is not a Vector throws and is skipped by the empty catch.
	                    Enumeration enumeration = ((Vector)value).elements();
	                    while ( enumeration.hasMoreElements()) 
	                    {
	                        SubjectAclEntry subjectACLEntry = (SubjectAclEntry)enumeration.nextElement();
	                        if( subjectACLEntry != null )
	                        {
	                            Principal principal = subjectACLEntry.getPrincipal();
	                            if( principal != null && principal.getName().equals( m_principalName ))
	                            {
	                            	isAdditionalACLEntryExists = true;
	                            }
	                        }
	                    }
                    }
                    catch( Exception e )
                    {}
                    
                    // if it is determined that this externally created principal needs to 
                    // remain in the SecurityBean, then there is no need to continue to go through
                    // all the ACL entries.
                    if( isAdditionalACLEntryExists )
                    {
                        break;
                    }
                }
            }
        }
            
        // check all routing user ACL entries
        Hashtable routingUserACLEntries = cache.getRoutingUserACLEntries(); 
        if( routingUserACLEntries != null )
        {
            // Routing entries are scanned only if no subject entry already references the
            // principal.
            if( !routingUserACLEntries.isEmpty() && !isAdditionalACLEntryExists )
            {
                Iterator iter = routingUserACLEntries.keySet().iterator();
                while( iter.hasNext() )
                {
                    String key = (String)iter.next();
                    if( key == null || SessionConfig.isSystemSubject(key) || key.startsWith( "SonicMQ.mf" ))
                    {
                        continue;
                    }
                    
                    try
                    {
	                    Object value = routingUserACLEntries.get(key);
	                    Enumeration enumeration = ((Vector)value).elements();
	                    while ( enumeration.hasMoreElements()) 
	                    {
	                        RoutingUserAclEntry routingUserAclEntry = (RoutingUserAclEntry)enumeration.nextElement();
	                        if( routingUserAclEntry != null )
	                        {
	                            Principal principal = routingUserAclEntry.getPrincipal();
	                            if( principal != null && principal.getName().equals( m_principalName ))
	                            {
	                            	isAdditionalACLEntryExists = true;
	                            }
	                        }
	                    }
                    }
                    catch( Exception e )
                    {}
                    
                    // if it is determined that this externally created principal needs to 
                    // remain in the SecurityBean, then there is no need to continue to go through
                    // all the ACL entries.
                    if( isAdditionalACLEntryExists )
                    {
                        break;
                    }
                }
            }
        }
        
        if( isAdditionalACLEntryExists )
        {
        	return false;
        }
        
        // last step, check if this group or user was created due to an ACL entry, if yes, then remove 
        // it from Security Bean.
        if( m_principalType.equalsIgnoreCase( "GROUP" ))
        {
            // Groups are deleted only when they were created due to an ACL entry.
            ProgressGroup g = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );
            if( g != null && g.isCreatedDueToACLEntry() )
            {
                try
                {
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().delGroup( m_principalName );
                    return true;
                }
                catch( IOException e )
                {
                    return false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            ProgressPasswordUser p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( m_principalName );       
            if( p != null && p.isCreatedDueToACLEntry() )
            {
            	// The user is put back in the cache with the flag cleared before the connection
            	// check.
            	p.setCreatedDueToACLEntry( false );
	        	Broker.getBroker().getSecurityCache().addUser( p );
            }
            
            IClientContextTracker ccTracker = AgentRegistrar.getClientContextTracker();
            if( ccTracker != null )
            {
            	// no removal if a client in this user's context is still connected.
                if( ccTracker.getCurrentClientContextUsage( p.getName() ) > 0 )
                {
                    return false;
                }
            }
        	
            // removes the externally configured user from the security bean
            return AgentRegistrar.getAgentRegistrar().removeExternalUserFromSecBean( p.getName() );
        }       
    }
    
}
