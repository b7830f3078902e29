package com.bradetec.mq.components;

import com.bradetec.mf.common.config.IAttributeChangeHandler;

import java.io.IOException;
import java.security.Principal;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.client.EUnknownPrincipal;
import progress.message.db.EDatabaseException;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;

/**
 * Handles configuration changes for a new Permission of an ACL entry.
 * This class is intended to be a support class for the ConfigurationChangeBindHelper.
 * 
 * The ACL permission can be reset to either DENY or GRANT.
 * 
 * @see com.bradetec.mq.components.ConfigurationChangeBindHelper
 */
public class ACLPermissionChangeHandler implements IAttributeChangeHandler
{
    /**
     * The handler keeps the names as they were bound: the principal name already has '$' in place
     * of '.', and the resource name is the internal security subject.
     */
    private String      m_principalName = null;
    private String      m_principalType = null;
    private String      m_resourceName = null;
    private String      m_aclType = null;
    
    /**
     * construct a new ACL permission change handler
     */
    public ACLPermissionChangeHandler( String principalName, String principalType, 
                                        String resourceName, String aclType )
    {
        m_principalName = principalName;
        m_principalType = principalType;
        m_resourceName = resourceName;
        m_aclType = aclType;
    } /* END Constructor */

    /**
     * Required implementation for the IAttributeChangeHandler interface 
     * Return no meaningful implementation
     */
    public void itemDeleted()
    {
    } /* END itemDeleted */

    /**
     * Received a notification about a change in the ACL permission
     */
    public void itemModified( Object newValue )
    {
        // A null value, or any missing key field, makes the change a no-op.
        if( newValue == null ) return;
        if( ( m_principalName == null ) || ( m_principalType == null ) ||
            ( m_aclType == null ) || ( m_resourceName == null ) ) return;

        // The new value is assumed to be the permission string. Anything other than GRANT or DENY
        // produces an entry with no permission.
        String permission = (String)newValue;

        // look up the principal as a group or a user
        Principal p = null;
        // The type matching has to mirror ACLConfigChangeHelper: GROUP is checked, and every other
        // type is treated as a user.
        if( m_principalType.equalsIgnoreCase( "GROUP" ) )
        {
            // principal is a group
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( m_principalName );
        }
        else
        {
            // principal is a user
            p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( m_principalName );
        }
        
        // only a known principal gets the new permission
        if( p != null )
        {
            // If this is a routing user ACL
            if( m_aclType.equalsIgnoreCase ( "ROUTING_USER_ACL" ) )
            {
                // create the routing user ACL entry
                RoutingUserAclEntry ruae = new RoutingUserAclEntry( p, m_resourceName );

                // process specified permission
                setRoutingUserACLPermission(permission, ruae);
                
                // A fresh entry carrying only the new permission replaces the stored one. Storage
                // failures are swallowed and the old permission may remain.
                try
                {
                    // add the routing user ACL
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().setRoutingUserAclEntry( m_resourceName, ruae );
                }
                catch( EUnknownPrincipal eupe ) {}
                catch( EDatabaseException edbe ) {}
                catch( IOException ioe ) {}
            } /* END if type of ACL is routing user ACL */
            else
            {
                // create a new ACL entry for the subject
                SubjectAclEntry sae = new SubjectAclEntry( p );
        
                // set the ACL on the subject
                setSubjectACLPermissions( m_aclType, permission, sae );

                // A fresh SubjectAclEntry with only the new permission is stored under the same
                // subject.
                try
                {
                    // set the ACL entry for the resource
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().setAclEntry( m_resourceName, sae );
                }
                catch( EUnknownPrincipal eupe )
                {
                    // won't happen because we already know this principal is defined
                }
                catch( EDatabaseException edbe ) {}
                catch( IOException ioe ) {}
            }
        }        
    } /* END itemModified */
    
    /**
     * Set the GRANT or DENY permission on the routing user ACL entry
     */
    private void setRoutingUserACLPermission( String permission, RoutingUserAclEntry ruae )
    {
        // Unrecognised permission values leave the routing entry with no permission set.
        if( permission.equalsIgnoreCase( "GRANT" ) )
        {
            ruae.setPosPermission();
        }
        else if( permission.equalsIgnoreCase( "DENY" ) )
        {
            ruae.setNegPermission();
        } /* END if permission is DENY */
    } /* END setRoutingUserACLPermission */

    /**
     * Set the ACL on the subject for the specified permissions
     */
    private void setSubjectACLPermissions( String aclType, String permission, SubjectAclEntry sae )
    {
        // set the ACL permissions

        try{
            // These codes must match ACLConfigChangeHelper.setSubjectACLPermissions: GRANT uses 1,
            // 2, 4 or 8, and DENY uses the complement of that code. Conflicting or unknown
            // permissions are swallowed.
            if( permission.equalsIgnoreCase( "GRANT" ) )
            {
                if( aclType.equalsIgnoreCase( "PUBLISH_ACL" ) )
                {
                    sae.addPermission( (byte) 1 );
                }
                else if( aclType.equalsIgnoreCase( "SUBSCRIBE_ACL" ) )
                {
                    sae.addPermission( (byte) 2 );
                }
                else if( aclType.equalsIgnoreCase( "GUARANTEED_ACL" ) )
                {
                    sae.addPermission( (byte) 4 );
                }
                else if( aclType.equalsIgnoreCase( "SEND_ACL" ) )
                {
                    sae.addPermission( (byte) 1 );
                }
                else if( aclType.equalsIgnoreCase( "RECEIVE_ACL" ) )
                {
                    sae.addPermission( (byte) 2 );
                }
                else if( aclType.equalsIgnoreCase( "BROWSE_ACL" ) )
                {
                    sae.addPermission( (byte) 8 );
                }
                else
                {
                    BrokerComponent.getComponentContext().logMessage( "Unknown ACL type: " + aclType, 2 );
                }
            } /* END if permission is GRANT */
            else if( permission.equalsIgnoreCase( "DENY" ) )
            {
                if( aclType.equalsIgnoreCase( "PUBLISH_ACL" ) )
                {
                    sae.addPermission( (byte) -2 );
                }
                else if( aclType.equalsIgnoreCase( "SUBSCRIBE_ACL" ) )
                {
                    sae.addPermission( (byte) -3 );
                }
                else if( aclType.equalsIgnoreCase( "GUARANTEED_ACL" ) )
                {
                    sae.addPermission( (byte) -5 );
                }
                else if( aclType.equalsIgnoreCase( "SEND_ACL" ) )
                {
                    sae.addPermission( (byte) -2 );
                }
                else if( aclType.equalsIgnoreCase( "RECEIVE_ACL" ) )
                {
                    sae.addPermission( (byte) -3 );
                }
                else if( aclType.equalsIgnoreCase( "BROWSE_ACL" ) )
                {
                    sae.addPermission( (byte) -9 );
                }
                else
                {
                    BrokerComponent.getComponentContext().logMessage( "Unknown ACL type: " + aclType, 2 );
                }
            } /* END else if permission is DENY */
        } /* END try to set the ACL permission */
        catch( EPermissionConflict pc ) {}
        catch( EUnknownPermission up ) {}
    } /* END setSubjectACLPermissions */
}
