package com.bradetec.mf.common.security;

/**
 * A management permission of a principal (user or group): the scope it applies to and its
 * permission bits, two bits (allow, deny) per action.
 */
public interface IManagementPermission
{
    public String getPrincipal();

    public short getPrincipalType();

    public int getScope();

    /**
     * Scope and permissions can be changed on the object after it is made.
     */
    public void setScope(int scope);

    public int getPermissions();

    public void setPermissions(int permissions);
}
