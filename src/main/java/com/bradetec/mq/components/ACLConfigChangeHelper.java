package com.bradetec.mq.components;

import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;

import java.io.IOException;
import java.security.Principal;
import java.text.MessageFormat;

import progress.message.broker.AgentRegistrar;
import progress.message.broker.Broker;
import progress.message.broker.BrokerLicenseMgr;
import progress.message.broker.Config;
import progress.message.broker.RoutingUserAclEntry;
import progress.message.broker.SubjectAclEntry;
import progress.message.resources.prMessageFormat;
import progress.message.security.EPermissionConflict;
import progress.message.security.EUnknownPermission;
import progress.message.util.DraDestUtil;
import progress.message.util.EAssertFailure;
import progress.message.zclient.ProgressGroup;
import progress.message.zclient.ProgressPasswordUser;
import progress.message.zclient.ProgressPrincipal;

/**
 * Handles configuration changes (Add and Remove) for ACLs configuration.
 * This class is intended to be a support class for the ConfigurationChangeBindHelper.
 * 
 * It is used to handle a newly added ACL to the container.
 * 
 * @see com.bradetec.mq.components.ConfigurationChangeBindHelper
 */
public class ACLConfigChangeHelper
{
    /**
     * Handle configuration changes
     */
    public static void handleConfigurationChange( IComponentContext context, IElementChange elementChange, String connID, ConfigurationChangeBindHelper bindHelper )
    {
        // Change type 0 is an addition and is the only type acted on here. Type 3, a removal, is
        // handled by the handler bound in handleNewACL, so every other type is ignored.
        if( elementChange.getChangeType() == 0 )
        {
            handleNewACL( context, elementChange, bindHelper );
        }
        else if( elementChange.getChangeType() == 3 )
        {
            // a handler for deleting an ACL entry is bound via
            // a call to bindRemoveACLChangeHandler() within the handler for adding a 
            // new ACL entry
        }
    } /* END handleConfigurationChange */
    
    /**
     * Handle addition of a new ACL
     * Bind the ACL configuration items with attributes for monitoring
     */
    public static void handleNewACL( IComponentContext context, IElementChange elementChange, ConfigurationChangeBindHelper bindHelper )
        throws EAssertFailure
    {
        // get details of new item added
        IElement newElement = (IElement)elementChange.getElement();
        // The element is cast straight to IElement, so a change whose element is not an IElement
        // fails here with a ClassCastException.
        IAttributeSet attributes = newElement.getAttributes();

        // With no attribute set nothing is created, cached or bound, and the change is silently
        // ignored.
        if( attributes != null )
        {
            // Every one of these attributes is dereferenced further down without a null check, so
            // each must be present or a NullPointerException follows.
            String aclType        = (String)attributes.getAttribute( "ACL_TYPE" );
            String principalName  = (String)attributes.getAttribute( "PRINCIPAL_NAME" );
            String principalType  = (String)attributes.getAttribute( "PRINCIPAL_TYPE" );
            String resourceType   = (String)attributes.getAttribute( "RESOURCE_TYPE" );
            String resourceName   = (String)attributes.getAttribute( "RESOURCE_NAME" );
            String permission     = (String)attributes.getAttribute( "PERMISSION" );
            
            // ensure that the resource name does not start with the queue prefix
            if( resourceType.equalsIgnoreCase( "queue" ) )
            {
                // The test is case-sensitive: a name starting with "$q." passes, and only an exact
                // "$Q." prefix is rejected.
                if( resourceName.startsWith( "$Q." ) )
                {
                    throw new EAssertFailure( "RESOURCE_NAME " + resourceName + " cannot have prefix " + "$Q." );
                } /* END if queue name starts with the queue name prefix */
            } /* END if resource type is a queue */
    
            // map external resource name and type to the sec subject used internally
            String internalName = DraDestUtil.resourceToSecSubject( resourceType, resourceName );
            // A null subject means the resource could not be mapped. The change is logged and
            // dropped before any principal is created, so a bad resource never leaves an orphan
            // principal.
            if( internalName == null )
            {
                String s = "RESOURCE_NAME " + resourceName
                    + " with " + "RESOURCE_TYPE" + " " + resourceType
                    + " contains error";
                BrokerComponent.getComponentContext().logMessage( s, 2 );
                return;
            } /* END if security subject is null */
            // From here on resourceName holds the internal subject, not the configured name. The
            // bound handlers and the ACL entries are keyed on that subject.
            resourceName = internalName;
        
            // determine if principal is an external user or group.
            // if not, add a new external user or group.
            Principal p = null;
            // Any type other than GROUP is looked up as a user, including unknown types.
            if( principalType.equalsIgnoreCase( "GROUP" ) )
            {
                // principal is a group
                p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getGroup( principalName );
            }
            else
            {
                // principal is a user - ensure user name uses $
                principalName = principalName.replace( '.', '$' );
                // User names are stored with '$' in place of '.', for example "a.b" becomes "a$b".
                // The rewritten name is used for the lookup, for the new principal and for every
                // handler bound below.
                p = AgentRegistrar.getAgentRegistrar().getSecurityBean().getUser( principalName );
            }
        
            // The principal is not known yet, so an external one is created. If the type is
            // neither USER nor GROUP, p stays null and is still used below.
            if( p == null )
            {     
                // Tracing happens only when trace bit 0x80 is set in the broker trace mask.
                if( ( BrokerComponent.getBrokerComponent().getTraceMask().intValue() &
                                     0x80 ) > 0 )
                {
                    // The name is turned back into dotted form for display, so "a$b" is shown as
                    // "a.b".
                    Object[] obj  = { principalName.replace( '$', '.' ) };
                    String   s    = prMessageFormat.format( progress.message.broker.prAccessor.getString( "STR365" ), obj );
                    BrokerComponent.getComponentContext().logMessage( s, 7 );
                } /* END if trace mask includes trace objects */
                
                // create the relevant principal type
                if( principalType.equalsIgnoreCase( "USER" ) )
                {
                    // An external user is given an empty password and no external groups. It is
                    // flagged as created by an ACL entry so it can be told apart from configured
                    // principals.
                    p = new ProgressPasswordUser( principalName, "" );
                    ( (ProgressPasswordUser)p ).setInternalPrincipal( false );
                    ( (ProgressPasswordUser)p ).setCreatedDueToACLEntry( true );
                    ((ProgressPasswordUser)p).setExternalGroups(null);
                    
                    // Add the external user to the caches
                    Broker.getBroker().getSecurityCache().addUser( ( (ProgressPasswordUser)p ) );
                }
                else if( principalType.equalsIgnoreCase( "GROUP" ) )
                {
                    p = new ProgressGroup( principalName );
                    ( (ProgressGroup)p ).setInternalPrincipal( false );
                    ( (ProgressGroup)p ).setCreatedDueToACLEntry( true );
                    
                    // Add the external group to the caches
                    Broker.getBroker().getSecurityCache().addGroup( ( (ProgressGroup)p ) );
                }
            }
            else if( ( (ProgressPrincipal)p ).isInternalPrincipal() &&
                    !( (ProgressPrincipal)p ).isCreatedDueToACLEntry() )
            {
                // An internal principal not yet marked is marked as created due to 
                // an ACL entry
                ((ProgressPrincipal)p).setCreatedDueToACLEntry(true);
                // and add the principal to the caches. 
                if (principalType.equalsIgnoreCase( "GROUP" ))
                {
                    // An existing internal principal is added to the cache only the first time it
                    // is referenced by an ACL entry. The flag set just above stops it being added
                    // again.
                    Broker.getBroker().getSecurityCache().addGroup((ProgressGroup)p);
                }
                else
                {
                    // This cast fails with a ClassCastException if the principal found under the
                    // user lookup is not a ProgressPasswordUser.
                    Broker.getBroker().getSecurityCache().addUser((ProgressPasswordUser)p);
                }
               
            }

            // If this is a routing user ACL
            if( aclType.equals ( "ROUTING_USER_ACL" ) )
            {
                // if routing is not supported in this environment, output a message
                if( !Config.ENABLE_ROUTING )
                {
                    // When routing is disabled the change is logged and skipped. Nothing is bound
                    // either, so later edits or removal of this ACL entry are not tracked.
                    String warning = MessageFormat.format( progress.message.broker.prAccessor.getString("DRA_NOT_SUPPORTED3"), BrokerLicenseMgr.getLicenseMgr().getProductName() );
                    context.logMessage( warning, 2 );
                    return;
                } /* END if routing is not supported */

                // create the routing user ACL entry
                RoutingUserAclEntry ruae = new RoutingUserAclEntry( p, resourceName );

                // process specified permission
                if( permission.equalsIgnoreCase( "GRANT" ) )
                {
                    // Only GRANT and DENY set a permission; any other value leaves the entry with
                    // no permission set.
                    ruae.setPosPermission();
                }
                else if( permission.equalsIgnoreCase( "DENY" ) )
                {
                    ruae.setNegPermission();
                } /* END if permission is DENY */
                
                // An IOException from storing the entry is swallowed, and the permission and
                // remove handlers below are still bound.
                try
                {
                    // add the routing user ACL
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().setRoutingUserAclEntry( resourceName, ruae );
                }
                catch( IOException ioe ) {}
            } /* END if type of ACL is routing user ACL */
            else
            {
                
                // create a new ACL entry for the subject
                SubjectAclEntry sae = new SubjectAclEntry( p );
        
                // set the ACL on the subject
                setSubjectACLPermissions( sae, aclType, permission );

                // add this subject to the list of subjects for this principal
                ( (ProgressPrincipal)p ).addAclSubject( resourceName );

                // bindACLChangeHandlers runs only if setAclEntry returned normally. An IOException
                // skips that binding, but the two bindings after this block still happen.
                try
                {
                    // set the subject ACL
                    AgentRegistrar.getAgentRegistrar().getSecurityBean().setAclEntry( resourceName, sae );
                    
                    bindHelper.bindACLChangeHandlers(principalName, principalType, resourceName, aclType, attributes);
                }
                catch( IOException ioe ) {}
            }
            
            // bind ACL permission changes
            bindHelper.bindACLPermissionChangeHandler( principalName, principalType, resourceName, aclType, attributes );
            
            // The remove handler is registered here, which is why the handleConfigurationChange
            // branch for change type 3 does nothing itself.
            bindHelper.bindRemoveACLChangeHandler( principalName, principalType, resourceName, aclType, attributes );
        } /* END if attributes is not null */
    } /* END handleNewACL */

    /**
     * Set the ACL on the subject for the specified permissions
     */
    private static void setSubjectACLPermissions( SubjectAclEntry sae, String aclType, String permission )
    {
        // set the ACL permissions

        try{
            // A permission that is neither GRANT nor DENY adds nothing and logs nothing, so the
            // entry is stored with no permission.
            if( permission.equalsIgnoreCase( "GRANT" ) )
            {
                // GRANT codes: PUBLISH and SEND share 1, SUBSCRIBE and RECEIVE share 2, GUARANTEED
                // uses 4, and BROWSE uses 8. Type names are matched case-insensitively.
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
                // Each DENY code is the bitwise complement of its GRANT code, for example ~1 = -2
                // and ~8 = -9.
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
} /* END public class ACLConfigChangeHelper */
