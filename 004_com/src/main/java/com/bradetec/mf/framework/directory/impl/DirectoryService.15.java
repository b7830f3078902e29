package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.BackupStatus;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.InvalidPathException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class DirectoryService 
    implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger
{

    //////////////////////////////////////////////////////////////////////
    // Constants:

    private static EntityName BACKUP_STATUS_ELEMENT_ENTITY_NAME;

    private static EntityName DOMAIN_PATH_ENTITY_NAME;
    private static EntityName DOMAIN_ELEMENT_ENTITY_NAME;
    private static EntityName PERMISSIONS_PATH_ENTITY_NAME;
    private static EntityName MANAGE_PERMISSIONS_ELEMENT_ENTITY_NAME;
    private static EntityName CONFIGURE_PERMISSIONS_ELEMENT_ENTITY_NAME;

    //////////////////////////////////////////////////////////////////////
    // Members:

    private IStorage m_storage;
    private IStorage m_systemStorage;
    private LogicalNameSpace m_logicalNameSpace;
    private boolean m_usePSE_STORAGE;

    // transaction manager
    TransactionManager m_trManager = null;

    // read/write lock
    ReadWriteLock m_lock;

    BackupStatus m_backupStatus = new BackupStatus();


    private void movePermissions(String oldPath, String newPath, int pathType)
        throws DirectoryServiceException, InvalidManagementPermissionException {
        // With permissions checking disabled, moving a path leaves all stored permissions
        // untouched.
        if (isPermissionsCheckingEnabled()) {
            String oldPermissionsPath = oldPath;
            String newPermissionsPath = newPath;
            // Path type 1 marks a folder here, so only folder paths get the trailing-slash key.
            boolean isFolder = pathType == 1;
            if (isFolder) {
                // folder permissions are stored with a trailing slash
                if (!oldPath.endsWith("/")) {
                    oldPermissionsPath = oldPath + "/";
                }
                if (!newPath.endsWith("/")) {
                    newPermissionsPath = newPath + "/";
                }
            }
            // Both permission kinds are read before anything is written or removed, so the old
            // entries stay in place if a read fails.
            IManagementPermission[][] configurePerms = getManagementPermissions(new String[] { oldPermissionsPath }, "configure", null, false);
            IManagementPermission[][] managePerms = getManagementPermissions(new String[] { oldPermissionsPath }, "manage", null, false);
            if (configurePerms[0].length > 0) {
                setManagementPermissions(new String[] { newPermissionsPath }, "configure", configurePerms);
            }
            if (managePerms[0].length > 0) {
                setManagementPermissions(new String[] { newPermissionsPath }, "manage", managePerms);
            }
            // Removal at the old path happens only after copying, and runs even when nothing was
            // copied, so the old path ends with no configure or manage entries.
            removeManagementPermissions(new String[] { oldPermissionsPath }, "configure", null, false);
            removeManagementPermissions(new String[] { oldPermissionsPath }, "manage", null, false);
        }
    }

    /**
     * Only configure permissions are copied and the source keeps its own entries; manage
     * permissions are not carried over.
     */
    void copyConfigurePermissions(String srcPath, String trgtPath, int pathType)
        throws DirectoryServiceException, InvalidManagementPermissionException {
        String srcPermissionsPath = srcPath;
        String trgtPermissionsPath = trgtPath;
        boolean isFolder = pathType == 1;
        if (isFolder) {
            // folder permissions are stored with a trailing slash
            if (!srcPath.endsWith("/")) {
                srcPermissionsPath = srcPath + "/";
            }
            if (!trgtPath.endsWith("/")) {
                trgtPermissionsPath = trgtPath + "/";
            }
        }
        IManagementPermission[][] configurePerms = getManagementPermissions(new String[] { srcPermissionsPath }, "configure", null, false);
        if (configurePerms[0].length > 0) {
            setManagementPermissions(new String[] { trgtPermissionsPath }, "configure", configurePerms);
        }
    }

    public void removeAllManagementPermissions() throws DirectoryServiceException {
        administratorCheck();
        // This ensures the permissions and domain elements exist before the write lock is taken,
        // so the getElement calls below find them.
        initPermissionsDirectory();
        boolean transactionOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            // This flag records the join so that the finally block leaves the transaction only
            // when it was actually entered.
            joinedTransaction = true;

            IDirElement permissions = getElement("/permissions/manage", true);
            IAttributeSet topSet = permissions.getAttributes();
            HashMap attrs = topSet.getAttributes();
            Set keys = attrs.keySet();
            Iterator keysIT = keys.iterator();
            // Every top-level path entry is deleted, which leaves both permission elements empty
            // but still present.
            while (keysIT.hasNext()) {
                topSet.deleteAttribute((String)keysIT.next());
            }
            setElement(permissions.doneUpdate(), null);

            permissions = getElement("/permissions/configure", true);
            topSet = permissions.getAttributes();
            attrs = topSet.getAttributes();
            keys = attrs.keySet();
            keysIT = keys.iterator();
            while (keysIT.hasNext()) {
                topSet.deleteAttribute((String)keysIT.next());
            }
            setElement(permissions.doneUpdate(), null);
            // This is set only after both elements are written, so a failure in either one ends
            // the transaction as failed.
            transactionOK = true;
        }
        catch (Exception storeE) {
            throw new DirectoryServiceException("Unable to remove all permissions: " + storeE.toString());
        }
        finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOK);
        }
    }

    public void setDefaultManagementPermissions() throws DirectoryServiceException {
        administratorCheck();
        initPermissionsDirectory();
        boolean transactionOK = false;
        boolean joinedTransaction = false;
        try {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

            IDirElement permissions = getElement("/permissions/manage", true);
            IAttributeSet topSet = permissions.getAttributes();
            // the root path is stored in escaped form
            String escapedPath = "/".replaceAll("/", "_0x2F_");
            escapedPath = escapedPath.replaceAll(" ", "_0x20_");
            IAttributeSet rootManagePath = (IAttributeSet)topSet.getAttribute(escapedPath);
            if (rootManagePath == null) {
                rootManagePath = topSet.createAttributeSet(escapedPath);
            }
            IAttributeSet adminPerm = (IAttributeSet)rootManagePath.getAttribute("Administrators");
            if (adminPerm != null) {
                // An existing Administrators entry is deleted and recreated, so the default always
                // replaces any stored value.
                rootManagePath.deleteAttribute("Administrators");
            }
            adminPerm = rootManagePath.createAttributeSet("Administrators");
            int adminManageScope = 21;
            int adminManagePerms = 1365;
            // Stored as "scope:permissions", here "21:1365", the same format setPermission parses.
            adminPerm.setStringAttribute("VALUE", new String(adminManageScope + ":" + adminManagePerms));
            setElement(permissions.doneUpdate(), null);

            permissions = getElement("/permissions/configure", true);
            topSet = permissions.getAttributes();
            rootManagePath = (IAttributeSet)topSet.getAttribute(escapedPath);
            if (rootManagePath == null) {
                rootManagePath = topSet.createAttributeSet(escapedPath);
            }
            adminPerm = (IAttributeSet)rootManagePath.getAttribute("Administrators");
            if (adminPerm != null) {
                rootManagePath.deleteAttribute("Administrators");
            }
            adminPerm = rootManagePath.createAttributeSet("Administrators");
            int adminConfigurePerm = 85;
            int adminConfigureScope = 11;
            // The configure default is stored as "11:85", scope first, matching the manage entry's
            // format.
            adminPerm.setStringAttribute("VALUE", new String(adminConfigureScope + ":" + adminConfigurePerm));
            setElement(permissions.doneUpdate(), null);
            transactionOK = true;
        }
        catch (Exception e) {
            throw new DirectoryServiceException("Unable to add default management permissions: " + e.toString());
        }
        finally {
            leaveTransactionAndReleaseLock(joinedTransaction, transactionOK);
        }
    }

    private void initDomainDirectory() throws DirectoryServiceException {
        try {
            // This creates the domain element with all audit flags false only when it is absent,
            // so existing domain settings are never overwritten.
            if (!m_storage.directoryExists(DOMAIN_PATH_ENTITY_NAME)) {
                createDirectory("/domain");
            }
            IDirElement domain = m_storage.getElement(DOMAIN_ELEMENT_ENTITY_NAME);
            if (domain == null) {
                domain = ElementFactory.createElement("/domain/domain", "1.0", "MF_DOMAIN");
                IAttributeSet domainAttributes = domain.getAttributes();
                domainAttributes.setBooleanAttribute("AUDIT_CONFIGURE_EVENTS", Boolean.FALSE);
                domainAttributes.setBooleanAttribute("AUDIT_MANAGE_EVENTS", Boolean.FALSE);
                domainAttributes.setBooleanAttribute("ENABLE_CENTRALIZED_AUDIT", Boolean.FALSE);
                domainAttributes.setStringAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG", "sonicfs:///Security/DefaultAuditDestinations.xml");
                setElement(domain.doneUpdate(), null);
            }
        }
        catch (AttributeSetTypeException e) {
            // Failures while building the new element become Errors rather than
            // DirectoryServiceExceptions; only storage failures are converted.
            throw new Error(e.toString());
        }
        catch (StorageException e) {
            throw convertException(e);
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
        catch (ConfigException e) {
            throw new Error(e.toString());
        }
    }

    private void initPermissionsDirectory() throws DirectoryServiceException {
        try {
            if (!m_storage.directoryExists(PERMISSIONS_PATH_ENTITY_NAME)) {
                createDirectory("/permissions");
            }
            IDirElement permissions = m_storage.getElement(MANAGE_PERMISSIONS_ELEMENT_ENTITY_NAME);
            if (permissions == null) {
                // Each permissions element is created only when missing, so calling this method
                // repeatedly leaves existing permissions untouched.
                permissions = ElementFactory.createElement("/permissions/manage", "MF_MANAGEMENT_PERMISSIONS", "1.0");
                setElement(permissions.doneUpdate(), null);
            }
            permissions = m_storage.getElement(CONFIGURE_PERMISSIONS_ELEMENT_ENTITY_NAME);
            if (permissions == null) {
                permissions = ElementFactory.createElement("/permissions/configure", "MF_MANAGEMENT_PERMISSIONS", "1.0");
                setElement(permissions.doneUpdate(), null);
            }
            // The domain directory is set up on every call, so permission operations also make
            // sure the domain element exists.
            initDomainDirectory();
        }
        catch (StorageException e) {
            throw convertException(e);
        }
        catch (ReadOnlyException e) {
            throw new Error(e.toString());
        }
    }

    // Path types: 0 configure folder, 1 configure element, 2 manage folder,
    // 3 managed container, 4 component
    private class ManagementPermission {
        int m_pathType;
        String m_containerName;
        String m_componentName;
        String m_path;
        String m_principal;
        String m_permissionType;
        int m_scope;
        int m_permissions;
        String m_folderName = null;

        /**
         * When checkPath is false the path type stays 0 and no folder name is set, so the stored
         * path is the path exactly as passed in.
         */
        ManagementPermission(String path, String type, boolean checkPath) throws DirectoryServiceException {
            m_path = path;
            m_permissionType = type;  // configure or manage.  NOT the type from checking

            try {

                if (checkPath == true) {
                    if (type.equals("configure")) {
                        m_pathType = checkConfigurePath();
                    }
                    else {
                        m_pathType = checkManagePath();
                    }
                }

            }
            catch (InvalidPathException invalidE) {
                // InvalidPathException is rethrown unchanged before the general handler runs, so
                // callers still see the specific path error instead of a wrapped message.
                throw invalidE;
            }
            catch (Exception e) {
                throw new DirectoryServiceException("Error while setting " + type + " permissions for " + path + ": " + e.toString());
            }
            
        }

        int checkConfigurePath() throws DirectoryServiceException {
            int type = m_logicalNameSpace.getNameSpaceType(m_path);

            // Type 0 means the name space does not know the path. The only accepted case is an
            // element whose path ends in "_MFDomainDescriptor" that still exists in storage.
            if (type == 0) {
                // is this really a deleted container (will be when it ends in _MFDomainDescriptor
                if (m_path.endsWith("_MFDomainDescriptor")) {
                    // check to see if it still exists.  This will be faster than getting and checking the whole element
                    if (getFSElement(m_path, false) != null) {
                        return 1;
                    }
                    else {
                        // permissions don't exist and neither does the element
                        throw new InvalidPathException("Path " + m_path + " does not exist and thus cannot be used with the permissions API");
                    }
                }
                else {
                    // permissions don't exist and neither does the element
                    throw new InvalidPathException("Path " + m_path + " does not exist and thus cannot be used with the permissions API");                    
                }
            }
            else {
                // Type 3 paths are treated as configure elements and keep their path as given.
                if (type == 3) {
                    return 1;
                }
                else {
                    if ((type == 1) || (type == 2)) {
                        // Folder and type 2 paths that are not hierarchical are stored as folders
                        // under a name ending in '/', so "/a" and "/a/" map to the same
                        // permissions key. Hierarchical paths are treated as elements instead.
                        if (isHierarchicalPath(m_path) == false) {
                            if (m_path.charAt(m_path.length() - 1) != '/') { // make sure the path ends with slash
                                m_folderName = m_path + '/';
                            }
                            else {
                                m_folderName = m_path;
                            }
                            return 0;
                        }
                        else {
                            return 1;
                        }
                    }
                    else {
                        // can only set permissions for directories and container elements
                        throw new InvalidPathException("Path " + m_path + " is not a folder or an element and this cannot be used to set configure permissions");
                    }
                }
            }
        }

        int checkManagePath() throws DirectoryServiceException, ConfigException, StorageException {
            int type = m_logicalNameSpace.getNameSpaceType(m_path);

            // Type 1 paths are stored as runtime folders under a name ending in '/', so "/a" and
            // "/a/" share one key.
            if (type == 1) {
                // store it as a folder with a trailing slash
                if (m_path.charAt(m_path.length() - 1) != '/') {        // make sure the path ends with slash
                    m_folderName = m_path + '/';
                }
                else {
                    m_folderName = m_path;
                }
                return 2;
            }
            else {
                // A type 3 path is accepted for manage permissions only when its stored element
                // has type "MF_CONTAINER".
                if (type == 3) {
                    // Elements must be containers.  Otherwise throw something
                    String storageName = m_logicalNameSpace.storageFromLogical(m_path);
                    IDirElement el = getElement(storageName, false);
                    // This assumes the element exists; a null result here raises a
                    // NullPointerException rather than an InvalidPathException.
                    if (el.getIdentity().getType().equals("MF_CONTAINER") == false) {
                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                    }
                    else {
                        m_containerName = m_path;

                        return 3;
                    }
                }
                else {
                    if (type == 2) {
                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                    }
                    else {
                        // An unknown path can still name a component, written as a container path
                        // followed by ':' and later '='. Both characters must be present, in any
                        // position.
                        if (type == 0) {
                            // Unknown could be a component or a folder that doesn't exist.  First look for components have to look for colon and equals
                            int colonIndex = m_path.indexOf(":");
                            if (colonIndex == -1) {
                                // colon doesn't exist. Can't be a component. Throw
                                throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                            }
                            else {
                                int equalIndex = m_path.indexOf("=");
                                if (equalIndex == -1) {
                                    throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }

                                // colon shouldn't be allowed in the base name, so now the question is what is the parent
                                // and is it really a container
                                EntityName pathName = new EntityName(m_path);
                                String parentName = pathName.getParent();

                                String containerLogicalName = parentName + m_path.substring(parentName.length(), colonIndex);
                                
                                String possibleContainerStorageName;
                                try {
                                	possibleContainerStorageName = m_logicalNameSpace.storageFromLogical(containerLogicalName);
                                }
                                catch (Exception ve) {
                                	throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission: " + ve.toString());
                                }

                                IDirElement possibleContainer = getElement(possibleContainerStorageName, false);
                                
                                // A missing container element, or one that is not "MF_CONTAINER",
                                // rejects the path just like a malformed one.
                                if (possibleContainer == null) {
                                	throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }
                                // see if it is a container type element
                                if (possibleContainer.getIdentity().getType().equals("MF_CONTAINER") == true) {
                                    m_containerName = containerLogicalName;
                                    // The component name is everything after the first '='; for
                                    // "/a/b:ID=c" that is "c". A second '=' stays part of the
                                    // name.
                                    String componentName = m_path.substring(equalIndex + 1);

                                    // see if the component exists in the configuration
                                    IAttributeSet containerTopSet = possibleContainer.getAttributes();

                                    IAttributeSet componentsSet = (IAttributeSet)containerTopSet.getAttribute("COMPONENTS");
                                    // The component must be listed under the container's
                                    // COMPONENTS set, so a permission can only be set on a
                                    // component that is already configured.
                                    if (componentsSet == null) {
                                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                    }

                                    IAttributeSet componentSet = (IAttributeSet)componentsSet.getAttribute(componentName);

                                    if (componentSet == null) {
                                        throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                    }

                                    m_componentName = componentName;
                                    return 4;
                                }
                                else {
                                    // element must be a container
                                    throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");
                                }
                            }
                        }
                        else {
                            // can only set permissions for directories and container elements and this is neither
                            throw new InvalidPathException("Cannot identify " + m_path + " as a folder, container or component to be used in setting a manage permission");                            
                        }
                    }
                }
            }
        }

        /**
         * Changing permissions requires check level 64 on the target. Folders are checked by their
         * slash-terminated name and components by their container. Without a context or a
         * permissions manager no check is made.
         */
        void setPermissionsCheck(IFrameworkComponentContext context) {
            if ((context != null) && (context.getPermissionsManager() != null)) {
                IPermissionsManager manager = context.getPermissionsManager();

                switch (m_pathType) {
                case 0:
                case 2:
                    // folders are checked by their stored folder name
                    manager.configurePermissionCheck(context, m_folderName, true, 64);
                    break;
                case 1:
                case 3:
                    manager.configurePermissionCheck(context, m_path, true, 64);
                    break;
                case 4:
                    manager.configurePermissionCheck(context, m_containerName, true, 64);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Reading permissions uses the same targets as setPermissionsCheck but at check level 1.
         */
        void getInformationCheck(IFrameworkComponentContext context) {
            if ((context != null) && (context.getPermissionsManager() != null)) {
                IPermissionsManager manager = context.getPermissionsManager();

                switch (m_pathType) {
                case 0:
                case 2:
                    // folders are checked by their stored folder name
                    manager.configurePermissionCheck(context, m_folderName, true, 1);
                    break;
                case 1:
                case 3:
                    manager.configurePermissionCheck(context, m_path, true, 1);
                    break;
                case 4:
                    manager.configurePermissionCheck(context, m_containerName, true, 1);
                    break;
                default:
                    break;
                }
            }
        }

        /**
         * Folder paths resolve to their slash-terminated form; every other path type uses the path
         * as given.
         */
        String getStoredPath() {
            if (m_folderName != null) {
                return m_folderName;
            }
            else {
                return m_path;
            }
        }

        void setPermission(IManagementPermission perm, IAttributeSet permissionsSet, IFrameworkComponentContext context)
            throws InvalidManagementPermissionException, ConfigException, DirectoryServiceException {
            IPermissionsManager manager = null;

            if (context != null) {
                manager = context.getPermissionsManager();
            }

            m_scope = perm.getScope();
            m_principal = perm.getPrincipal();
            m_permissions = perm.getPermissions();

            short principalType = 0;

            // The scope is validated against the path type before the principal is looked up, so a
            // bad scope is reported even for an unknown principal.
            checkPermissionScope();

            if (manager != null) {
                principalType = manager.getPrincipalType(m_principal);
            }
            else {
                principalType = getPrincipalType(m_principal);
            }

            // A principal type of 0 means the principal could not be resolved, whether through the
            // context's permissions manager or the local lookup.
            if (principalType == 0) {
                throw new InvalidManagementPermissionException(m_principal + " is not a valid principal in the domain's authentication domain");
            }

            // Now see if the exact same attributes already exist for this
            IAttributeSet permSet = (IAttributeSet)permissionsSet.getAttribute(m_principal);
            if (permSet != null) {
                // see if the same scope and permission is there.  If so.  Just forget this
                String setting = (String)permSet.getAttribute("VALUE");
                // A stored VALUE is always "scope:permissions" as written by this class, e.g.
                // "21:1365" gives scope 21 and permissions 1365. A value without a colon or with
                // non-numeric parts fails here with a runtime exception.
                int setScope = new Integer(setting.substring(0, setting.indexOf(":"))).intValue();
                int setPermission = new Integer(setting.substring(setting.indexOf(":") + 1)).intValue();
                // Setting an identical scope and permission pair leaves the stored set untouched,
                // so repeated calls make no change.
                if ((setScope == m_scope) && (setPermission == m_permissions)) {                    
                    return;
                }
            }

            // principal doesn't match or the scope or perms don't match.
            // delete the old principal if it exists and put on our own
            if (permSet != null) {
                // A principal's entry is replaced whole rather than edited in place, so only the
                // newest scope and permission pair remains.
                permissionsSet.deleteAttribute(m_principal);
            }

            // Create the new principal that will be stored
            permSet = permissionsSet.createAttributeSet(m_principal);
            permSet.setStringAttribute("VALUE",
                                       new String(m_scope + ":" + m_permissions));
        }

        /**
         * A null principal deletes nothing. A named principal with no stored entry is reported as
         * an error rather than ignored.
         */
        void deletePermission(String principal, IAttributeSet permissionsSet)
            throws ConfigException, InvalidManagementPermissionException {

            if (principal != null) {
                // need to delete the permission for this principal
                IAttributeSet principalPermSet = (IAttributeSet)permissionsSet.getAttribute(principal);
                if (principalPermSet == null) {
                    throw new InvalidManagementPermissionException("Cannot remove permission for " + principal + " on path " + m_path + ": principal permissions does not exist");
                }

                // Delete the principal
                permissionsSet.deleteAttribute(principal);

            }
        }

        private void checkPermissionScope() throws InvalidManagementPermissionException {
            switch (m_pathType) {
                case 0: checkConfigureFolderScope(); break;
                case 1: checkConfigureElementScope(); break;
                case 2: checkManageFolderScope(); break;
                case 3: checkManageContainerScope(); break;
                case 4: checkManageComponentScope(); break;
                default: break;
            }
        }

        private void checkConfigureFolderScope() throws InvalidManagementPermissionException {
            // scope bit 4 is not allowed on a folder
            if ((m_scope & 4) == 4) {
                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for folder " + m_path);
            }
        }

        private void checkConfigureElementScope() throws InvalidManagementPermissionException {
            // only scope 4 is allowed on an element
            if (m_scope != 4) {
                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for element " + m_path);
            }
        }

        private void checkManageFolderScope() throws InvalidManagementPermissionException {
            // scope bits 8 and 2 are not allowed on a runtime folder
            if (((m_scope & 8) == 8) ||
                ((m_scope & 2) == 2)) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect permissions for runtime folder " + m_path);
            }
        }

        private void checkManageContainerScope() throws InvalidManagementPermissionException {
            // scope bits 4, 1 and 8 are not allowed on a container
            if (((m_scope & 4) == 4) ||
                ((m_scope & 1) == 1) ||
                ((m_scope & 8) == 8)) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect scope for managed container " + m_path);
            }
        }

        private void checkManageComponentScope() throws InvalidManagementPermissionException {
            // only scope 8 is allowed on a component
            if (m_scope != 8) {

                throw new InvalidManagementPermissionException("Permission scope " + m_scope + " includes incorrect scope for component " + m_path);
            }
        }

    }

    private IStorage getSystemStorage() {
        return m_systemStorage;
    }

    private void saveBackupStatusAttrs( IDirElement backupStatus )
            throws AttributeSetTypeException, ConfigException, StorageException, DirectoryServiceException {
        // make sure that we can edit the Element
        ((Element) backupStatus).setReadOnly(false);

        IAttributeSet topSet = backupStatus.getAttributes();

        // save the attributes to topSet AttributeSet;
        topSet.setStringAttribute("LOCATION", m_backupStatus.getLocation());
        topSet.setLongAttribute("START_TIME", new Long(m_backupStatus.getStartTime()));
        topSet.setLongAttribute("COMPLETION_TIME", new Long(m_backupStatus.getCompletionTime()));
        
        // make sure that we will commit the value
        try {
            m_lock.writeLock();

            // A storage transaction is used only with PSE storage; otherwise the write is made
            // directly under the lock.
            if(m_usePSE_STORAGE){
                m_storage.startTransaction();
            }
            // always make sure that the element is read only
            ((Element) backupStatus).setReadOnly(true);

            m_storage.setElement(BACKUP_STATUS_ELEMENT_ENTITY_NAME, backupStatus);

            if(m_usePSE_STORAGE){
                m_storage.commitTransaction();
            }
        }
        finally {
            // The lock is released even when the write fails. A PSE transaction started above is
            // not committed in that case.
            m_lock.releaseLock();
        }
    }

    private void readBackupStatusAttrs( IDirElement backupStatus ) {
        IAttributeSet topSet = backupStatus.getAttributes();

        // These attributes hold Long and String values as written by saveBackupStatusAttrs;
        // another stored type causes a ClassCastException.
        m_backupStatus.setCompletionTime((Long)topSet.getAttribute("COMPLETION_TIME"));
        m_backupStatus.setStartTime((Long)topSet.getAttribute("START_TIME"));
        m_backupStatus.setLocation((String)topSet.getAttribute("LOCATION"));
    }


    /**
     * Returns the type of the specified logical name space path.
     *
     * @param path the path in logical name space to return type of.
     *
     * @return the type of path that it is
     */
    public int getNameSpaceType(String path) {
        return m_logicalNameSpace.getNameSpaceType(path);
    }

}
