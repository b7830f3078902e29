/*
 * Declares the typed accessor contract for a domain configuration bean. Each setting has a getter,
 * a setter and a metadata getter, and every method may throw MgmtException. Values are booleans,
 * longs, strings and one bean reference. Only the centralized log file and the authentication
 * domain add a getter that takes a fallback value.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

/**
 * Extends IMgmtBeanBase, so an implementation carries the base bean contract as well as these
 * attribute methods.
 */
public interface IAbstractDomainBean extends IMgmtBeanBase
{
    public boolean getAuditConfigureEvents()
        throws MgmtException;
    public void setAuditConfigureEvents(boolean value)
        throws MgmtException;
    /**
     * Metadata getters return an IMgmtAttributeMetaData that describes the attribute, not the
     * attribute's value.
     */
    public IMgmtAttributeMetaData getAuditConfigureEventsMetaData()
        throws MgmtException;

    /**
     * The rollover size threshold is a separate attribute from the log file size threshold
     * declared further down, with its own setter and metadata.
     */
    public long getLogFileRolloverSizeThreshold()
        throws MgmtException;
    public void setLogFileRolloverSizeThreshold(long value)
        throws MgmtException;
    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData()
        throws MgmtException;

    public boolean getForceCentralizedLogging()
        throws MgmtException;
    public void setForceCentralizedLogging(boolean value)
        throws MgmtException;
    public IMgmtAttributeMetaData getForceCentralizedLoggingMetaData()
        throws MgmtException;

    public boolean getEnableCentralizedAudit()
        throws MgmtException;
    public void setEnableCentralizedAudit(boolean value)
        throws MgmtException;
    public IMgmtAttributeMetaData getEnableCentralizedAuditMetaData()
        throws MgmtException;

    public String getCentralizedLogFile()
        throws MgmtException;
    /**
     * This is one of only two attributes here with an overload that takes a caller-supplied
     * default; the no-argument form takes no fallback.
     */
    public String getCentralizedLogFile(String defValue)
        throws MgmtException;
    public void setCentralizedLogFile(String value)
        throws MgmtException;
    public IMgmtAttributeMetaData getCentralizedLogFileMetaData()
        throws MgmtException;

    public String getDefaultManagementAuditConfig()
        throws MgmtException;
    public void setDefaultManagementAuditConfig(String value)
        throws MgmtException;
    public IMgmtAttributeMetaData getDefaultManagementAuditConfigMetaData()
        throws MgmtException;

    /**
     * The authentication domain is held as a reference to another bean, and the caller sees it
     * only as IMgmtBeanBase.
     */
    public IMgmtBeanBase getAuthenticationDomain()
        throws MgmtException;
    public IMgmtBeanBase getAuthenticationDomain(IMgmtBeanBase defValue)
        throws MgmtException;
    public void setAuthenticationDomain(IMgmtBeanBase value)
        throws MgmtException;
    public IMgmtAttributeMetaData getAuthenticationDomainMetaData()
        throws MgmtException;

    public boolean getAuditManageEvents()
        throws MgmtException;
    public void setAuditManageEvents(boolean value)
        throws MgmtException;
    public IMgmtAttributeMetaData getAuditManageEventsMetaData()
        throws MgmtException;

    public long getLogFileSizeThreshold()
        throws MgmtException;
    public void setLogFileSizeThreshold(long value)
        throws MgmtException;
    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()
        throws MgmtException;
}
