/*
 * Exposes a generic component's configuration, namely archive name, class name, classpath and a
 * shared namespace, as typed string properties. Each one is backed by a named attribute in the
 * inherited MgmtBeanBase store. Getters and setters delegate to the base class's string accessors,
 * and metadata accessors look up the same names. CLASSPATH and APPLICATION_SHARED_NAMESPACE also
 * offer a default-taking getter that turns a missing attribute into the caller's default.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.constants.IGenericComponentConstants;

/**
 * The class is abstract, so it is instantiated only through a concrete subclass that must supply
 * whatever IGenericComponentBean requires beyond these accessors.
 */
public abstract class AbstractGenericComponentBean
	extends MgmtBeanBase
	implements IGenericComponentConstants, IGenericComponentBean
{
	public AbstractGenericComponentBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	
	/**
	 * ARCHIVE_NAME and CLASSNAME have no default-taking overload, so reading them while unset
	 * raises the lookup exception to the caller.
	 */
	public String getArchiveName()
	throws MgmtException
    {
        return getStringAttribute("ARCHIVE_NAME");
	}
    
    public void setArchiveName(String val)
	throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", val);
	}
    
    public IMgmtAttributeMetaData getArchiveNameMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("ARCHIVE_NAME");
	}
    
	public String getClassname()
	throws MgmtException
    {
        return getStringAttribute("CLASSNAME");
	}
    
    public void setClassname(String val)
	throws MgmtException
    {
        setStringAttribute("CLASSNAME", val);
	}
    
    public IMgmtAttributeMetaData getClassnameMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("CLASSNAME");
	}
    
	public String getClasspath()
	throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
	}
    
    // get attribute with a default value
	public String getClasspath(String defaultValue)
	throws MgmtException
    {
        // Only a missing attribute is converted to the default; every other MgmtException still
        // propagates.
        try {
    	    return getStringAttribute("CLASSPATH");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    public void setClasspath(String val)
	throws MgmtException
    {
        setStringAttribute("CLASSPATH", val);
	}
    
    public IMgmtAttributeMetaData getClasspathMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("CLASSPATH");
	}
    
	/**
	 * The namespace is stored as a plain string attribute, so the base class's string accessors
	 * apply no other type to it.
	 */
	public String getApplicationSharedNamespace()
	throws MgmtException
    {
        return getStringAttribute("APPLICATION_SHARED_NAMESPACE");
	}
    
    // get attribute with a default value
	public String getApplicationSharedNamespace(String defaultValue)
	throws MgmtException
    {
        // An unset namespace yields the caller's default, for example null or an empty string,
        // depending on what the caller passes.
        try {
    	    return getStringAttribute("APPLICATION_SHARED_NAMESPACE");
        }
        catch (AttributeNotFoundException e) {
            // handle the case that the attribute is not set - just return the default value
            return defaultValue;
        }
	}
    
    public void setApplicationSharedNamespace(String val)
	throws MgmtException
    {
        setStringAttribute("APPLICATION_SHARED_NAMESPACE", val);
	}
    
    public IMgmtAttributeMetaData getApplicationSharedNamespaceMetaData()
	throws MgmtException
    {
        return getAttributeMetaData("APPLICATION_SHARED_NAMESPACE");
	}
    
}
