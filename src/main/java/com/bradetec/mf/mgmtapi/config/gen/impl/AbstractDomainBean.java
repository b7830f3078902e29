/*
 * Exposes the domain's configuration as typed properties, and each property maps to a fixed
 * attribute name in the inherited attribute store. Booleans, longs, strings and a bean reference
 * are read through the matching typed getter of MgmtBeanBase. They are written through the
 * matching typed setter, and every property also has a metadata accessor keyed by the same name.
 * Two properties, CENTRALIZED_LOG_FILE and AUTHENTICATION_DOMAIN, also have an overload that
 * returns a caller-supplied default instead of failing when the attribute is absent. All state
 * lives in the base class, so these methods only name attributes and choose the value type.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.constants.IDomainConstants;

/**
 * AbstractDomainBean is a base implementation for the domain configuration
 * bean.
 */
public abstract class AbstractDomainBean
	extends MgmtBeanBase
	implements IDomainConstants, IDomainBean
{
	/**
	 * The factory is handed straight to MgmtBeanBase, which owns the attribute storage that every
	 * accessor below reads and writes.
	 */
	public AbstractDomainBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	
	/**
	 * Each property repeats the same pattern: a getter, a setter and a metadata accessor, all
	 * passing one literal attribute name. Renaming an attribute means changing all three strings
	 * together, or the metadata will describe a different attribute than the one read.
	 */
	public boolean getAuditConfigureEvents()
	throws MgmtException
    {
        return getBooleanAttribute("AUDIT_CONFIGURE_EVENTS");
	}
    
    public void setAuditConfigureEvents(boolean val)
	throws MgmtException
    {
        setBooleanAttribute("AUDIT_CONFIGURE_EVENTS", val);
	}
    
    public IMgmtAttributeMetaData getAuditConfigureEventsMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("AUDIT_CONFIGURE_EVENTS");
	}
    
	/**
	 * LOG_FILE_ROLLOVER_SIZE_THRESHOLD is stored separately from LOG_FILE_SIZE_THRESHOLD further
	 * down, so setting one leaves the other unchanged.
	 */
	public long getLogFileRolloverSizeThreshold()
	throws MgmtException
    {
        return getLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
	}
    
    public void setLogFileRolloverSizeThreshold(long val)
	throws MgmtException
    {
        setLongAttribute("LOG_FILE_ROLLOVER_SIZE_THRESHOLD", val);
	}
    
    public IMgmtAttributeMetaData getLogFileRolloverSizeThresholdMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_ROLLOVER_SIZE_THRESHOLD");
	}
    
	public boolean getForceCentralizedLogging()
	throws MgmtException
    {
        return getBooleanAttribute("FORCE_CENTRALIZED_LOGGING");
	}
    
    public void setForceCentralizedLogging(boolean val)
	throws MgmtException
    {
        setBooleanAttribute("FORCE_CENTRALIZED_LOGGING", val);
	}
    
    public IMgmtAttributeMetaData getForceCentralizedLoggingMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("FORCE_CENTRALIZED_LOGGING");
	}
    
	public boolean getEnableCentralizedAudit()
	throws MgmtException
    {
        return getBooleanAttribute("ENABLE_CENTRALIZED_AUDIT");
	}
    
    public void setEnableCentralizedAudit(boolean val)
	throws MgmtException
    {
        setBooleanAttribute("ENABLE_CENTRALIZED_AUDIT", val);
	}
    
    public IMgmtAttributeMetaData getEnableCentralizedAuditMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("ENABLE_CENTRALIZED_AUDIT");
	}
    
	/**
	 * The one-argument form lets a missing attribute surface as an exception; use the overload
	 * below when an unset value is acceptable.
	 */
	public String getCentralizedLogFile()
	throws MgmtException
    {
        return getStringAttribute("CENTRALIZED_LOG_FILE");
	}
    
    // get attribute with a default value
	public String getCentralizedLogFile(String defaultValue)
	throws MgmtException
    {
        // Only AttributeNotFoundException is turned into the default, so any other MgmtException
        // from the lookup still reaches the caller. Passing null as the default makes an unset
        // attribute come back as null.
        try {
    	    return getStringAttribute("CENTRALIZED_LOG_FILE");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    public void setCentralizedLogFile(String val)
	throws MgmtException
    {
        setStringAttribute("CENTRALIZED_LOG_FILE", val);
	}
    
    public IMgmtAttributeMetaData getCentralizedLogFileMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("CENTRALIZED_LOG_FILE");
	}
    
	public String getDefaultManagementAuditConfig()
	throws MgmtException
    {
        return getStringAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG");
	}
    
    public void setDefaultManagementAuditConfig(String val)
	throws MgmtException
    {
        setStringAttribute("DEFAULT_MANAGEMENT_AUDIT_CONFIG", val);
	}
    
    public IMgmtAttributeMetaData getDefaultManagementAuditConfigMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("DEFAULT_MANAGEMENT_AUDIT_CONFIG");
	}
    
	/**
	 * The attribute holds a reference to another management bean, returned through the generic
	 * IMgmtBeanBase type. Callers must cast it to the concrete bean interface they expect.
	 */
	public IMgmtBeanBase getAuthenticationDomain()
	throws MgmtException
    {
        return getReferenceAttribute("AUTHENTICATION_DOMAIN");
	}
    
    // get attribute with a default value
	public IMgmtBeanBase getAuthenticationDomain(IMgmtBeanBase defaultValue)
	throws MgmtException
    {
        // Same fallback as the log-file overload: an unset reference yields the supplied default,
        // and other failures still propagate.
        try {
            return getReferenceAttribute("AUTHENTICATION_DOMAIN");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    /**
     * Stores the link through the reference-typed setter rather than a string setter, which keeps
     * getReferenceAttribute usable on the same name.
     */
    public void setAuthenticationDomain(IMgmtBeanBase val)
	throws MgmtException
    {
        setReferenceAttribute("AUTHENTICATION_DOMAIN", val);
	}
    
    public IMgmtAttributeMetaData getAuthenticationDomainMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("AUTHENTICATION_DOMAIN");
	}
    
	public boolean getAuditManageEvents()
	throws MgmtException
    {
        return getBooleanAttribute("AUDIT_MANAGE_EVENTS");
	}
    
    public void setAuditManageEvents(boolean val)
	throws MgmtException
    {
        setBooleanAttribute("AUDIT_MANAGE_EVENTS", val);
	}
    
    public IMgmtAttributeMetaData getAuditManageEventsMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("AUDIT_MANAGE_EVENTS");
	}
    
	/**
	 * This long threshold is read and written through the long-typed accessors, matching the
	 * rollover threshold above.
	 */
	public long getLogFileSizeThreshold()
	throws MgmtException
    {
        return getLongAttribute("LOG_FILE_SIZE_THRESHOLD");
	}
    
    public void setLogFileSizeThreshold(long val)
	throws MgmtException
    {
        setLongAttribute("LOG_FILE_SIZE_THRESHOLD", val);
	}
    
    public IMgmtAttributeMetaData getLogFileSizeThresholdMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("LOG_FILE_SIZE_THRESHOLD");
	}
    
}
