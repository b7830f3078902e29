/*
 * Gives a host manager's configuration typed string properties for archive name, class name and
 * classpath. Each property is backed by a named attribute in the inherited MgmtBeanBase store.
 * CLASSNAME can be read and described but has no setter here. CLASSPATH additionally has a getter
 * that returns a supplied default when the attribute is absent.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IHostManagerConstants;

public abstract class AbstractHostManagerBean
	extends MgmtBeanBase
	implements IHostManagerConstants, IHostManagerBean
{
	/**
	 * The factory goes directly to MgmtBeanBase, which holds all attribute state for this bean.
	 */
	public AbstractHostManagerBean(MgmtBeanFactory factory)
	{
		super(factory);
	}
	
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
    
	/**
	 * Only a getter and a metadata accessor are defined for CLASSNAME, so callers cannot change it
	 * through this class.
	 */
	public String getClassname()
	throws MgmtException
    {
        return getStringAttribute("CLASSNAME");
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
        // A missing CLASSPATH yields the supplied default, while any other MgmtException is
        // rethrown to the caller.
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
    
}
