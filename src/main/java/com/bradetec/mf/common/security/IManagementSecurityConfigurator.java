package com.bradetec.mf.common.security;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Sets and reads the management permissions of directory paths. type is "configure" or "manage".
 */
public interface IManagementSecurityConfigurator
{
    /**
     * One row of permissions per element name, in the same order.
     */
    public void setManagementPermissions(String[] elementNames, String type, IManagementPermission[][] permissions)
        throws DirectoryServiceException, InvalidManagementPermissionException;

    public IManagementPermission[][] getManagementPermissions(String[] elementNames, String type)
        throws DirectoryServiceException;

    /**
     * One row of principal IDs per element name, in the same order.
     */
    public void removeManagementPermissions(String[] elementNames, String type, String[][] principalIDs)
        throws DirectoryServiceException, InvalidManagementPermissionException;

    /**
     * Without principal IDs, removes the permissions of that type for every principal on those
     * paths.
     */
    public void removeManagementPermissions(String[] elementNames, String type) throws DirectoryServiceException;

    public void removeAllManagementPermissions() throws DirectoryServiceException;

    public void setDefaultManagementPermissions() throws DirectoryServiceException;
}
