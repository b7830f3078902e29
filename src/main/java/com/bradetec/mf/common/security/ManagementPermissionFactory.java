package com.bradetec.mf.common.security;

import com.bradetec.mf.common.security.impl.ManagementPermission;

/**
 * Makes management permissions.
 */
public class ManagementPermissionFactory
{
    /**
     * Each call returns a new permission; the factory holds no state.
     */
    public IManagementPermission createManagementPermission(String principal, short principalType, int scope, int permissions)
    {
        return new ManagementPermission(principal, principalType, scope, permissions);
    }
}
