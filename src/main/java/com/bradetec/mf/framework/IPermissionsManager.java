package com.bradetec.mf.framework;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Checks the management and configure permissions of the caller of the current request.
 */
public interface IPermissionsManager
{
    /**
     * The check methods below report a denial by throwing a security exception, not by returning a
     * value.
     */
    public boolean isPermissionsCheckingEnabled();

    /** The type of the principal (user or group) as the domain's authentication knows it. */
    public short getPrincipalType(String principal);

    /**
     * Throws a security exception when the caller of the current request lacks the given
     * configure permission (1 read, 4 write, 16 delete, 64 set permissions) on the path.
     */
    public void configurePermissionCheck(IFrameworkComponentContext context, String path, boolean isLogical, int permission);

    /**
     * Throws a security exception when the caller of the current request may not run the named
     * operation on the target MBean.
     */
    public void managePermissionCheck(ObjectName target, String operationName, MBeanInfo info);
}
