package com.bradetec.mf.framework;

import javax.management.MBeanInfo;
import javax.management.ObjectName;

/**
 * Records configure events (changes to the directory) and manage events (operations on MBeans).
 */
public interface IAuditManager
{
    /** True when configure events (changes to the directory) are to be recorded. */
    public boolean configureAuditingEnabled();

    /**
     * Records the changed directory entries by logical path and by storage path, with each
     * change's action and details.
     */
    public void recordConfigureEvent(String[] logicalPaths, String[] storagePaths, int[] actions, String[] details);

    public void recordManageEvent(ObjectName target, MBeanInfo info, String operationName, Object[] params, Object returnValue);
}
