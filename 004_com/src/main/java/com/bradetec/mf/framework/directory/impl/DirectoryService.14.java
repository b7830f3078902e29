package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.Reference;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.EqualExpression;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.dirconfig.BackupStatus;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidPathException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.common.security.ManagementPermissionFactory;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.agent.TaskScheduler;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;
import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

public class DirectoryService
    implements
        IDirectoryService,
        IPersistSubscribers,
        IDirectoryCacheService,
        IDebuggingMasks,
        ILogger
{
    private static EntityName OPEN_ELEMENT_ENTITY_NAME;
    private static EntityName IDCACHE_ELEMENT_ENTITY_NAME;
    private static EntityName BACKUP_VERSION_ELEMENT_ENTITY_NAME;

    private Hashtable m_startup_properties;
    
    private IDCache m_idCache;
    
    ReadWriteLock m_lock;

    BackupStatus m_backupStatus = new BackupStatus();
    
    /**
     * Stamps a backed-up directory store in parentDir/leafDir with a new backup version and leaves
     * it in a state that can be opened on its own.
     */
    private void updateBackupTimestamp(String parentDir, String leafDir) throws DirectoryServiceException {
      PSEStorage backedUpStorage = null;

      File dsDir = new File(parentDir, leafDir);
      String dsDirCanonical = parentDir;
      try {
        dsDirCanonical = dsDir.getCanonicalPath();

        String password = (String) m_startup_properties.get( "PASSWORD" );
        // A null or empty password both open the storage without a password.
        if( password != null && password.length() != 0 ) {
          backedUpStorage = new PSEStorage(parentDir, leafDir, "data", password, null );
        } else {
          backedUpStorage = new PSEStorage(parentDir, leafDir, "data", null, null );
        }

        // An existing element comes back read-only and must be unlocked before its attributes
        // change; a missing one is created fresh.
        IDirElement backupVersionElement = backedUpStorage.getElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME);
        if(backupVersionElement == null) {
          backupVersionElement = ElementFactory.createElement("/_MFSystem/backup_version", "backup_version", "2.0");
        } else {
          ((Element) backupVersionElement).setReadOnly(false);
        }

       IAttributeSet attributes = backupVersionElement.getAttributes();
       // The stamp is the current wall-clock time in milliseconds, so each backup of the same
       // store gets a later version.
       attributes.setLongAttribute("BACKUP_VERSION", new Long(System.currentTimeMillis()));
       ((Element) backupVersionElement).setReadOnly(true);

       // The version stamp, open-marker removal and ID cache swap are committed as one
       // transaction, so a failure leaves the backup unchanged.
       backedUpStorage.startTransaction();
       backedUpStorage.setElement(BACKUP_VERSION_ELEMENT_ENTITY_NAME, backupVersionElement);

       // A backup is never left looking open: the open marker is removed in the same transaction
       // that stamps the backup version.
       backedUpStorage.deleteElement(OPEN_ELEMENT_ENTITY_NAME, true);

       // the backup gets an empty ID cache in place of the live one
       backedUpStorage.deleteElement(IDCACHE_ELEMENT_ENTITY_NAME, true);
       if (m_idCache != null)
       {
          backedUpStorage.setElement(IDCACHE_ELEMENT_ENTITY_NAME, IDCache.createEmptyForOnlineBackup("/_MFSystem/idcache")); 
       }

       backedUpStorage.commitTransaction();
      } catch (ReadOnlyException readE) {
          throw new Error("Unable to update the backup version element for backup DS in " + dsDirCanonical + ": " + readE.toString());
      } catch (Exception e) {
          throw new DirectoryServiceException("Unable to update the backup version element for backup DS in " + dsDirCanonical + ": " + e.toString());
      } finally {
        // The storage is closed even when the update fails; a close failure replaces any earlier
        // exception with its own.
        if (backedUpStorage != null) {
          try {
            backedUpStorage.close();
          } catch (Exception e) {
            throw new DirectoryServiceException("Unable to close the backed up storage after updating the backup timestamp in " + dsDirCanonical);
          }
        }
      }
    } 
    
    public IBackupStatus getBackupStatus() {
      return m_backupStatus;
    }
    
    /**
     * Creates the domain directory on first use so the domain element lookup can succeed.
     */
    public IDirElement getDomainElement(boolean forUpdate) throws DirectoryServiceException {
    
        initDomainDirectory();
        return getElement("/domain/domain", forUpdate, false);
        
    }
    
    /**
     * Requires the administrator when the delta adds, changes or removes the authentication
     * domain; other attributes pass without a check.
     */
    private void domainElementAttributeChecks(IDeltaDirElement delta)
    {
	IDeltaAttributeSet deltaAttributeSet = (IDeltaAttributeSet)delta.getDeltaAttributes();
	String[] attributeNames = deltaAttributeSet.getNewAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
	attributeNames = deltaAttributeSet.getModifiedAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
	attributeNames = deltaAttributeSet.getDeletedAttributesNames();
	if (attributeNames.length > 0)
	{
	    for (int i = 0; i < attributeNames.length; i++)
	    {
		if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
	    }
	}
    }

    public void setDomainElement(IDeltaDirElement delta) throws DirectoryServiceException {
    
        try {
            // The flag starts true, so the domain element is always written back, even for an
            // empty delta.
            boolean dirty = true;
            m_lock.writeLock();
    	    
    	    IDeltaAttributeSet deltaAttributeSet = (IDeltaAttributeSet) delta.getDeltaAttributes();
    	    
            IDirElement domainElement = getElement("/domain/domain", true, false);
    	    IAttributeSet domainAttributes = domainElement.getAttributes();
    	    
            String[] attributeNames;
            Object newValue;

    	    attributeNames = deltaAttributeSet.getNewAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
        		        newValue = deltaAttributeSet.getNewValue(attributeNames[i]);
                    // New empty values, or a missing authentication domain, are skipped rather
                    // than stored; a null value for any other attribute throws here.
                    if ((attributeNames[i].equals("AUTHENTICATION_DOMAIN") && newValue == null) || newValue.equals("")) {
                      continue;
                    }
    			    domainAttributes.setObjectAttribute(attributeNames[i], newValue);
            }
            dirty = true;
    	    }
    
    	    // For modified attributes the same empty values delete the attribute instead of being
    	    // skipped.
    	    attributeNames = deltaAttributeSet.getModifiedAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
                    newValue = deltaAttributeSet.getNewValue(attributeNames[i]);
                    // an empty (or, for the authentication domain, missing) value clears the attribute
                    if ((attributeNames[i].equals("AUTHENTICATION_DOMAIN") && newValue == null) || newValue.equals("")) {
                      domainAttributes.deleteAttribute(attributeNames[i]);
                    } else {
    			    domainAttributes.setObjectAttribute(attributeNames[i], newValue);
      		   }
      		   }
            dirty = true;
        }
    
    	    attributeNames = deltaAttributeSet.getDeletedAttributesNames();
    	    if (attributeNames.length > 0) {
    		    for (int i = 0; i < attributeNames.length; i++) {
    			    if (attributeNames[i].equals("AUTHENTICATION_DOMAIN")) administratorCheck();
    			    domainAttributes.deleteAttribute(attributeNames[i]);
    		    }
            dirty = true;
    	    }
            if (dirty) {
              setElement(domainElement.doneUpdate(), null, true);
            }
    	    
         } catch (VersionOutofSyncException e) {
             throw new Error(e.toString());
         } catch (ConfigException e) {
             throw new Error(e.toString());
         } finally {
            // The write lock is released on every path, including the administrator check
            // throwing.
            m_lock.releaseLock();
         }    
    }
    
    /**
     * Only applies on a task scheduler execution thread; calls from other threads pass without a
     * user check.
     */
    private void administratorCheck() 
    {
	if ( TaskScheduler.isExecutionThread() ) 
	{
            String currentUser = TaskScheduler.getCurrentUserID();
            // A missing or empty user identity is denied before the name comparison.
            if ( currentUser == null || currentUser.length() == 0 )
                throw new ManagementPermissionDeniedException( "No user identity associated with mangement request, check management security settings" );
            if ( ! currentUser.equals( "Administrator" ) )
                throw new ConfigurePermissionDeniedException( "Permission denied (not \"Administrator\"): user identity=" + currentUser, null, 0 );
	}    		
    }
    
    public IManagementPermission[][] getManagementPermissions( String[] paths, String type ) throws DirectoryServiceException
    {
        return getManagementPermissions( paths, type, null, true );
    }
    
    /**
     * Returns one array per path, in the order of the paths; a path with no stored entry yields an
     * empty array, never null.
     */
    public IManagementPermission[][] getManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath ) throws DirectoryServiceException
    {
	ManagementPermissionFactory factory = new ManagementPermissionFactory();
        IManagementPermission[][] permissions = new IManagementPermission[ paths.length ][];
        
        IDirElement permissionsEl = null;
        try 
        {
            if ( type.equals("configure") )
                permissionsEl = getElement( "/permissions/configure", false );
            else
                permissionsEl = getElement( "/permissions/manage", false );
        } catch (DirectoryDoesNotExistException e) {
            initPermissionsDirectory();
            return getManagementPermissions(paths, type, context, checkPath);
            
        } catch (Exception e) {
            DirectoryServiceException dse = new DirectoryServiceException("Unable to get the " + type + " permissions element");
            dse.initCause(e);
            throw dse;
        } 
        
        IAttributeSet topSet = permissionsEl.getAttributes();
        for ( int i=0; i<paths.length; i++ ) {
            String path = paths[i];
            
            // When checkPath is set the path is validated while building the stored form.
            ManagementPermission mp = new ManagementPermission(path, type, checkPath); 
            
            if (context != null)
            {
              mp.getInformationCheck(context);
            }
            
            String getPermissionsPath = mp.getStoredPath();

            // slashes and spaces are encoded so the path can be used as an attribute name
            String escapedPath = getPermissionsPath.replaceAll("/", "_0x2F_");
            escapedPath = escapedPath.replaceAll(" ", "_0x20_");
             
            IAttributeSet pathPermissions = (IAttributeSet) topSet.getAttribute( escapedPath );
            if ( pathPermissions == null ) {
                permissions[i] = new IManagementPermission[0];
            } else {
                HashMap allPrincipalPerms = pathPermissions.getAttributes();
                Set principals = allPrincipalPerms.keySet();
                Iterator it = principals.iterator();
                int index = 0;
                // The array is sized to the principal count, and each principal fills one slot in
                // iteration order.
                IManagementPermission[] permissionArray = new IManagementPermission[ principals.size() ];
                while ( it.hasNext() ) 
                {
                    String principal = (String) it.next();
                    short principalType = 0;
                    // The context's permissions manager decides the principal type when present;
                    // otherwise the local directory lookup is used.
                    if (context != null && context.getPermissionsManager() != null)
                      principalType = context.getPermissionsManager().getPrincipalType(principal);
                    else
                      principalType = getPrincipalType(principal);
                    IAttributeSet perms = (IAttributeSet) allPrincipalPerms.get( principal );
                    // stored as "<scope>:<permissions>"
                    String val = (String) perms.getAttribute("VALUE");
                    // For example, a value "3:17" gives scope 3 and permissions 17; a value
                    // without a colon or with non-digits throws.
                    Integer scope = new Integer( val.substring( 0, val.indexOf(":") ) );
                    Integer princPerms = new Integer( val.substring( val.indexOf(":")+1 ) );
                    IManagementPermission managementPerm = factory.createManagementPermission( principal, principalType, scope, princPerms );
                    permissionArray[index++] = managementPerm;
                }
                permissions[i] = permissionArray;
            }
            
        }
        
        return permissions;
        
    }
    
    // 1 for a user, 2 for a group of the authentication domain, 0 otherwise
    private short getPrincipalType( String principal ) throws DirectoryServiceException {
        IDirElement domainElement = getDomainElement( false );
        if ( domainElement == null )
            return 0;
        
        IAttributeSet topSet = domainElement.getAttributes();
        Reference authDomainRef = (Reference) topSet.getAttribute( "AUTHENTICATION_DOMAIN" );
        if ( authDomainRef == null )
            return 0;
            
        String domainElName = authDomainRef.getElementName();
        
        EntityName en = null;
        try {
            en = new EntityName( domainElName );
        } catch ( ConfigException ce ) {
            throw new DirectoryServiceException("Unable to check principal type for " + principal + ": " + ce.toString());
        }
        // Users and groups are searched in the _MFUsers and _MFGroups directories beside the
        // authentication domain element.
        String parentDir = en.getParent();
        
        Query findPrincipalQuery = new Query();
        findPrincipalQuery.setFrom( new FromDirectory( parentDir + '/' + "_MFUsers" ) ); 
        EqualExpression comparison = new EqualExpression( new AttributeName( "USER_NAME" ), principal);
        Where nameWhere = new Where( new EqualExpression[] { comparison } );
        findPrincipalQuery.setWhere( nameWhere );
        
        IDirElement[] users = getElements( findPrincipalQuery, false );
        if ( users.length > 0 )
            return 1;
        else
        {
            findPrincipalQuery.setFrom( new FromDirectory( parentDir + '/' + "_MFGroups" ) ); 
            comparison = new EqualExpression( new AttributeName( "GROUP_NAME" ), principal);
            nameWhere = new Where( new EqualExpression[] { comparison } );
            findPrincipalQuery.setWhere( nameWhere );
            IDirElement[] groups = getElements( findPrincipalQuery, false );
            if ( groups.length > 0 )
                return 2;
            else
                return 0;
        }
    }
    
    public void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions ) 
            throws DirectoryServiceException, InvalidManagementPermissionException {
        setManagementPermissions( paths, type, permissions, null );
    }
            
    /**
     * Paths and permission arrays are paired by index and must have the same length.
     */
    public void setManagementPermissions( String[] paths, String type, IManagementPermission[][] permissions, IFrameworkComponentContext context ) 
            throws DirectoryServiceException, InvalidManagementPermissionException {
        m_lock.writeLock();
        try {
            
	    initPermissionsDirectory();
            
            if ( paths.length != permissions.length )
                throw new DirectoryServiceException( "The number of paths and the number of permission arrays does not match" );
            
            // All arrays are checked for the Administrator principal before anything is written,
            // so such a request changes nothing.
            for ( int i=0; i<permissions.length; i++ ) {
                for ( int j=0; j<permissions[i].length; j++ ) {
                    if ( permissions[i][j].getPrincipal().equals( "Administrator" ) )
                        throw new InvalidManagementPermissionException( "Permissions cannot be defined for the user \"Administrator\"" );
                }
            }

	    IDirElement permissionsEl = null;
	    try 
	    {
	      if ( type.equals("configure") )
		permissionsEl = getElement( "/permissions/configure", true );
	      else
		permissionsEl = getElement( "/permissions/manage", true );
	    } catch (Exception e) {
		throw new DirectoryServiceException( "setManagementPermissions: Unable to get " + type + " permissions element: " + e.toString() );
	    } 

            IAttributeSet topSet = permissionsEl.getAttributes();
            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];
                
                try {
                    ManagementPermission mp = new ManagementPermission(path, type, true);

              if (context != null)
              {
                mp.setPermissionsCheck(context);
              }
                    
                    IManagementPermission[] pathPermissions = permissions[i];
                    String storedPath = mp.getStoredPath();
                    String hierarchicalPath = getHierarchicalPath(storedPath);
                    // A path inside a hierarchical configuration, but not the hierarchical path
                    // itself, is rejected.
                    if(hierarchicalPath != null && !hierarchicalPath.equals(storedPath) && !isHierarchicalPath(storedPath)){
                    throw new InvalidManagementPermissionException("Cannot set permissions on subconfigurations of hierarchical configurations: " + storedPath);
                    }
                    String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                    escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                    IAttributeSet permissionsSet = (IAttributeSet) topSet.getAttribute( escapedPath );
                    // The entry for a path is created on first use and merged with permissions
                    // already stored there.
                    if ( permissionsSet == null )
                        permissionsSet = topSet.createAttributeSet( escapedPath );
                    
                    for ( int j=0; j<pathPermissions.length; j++  ) {
                        IManagementPermission perm = pathPermissions[j];
                        
                        mp.setPermission( perm, permissionsSet, context );
                        
                    }
                    
                } catch ( InvalidManagementPermissionException invalidPerm ) {
                    throw invalidPerm;
                } catch ( InvalidPathException invalidPath ) {
                    throw invalidPath;
                } catch ( ConfigurePermissionDeniedException denied ) {
                    throw denied;
                } catch ( Exception e ) {
                    throw new DirectoryServiceException("Unable to set the " + type + " permissions on path " + path + ": " + e.toString());
                }
                
            }

            try {
                // The element is written once after all paths, so a failure on any path leaves the
                // stored permissions untouched.
                setElement( permissionsEl.doneUpdate(), null );
            } catch ( Exception e ) {
                throw new DirectoryServiceException("Unable to store the modified " + type + " permissions element: " + e.toString());
            }
        } finally {
            m_lock.releaseLock();
        }        
    }

    public void removeManagementPermissions( String[] paths, String type ) throws DirectoryServiceException {
        removeManagementPermissions( paths, type, (IFrameworkComponentContext)null, true );
    }
        
    /**
     * Removes all permissions for each path; paths with no stored entry are ignored without a
     * permission check.
     */
    public void removeManagementPermissions( String[] paths, String type, IFrameworkComponentContext context, boolean checkPath )
    throws DirectoryServiceException {
        m_lock.writeLock();
        try {
             boolean dirty = false;

	    initPermissionsDirectory();

            IDirElement permissionsElement = null;
            try {
                if ( type.equals("configure") )
                    permissionsElement = getElement( "/permissions/configure", true );
                else
                    permissionsElement = getElement( "/permissions/manage", true );
            } catch ( Exception getE ) {
                throw new DirectoryServiceException( "removeManagementPermissions: Unable to get " + type + " permissions element: " + getE.toString() );
            }
            IAttributeSet permissionsAttrs = permissionsElement.getAttributes();

            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];

                ManagementPermission permission = new ManagementPermission(path, type, checkPath);
        
                String storedPath = permission.getStoredPath();
                String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                IAttributeSet pathPermissions = 
                    (IAttributeSet) permissionsAttrs.getAttribute( escapedPath );
                if ( pathPermissions != null ) {
                 try {
                
                 if (context != null)
                 {
                   permission.setPermissionsCheck(context);
                 }
              
                    permissionsAttrs.deleteAttribute( escapedPath );
                    dirty = true;
                 } catch (ConfigException configE) {
                   throw new DirectoryServiceException("Unable to remove permissions for path " + path + ": " + configE.toString());
                 }
                } 
            }
            try {
                // The element is only written back when at least one path entry was removed.
                if ( dirty ) setElement( permissionsElement.doneUpdate(), null );
            } catch (Exception e) {
                throw new DirectoryServiceException( "Unable to set the modified " + type + " permissions element: " + e.toString() );
            }
        } finally {
            m_lock.releaseLock();
        }
    }
    
    public void removeManagementPermissions( String[] paths, String type, String[][] principals ) throws DirectoryServiceException, InvalidManagementPermissionException {
    removeManagementPermissions( paths, type, principals, null, true );
    }
    
    /**
     * Principals are paired with paths by index; a null principal array removes none but still
     * drops an already empty entry.
     */
    public void removeManagementPermissions( String[] paths, String type, String[][] principals, IFrameworkComponentContext context, boolean checkPath )
    throws DirectoryServiceException, InvalidManagementPermissionException {
        m_lock.writeLock();
        try {
             boolean dirty = false;

	    initPermissionsDirectory();
            
            IDirElement permissionsElement = null;
            try {
                if ( type.equals("configure") )
                    permissionsElement = getElement( "/permissions/configure", true );
                else
                    permissionsElement = getElement( "/permissions/manage", true );
            } catch ( Exception getE ) {
                throw new DirectoryServiceException( "removeManagementPermissions: Unable to get " + type + " permissions element: " + getE.toString() );
            }
            IAttributeSet permissionsAttrs = permissionsElement.getAttributes();

            for ( int i=0; i<paths.length; i++ ) {
                
                String path = paths[i];

                ManagementPermission permission = new ManagementPermission(path, type, checkPath);
                
                if (context != null)
                {
                  permission.setPermissionsCheck(context);
                }

                String storedPath = permission.getStoredPath();
                String escapedPath = storedPath.replaceAll("/", "_0x2F_");
                escapedPath = escapedPath.replaceAll(" ", "_0x20_");
                IAttributeSet pathPermissions = 
                    (IAttributeSet) permissionsAttrs.getAttribute( escapedPath );
                // Unlike the whole-path removal, a path with no permissions set is an error here.
                if ( pathPermissions == null )
                    throw new InvalidPathException( "Path " + path + " has no " + type + " permissions set" );
                
                String[] toRemove = principals[i];
                if ( toRemove != null ) {
                   for ( int j=0; j<toRemove.length; j++ ) {
                     String principal = toRemove[j];
                     try {
                       permission.deletePermission(principal, pathPermissions);
                       dirty = true;
                     } catch (ConfigException configE) {
                       throw new DirectoryServiceException("Unable to remove permissions for path " + path + " and principal " + principal + ": " + configE.toString());
                     }
                   }
                }
                
                // drop the path entry once no principal has permissions left on it
                if ( pathPermissions.getAttributes().size() == 0 ) {
                   try {
                      permissionsAttrs.deleteAttribute( escapedPath );
                      dirty = true;
                   } catch (ConfigException configE) {
                     throw new DirectoryServiceException("Unable to remove permissions for path " + path + ": " + configE.toString());
                   }
                } 
            }
            try {
                if ( dirty ) setElement( permissionsElement.doneUpdate(), null );
            } catch (Exception e) {
                throw new DirectoryServiceException( "Unable to set the modified " + type + " permissions element: " + e.toString() );
            }
        } finally {
            m_lock.releaseLock();
        }
    }
  
}
