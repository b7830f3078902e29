package com.bradetec.mf.mgmtapi.runtime;

import com.bradetec.mf.common.runtime.IBackupStatus;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;

/**
 * Runtime proxy for the Directory Service component: its state, backups, and the storage and notification operations of its MBean.
 */
public interface IDirectoryServiceProxy
{
    /**
     * Reads several attributes in one call. The result is a JMX AttributeList of name and value
     * pairs.
     */
    public AttributeList getAttributes(String[] attrNames);

    public AttributeList setAttributes(AttributeList attrList);

    public Boolean getAllowFailover();

    public void setAllowFailover(Boolean value);

    public String getClassname();

    public String getClasspath();

    public String getConfigID();

    public String getFaultToleranceRole();

    public Short getFaultTolerantState();

    public String getFaultTolerantStateString();

    public String getLastError();

    public Integer getLastErrorLevel();

    public String getLastErrorLevelString();

    public String getReleaseVersion();

    public Short getState();

    public String getStateString();

    public Integer getTraceMask();

    public void setTraceMask(Integer value);

    public String getTraceMaskValues();

    public Long getUptime();

    public void clearError();

    public IBackupStatus getBackupStatus();

    public Integer getDirectoryServiceVersion();

    public String getDomain();

    /**
     * Paired with releaseLock, which takes the same lock name and key but no duration. The result
     * is a boxed Boolean, not a primitive.
     */
    public Boolean leaseLock(String lockName, String key, Integer leaseDuration);

    public String[] listExternalDomainWithManagementSPI();

    public void releaseLock(String lockName, String key);

    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor);

    public void start();

    public void startBackup(String directory, Boolean dummy);

    public void stop();

    /**
     * Under the JMX listener contract, the handback is handed back to the listener with each
     * notification it receives.
     */
    public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback);

    /**
     * Takes no filter or handback, so it cannot pick one of several registrations of the same
     * listener.
     */
    public void removeNotificationListener(NotificationListener listener);
}
