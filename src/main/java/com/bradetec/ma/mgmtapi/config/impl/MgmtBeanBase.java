/*
 * Wraps a configuration bean from the factory's config server and exposes typed get and set
 * accessors for its attributes. The bean is obtained by loading, creating or cloning it. The
 * wrapped bean stays null until loadBean, createBean or setBean assigns it, and most methods
 * dereference it directly, so one of those must run first. Reads go through getAttribute, which
 * turns nested config beans into management objects through the factory. Writes go through
 * setAttribute, where a null value removes the attribute and management objects are unwrapped to
 * their raw config values. Failures from the config layer are rethrown as MgmtException with the
 * original cause attached, and the naming helpers build folder prefixes, GUID names and "Copy of"
 * names from the slash-separated bean name.
 */
package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mx.config.ConfigFactory;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigPath;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for high level management API bean objects.
 */

public abstract class MgmtBeanBase	implements IMgmtBeanBase, Cloneable
{
    /**
     * Factory that supplies the config server, folder creation, bean wrapping, name listing and
     * property lookup; it is set once in the constructor and shared by clones.
     */
    private MgmtBeanFactory					m_factory;
    /**
     * Underlying config bean. It is null after construction, and getConfigBeanName, setAnnotation
     * and getAnnotation are the only methods here that guard against that.
     */
    private IConfigBean                     m_bean;

    public MgmtBeanBase(MgmtBeanFactory factory)
    {
        m_factory = factory;
        m_bean = null;
    }

	/**
	 * Load MgmtBeanObject from registry.
	 * 
	 * @param name name of bean
	 */
	
	public void loadBean(String name) throws MgmtException
	{
		// Passing null skips the type-name comparison in the two-argument overload.
		loadBean(name, null);
	}

	/**
	 * Load MgmtBeanObject from registry.
	 * 
	 * @param name name of bean
	 * @param beanClassName restrict class name of loaded bean to named class
	 */
	
	public void loadBean(String name, String beanClassName) throws MgmtException
    {
		try
		{
			// Any failure here, including a failed cast or a version mismatch reported by the
			// factory, is caught below and rethrown as MgmtException naming the bean.
			m_bean = (IConfigBean) m_factory.getConfigServer().loadConfigElement(name);
            
            // Double-check the version number;
            m_factory.checkBeanVersion(getClass(), m_bean.getConfigType().getVersion());
        }
		catch(Throwable e)
		{
			throw new MgmtException("Failed to load configuration for " + name + " - " + e.getMessage(), e);
		}

		if(m_bean == null)
		{
			throw new MgmtException("Configuration not found for " + name);
		}
        // Double-check the type name

		if(beanClassName != null && !(m_bean.getConfigType().getName().equals(beanClassName)))
			throw new MgmtException("Loaded configuration '" + name + "' is not of the right type '" + 
                m_bean.getConfigType().getName() + "' - was expecting '" + beanClassName + "'");
	}
    
    // Use so CreateBean does not have to double-load the bean
    void setBean(IConfigBean bean)
    {
        m_bean = bean;
    }

    	/**
	 * Create required folder element for new configuration element.
	 */

	protected void createFolderElement() throws MgmtException
	{
		try {
			String folderName = m_bean.getName();
			// The folder is everything before the last slash, so "/a/b/Bean" gives "/a/b"; a name
			// with no slash makes substring throw, and that is wrapped as MgmtException below.
			folderName = folderName.substring(0, folderName.lastIndexOf("/"));
			// The folder must exist before its meta attributes are set from this bean's map.
			m_factory.createFolder(folderName);

            // Set metaData attributes provided
            m_factory.setFolderMetaAttributes(folderName, m_bean.getMetaAttributes());
		}
		catch(Throwable e) {
			throw new MgmtException("Failed to create folder element - " + e.getMessage(), e);
		}
	}

	/**
	 * Update required folder element for new configuration element.
	 */

	protected void setFolderElementAttributes() throws MgmtException
	{
		try {
			String folderName = m_bean.getName();
			folderName = folderName.substring(0, folderName.lastIndexOf("/"));

            // Set metadata attributes provided
            HashMap map = m_bean.getMetaAttributes();
            // Unlike createFolderElement, a null meta-attribute map is skipped here rather than
            // passed to the factory.
            if (map != null)
			    m_factory.setFolderMetaAttributes(folderName, map);
		}
		catch(Throwable e) {
			throw new MgmtException("Failed to set folder element attributes- " + e.getMessage(), e);
		}
	}

    public void createBean(String name, String clazz, String version, String productVersion) throws MgmtException
    {
        // Defaults setMetaData to true, so TYPE, CONFIG_VERSION and PRODUCT_VERSION are recorded
        // on the new bean.
        createBean(name, clazz, version, productVersion, true);
    }
    
    public void createBean(String name, String clazz, String version, String productVersion, boolean setMetaData) throws MgmtException
    {
        try
        {
            // Replaces any bean held before, even if the meta-data step below then fails. The bean
            // is only in memory until saveBean stores it.
            m_bean = m_factory.getConfigServer().createConfigBean(name, clazz, version, false);

            if (setMetaData)
            {
                // Set metadata attributes
                HashMap map = new HashMap();
                // Meta attributes hold the class and the two version strings exactly as the caller
                // passed them.
                map.put("TYPE", clazz);
                map.put("CONFIG_VERSION", version);
                map.put("PRODUCT_VERSION", productVersion);
                m_bean.setMetaAttributes(map);
            }
        }
        catch(Throwable e)
        {
            throw new MgmtException("Failed to create configuration for " + name + " - " + e.getMessage(), e);
        }
    }
    
    private final List getDeleteBeanList() throws MgmtException
    {
    	ArrayList list = new ArrayList();
    	// Produces a new one-element list holding this bean's full name.
    	list.add(m_bean.getName());
    	
    	return list;
    }

    protected void deleteBean() throws Exception
    {
		// Removes the element by name on the config server; the in-memory m_bean reference is left
		// unchanged.
		m_factory.getConfigServer().removeConfigElement(m_bean.getName());
    }

    protected void saveBean() throws Exception
    {
		// Stores the current in-memory bean, including every attribute set since it was loaded or
		// created.
		m_factory.getConfigServer().storeConfigElement(m_bean);
    }

    public IAttributeMap getAttributeMap()
    {
        // The base bean has no attribute map or list of its own, so these return null;
        // setAttribute(String, IMgmtBase) unwraps beans through getConfigBean instead.
        return null;
    }

    public IAttributeList getAttributeList()
    {
        return null;
    }

    public IConfigBean getConfigBean()
    {
        return m_bean;
    }

	public String getConfigBeanName()
	{
        // Null-safe, unlike getConfigBeanNameTail and getConfigBeanNamePrefix, which call
        // lastIndexOf on this result and would throw when no bean is set.
        if(m_bean != null)
        {
            return m_bean.getName();
        }
        else
        {
            return null;
        }
	}

    /**
     * Returns the last segment of the bean's name.
     * 
     * For instance, 
     * 	if getConfigBeanName returns "/host1/MyDomain/MyContainer/test/folder/MyName"
     * 	getConfigBeanNameTail should return "MyName"
     * 
     * @return short name
     */
    public String getConfigBeanNameTail()
    {
    	 String name = getConfigBeanName();
    	 // A name without a slash, such as "MyName", is returned whole.
    	 int index = name.lastIndexOf('/');
    	 if(index == -1) return name;
    	 else return name.substring(index+1);
    }

    /**
     * Returns the bean's name without its last segment, or "/" if the
     * name has no separator.
     * 
     * For instance, 
     * 	if getConfigBeanName returns "/host1/MyDomain/MyContainer/test/folder/MyName"
     * 	getConfigBeanNamePrefix should return "/host1/MyDomain/MyContainer/test/folder"
     * 
     * @return name prefix
     */
    public String getConfigBeanNamePrefix()
    {
    	 String name = getConfigBeanName();
    	 int index = name.lastIndexOf('/');
    	 // With no slash the prefix is "/"; a name like "/Bean" yields "" because its only slash
    	 // is at index 0.
    	 if(index == -1) return "/";
    	 else return name.substring(0, index);
    }

    public IConfigPath getConfigPath()
    {
        return null;
    }

	public IConfigPath getConfigPath(String name)
	{
		// Every attribute accessor in this class turns its string name into a config path here.
		return ConfigFactory.createConfigPath(name);
	}


	public IMgmtBase getParent()
	{
		return null;
	}

    public MgmtBeanFactory getMgmtBeanFactory()
	{ 
		return m_factory; 
	}

	public boolean isNewBean()
	{
		// Throws NullPointerException if no bean has been loaded, created or set.
		return m_bean.isNew();
	}

	public void removeAttribute(String name) throws MgmtException
	{
		try
		{
			m_bean.removeAttribute(getConfigPath(name));
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to remove attribute " + name + " - " + e.getMessage(), e);
		}
	}

	public Object getAttribute(String name) throws MgmtException
	{
		try
		{
			Object ret = m_bean.getAttribute(getConfigPath(name));

            // Referenced config beans come back wrapped as management objects, which
            // getReferenceAttribute relies on when it checks for IMgmtBeanBase.
            if (ret instanceof IConfigBean)
            {
                ret = getMgmtBeanFactory().createBeanObject((IConfigBean)ret);
            }
            
			return ret;
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to get attribute " + name + " - " + e.getMessage(), e);
		}
	}

	public void setAttribute(String path, Object value) throws MgmtException
	{
		try
		{
			// A null value removes the attribute instead of storing null, so a later getter
			// reports it as not defined.
			if(value != null) m_bean.setAttribute(getConfigPath(path), value);
			else m_bean.removeAttribute(getConfigPath(path));
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to set attribute " + path + " - " + e.getMessage(), e);
		}
	}

	// Extract "real" config value from management object and set that
	public void setAttribute(String path, IMgmtBase value) throws MgmtException
	{
		// The null is cast to Object so that it reaches the removing overload instead of recursing
		// into this one.
		if(value == null)
			setAttribute(path, (Object)value);
		else
		{
			Object newValue = null;

			// The first matching interface wins: bean references store their config bean, lists
			// store their attribute list and sub-beans store their attribute map.
			if(value instanceof IMgmtBeanBase)
				newValue = ((IMgmtBeanBase)value).getConfigBean();
			else if(value instanceof IMgmtListBase)
				newValue = ((IMgmtListBase)value).getAttributeList();
			else if(value instanceof IMgmtSubBeanBase)
				newValue = ((IMgmtSubBeanBase)value).getAttributeMap();

			// Also raised when the value implements none of the three interfaces, or when its
			// unwrapped value is null.
			if(newValue == null)
			{
				throw new MgmtException("Cannot setAttribute. Value does not contain a valid list or map");
			}
			else        
				setAttribute(path, newValue);
		}
	}

	public String getStringAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		// A missing value and a value of the wrong type both raise AttributeNotFoundException,
		// while failures inside getAttribute arrive as plain MgmtException.
		if(obj == null) 
			throw new AttributeNotFoundException("String attribute " + name + " is not defined");
		else if(!(obj instanceof String)) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type String");
		else return (String)obj;
	}
	
	public void setStringAttribute(String name, String value) throws MgmtException
	{
		setAttribute(name, value);
	}
	
	public boolean getBooleanAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		// As with strings, only an actual Boolean instance is accepted; no conversion from strings
		// is attempted.
		if(obj == null) 
			throw new AttributeNotFoundException("Boolean attribute " + name + " is not defined");
		else if(!(obj instanceof Boolean)) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type Boolean");
		else return ((Boolean)obj).booleanValue();
	}
	
	public void setBooleanAttribute(String name, boolean value) throws MgmtException
	{
		// The primitive is boxed so that the call resolves to the generic setAttribute(String,
		// Object).
		setAttribute(name, new Boolean(value));
	}
	
	public int getIntegerAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		// Only an Integer matches. A stored Long fails the instanceof check and raises
		// AttributeNotFoundException instead of being narrowed.
		if(obj == null) 
			throw new AttributeNotFoundException("Integer attribute " + name + " is not defined");
		else if(!(obj instanceof Integer)) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type Integer");
		else return ((Integer)obj).intValue();
	}
	
	public void setIntegerAttribute(String name, int value) throws MgmtException
	{
		setAttribute(name, new Integer(value));
	}
	
	public long getLongAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		// Likewise, a stored Integer is rejected here rather than widened to long.
		if(obj == null) 
			throw new AttributeNotFoundException("Long attribute " + name + " is not defined");
		else if(!(obj instanceof Long)) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type Long");
		else return ((Long)obj).longValue();
	}
	
	public void setLongAttribute(String name, long value) throws MgmtException
	{
		setAttribute(name, new Long(value));
	}
	
	public byte [] getByteArrayAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		if(obj == null) 
			throw new AttributeNotFoundException("Byte[] attribute " + name + " is not defined");
		else if(!(obj instanceof byte [])) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type byte[]");
		else return (byte [])obj;
	}
	
	public void setByteArrayAttribute(String name, byte [] value) throws MgmtException
	{
		setAttribute(name, value);
	}
	
	public BigDecimal getBigDecimalAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		if(obj == null) 
			throw new AttributeNotFoundException("BigDecimal attribute " + name + " is not defined");
		else if(!(obj instanceof BigDecimal)) 
			throw new AttributeNotFoundException("Attribute " + name + " is of type BigDecimal");
		else return (BigDecimal)obj;
	}
	
	public void setBigDecimalAttribute(String name, BigDecimal value) throws MgmtException
	{
		setAttribute(name, value);
	}
	
	
	public IMgmtBeanBase getReferenceAttribute(String name) throws MgmtException
	{
		Object obj = getAttribute(name);
		
		// This works because getAttribute has already converted a stored IConfigBean into a
		// management bean through the factory.
		if(obj == null)
		{
			throw new AttributeNotFoundException("Reference attribute " + name + " is not defined.");
		}
		else if(!(obj instanceof IMgmtBeanBase))
		{
			throw new AttributeNotFoundException("Attribute " + name + " is of type Reference");
		}
		else 
		{			
			return (IMgmtBeanBase)obj;
		}
	}

	public void setReferenceAttribute(String name, IMgmtBeanBase value) throws MgmtException
	{
		// This resolves to the IMgmtBase overload, so the referenced config bean, not its wrapper,
		// is stored.
		setAttribute(name, value);
	}		

	
	
	/**
	 * Get a meta data attribute
	 */
	
	public IMgmtAttributeMetaData getAttributeMetaData(String name) throws MgmtException
	{
		try
		{
			IAttributeMetaData ret = m_bean.getAttributeMetaData(getConfigPath(name));
			// The raw metadata is wrapped in a management-level metadata object.
			return new MgmtAttributeMetaData(ret);
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to get attribute metadata " + name + " - " + e.getMessage(), e);
		}
	}

	
	// Recursively build a list of referenced configuration entries
	
	protected List getReferencedBeanList(List rlist, IAttributeMap amap)
	{
        // Visits every entry of the map, adds each referenced bean's name, and descends into
        // nested maps and lists using the same rlist, which is filled in place and also returned.
        final Iterator iter = amap.keySet().iterator();
        while (iter.hasNext())
        {
            Object val = amap.get((String)iter.next());
            
            if(val instanceof IConfigBean)
            {
                String beanName = ((IConfigBean)val).getName();

                // Duplicates are filtered with a linear contains, so each name appears once, in
                // the order it was first met.
                if (!rlist.contains(beanName))
                    rlist.add(beanName);
            }

            if(val instanceof IAttributeMap)
            {
                getReferencedBeanList(rlist, (IAttributeMap)val);
            }
            else if(val instanceof IAttributeList)
            {
                getReferencedBeanList(rlist, (IAttributeList)val);
            }
        }
        return rlist;
	}

	
	protected List getReferencedBeanList(List rlist, IAttributeList alist)
	{
        // Same walk as the map overload, applied to list elements in order.
        final Iterator iter = alist.iterator();
        while (iter.hasNext())
        {
			Object val = iter.next();

			if(val instanceof IConfigBean)
			{
				String beanName = ((IConfigBean)val).getName();

				if (!rlist.contains(beanName))
					rlist.add(beanName);
			}

			if(val instanceof IAttributeMap)
			{
				getReferencedBeanList(rlist, (IAttributeMap)val);
			}
			else if(val instanceof IAttributeList)
			{
				getReferencedBeanList(rlist, (IAttributeList)val);
			}
		}
		
		return rlist;
	}


    protected String getNextName(String nsprefix, String name, String prefix)
    {
        try
        {
            // Only the last path segment of each sibling name is kept, and those segments are
            // checked for collisions.
            List nlist = getMgmtBeanFactory().list(nsprefix);
        	HashMap tempMap = new HashMap();

            final Iterator iter = nlist.iterator();
            while (iter.hasNext())
            {
                String cpname = (String)iter.next();
                String lname = cpname.substring(cpname.lastIndexOf('/')+1);
                tempMap.put(lname, lname);
            }
        
            // First time
            String name2 = (prefix == null) ? name : prefix + " of " + name;
            if(!tempMap.containsKey(name2))
                return name2;

            int x = 2;
            while(true)
            {
                // Later candidates are "Copy(2) of Bean", "Copy(3) of Bean" and so on. With a null
                // prefix, "Bean" is followed by "Bean_1", "Bean_2", because x-1 is used.
                name2 = (prefix == null) ? name + "_" + (x-1) : prefix + "(" + x + ") of " + name;
            
                if(!tempMap.containsKey(name2))
                {
                    return name2;
                }
                x++;
            }
        }
        catch(Exception e)
        {
            // A failure to list the siblings gives the caller null instead of an exception.
            return null;
        }
    }

	public String createUniqueName()
	{
		// A bare GUID from ConfigFactory, with no path prefix.
		return ConfigFactory.createGUID();
	} 
    
    /**
     * Creates a unique name that is based on the name passed into this method.
     * 
     * @param name					the base name to work from
     * @param addDefaultEntry       flag denoting whether or not to add a default entry with the unique name
     * @return  the unique name related to the passed in name
     */
    protected String createUniqueName(String name, boolean addDefaultEntry)
    {
        // For name "/a/b" this gives "/a/b/<guid>", plus "/_Default" when addDefaultEntry is true.
        String retStr = new String(name + "/" + ConfigFactory.createGUID());
        
        if (addDefaultEntry)
        {
            retStr += "/" + "_Default";
        }
        
        return retStr;
    }

    /**
     * Creates a unique name that is based on the prefix name that this config bean is using
     * 
     * @param addDefaultEntry       flag denoting whether or not to add a default entry with the unique name
     * @return  the unique name based on the prefix name that this config bean is using
     */
    protected String createUniqueName(boolean addDefaultEntry)
    {
        // Because it uses this bean's prefix, the new name sits beside this bean in the same
        // folder.
        return createUniqueName(getConfigBeanNamePrefix(), addDefaultEntry);
    }
	
	
	/*-------------------------- Cloning ---------------------------*/


	protected Object clone() throws CloneNotSupportedException
	{
		// This is a shallow copy, so the clone shares m_factory and m_bean until clone(String)
		// gives it a bean of its own.
		return (MgmtBeanBase)super.clone();
	}


	public IMgmtBeanBase clone(String newName) throws MgmtException
	{
		MgmtBeanBase rval = null;

		try
		{
			rval = (MgmtBeanBase)clone(); 

			// With no new name, the copy's name is derived from this bean's own name.
			String beanName = (newName == null) ? getConfigBean().getName() : newName;

			// Strip off possible _Default

			if(beanName.endsWith("_Default"))
			{
				// "/a/Bean/_Default" becomes "/a/Bean", so the copy is named after the folder that
				// holds the default entry.
				beanName = beanName.substring(0, beanName.lastIndexOf('/'));
			}

			// Now get prefix and base

			int sep = beanName.lastIndexOf('/');

			// With a null newName, "/a/Bean" gives "Copy of Bean", or the next free numbered form;
			// an explicit newName uses its last segment unchanged.
			String prefix = (newName == null) ? getNextName(
				beanName.substring(0, sep), beanName.substring(sep+1), "Copy") : 
				beanName.substring(sep+1);

			// Now create folders

			if(newName != null)
			{
				try
				{
					// The folder path here keeps its trailing slash, unlike the one built in
					// createFolderElement.
					m_factory.createFolder(beanName.substring(0, sep+1));
				}
				catch(Exception e2)
				{
					// Ignore errors creating the folder
				}
			}

			beanName = beanName.substring(0, sep+1) + prefix;        

			// Clone data
			
			IConfigBean cfgBean = (IConfigBean)getConfigBean().clone();

			cfgBean.setName(beanName);

			cfgBean.setMetaAttributes(m_bean.getMetaAttributes());
            
			rval.setBean(cfgBean);
		}
		catch(Throwable e)
		{
			throw new MgmtException("Failed to clone bean - " + e.toString(), e);
		}
		return rval;
	}

    /*
    * get a property value
    */
    public Object getProperty(Object propertyId)
    {
        // Resolves the property through the factory against the current config bean.
        return m_factory.lookupValue(getConfigBean(), propertyId);
    }

	/***************************************************************
	 *						Debugging stuff
	 ***************************************************************/


	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName() + " (");

		// The casts expect each property to be a String or null, and the getConfigBean() call
		// below requires a bean to be set.
		sb.append(
				", cV" + (String)getProperty("_C_VERSION"));
		sb.append(
				", pV" + (String)getProperty("_P_VERSION"));
		sb.append(", " + getConfigBean().getName());
		sb.append(")");

		return sb.toString();
	}
    	
	public void setAnnotation(String annotation)
    {
        // Without a bean there is nowhere to keep the annotation, so the call does nothing.
        if(m_bean == null)
            return;

        m_bean.setAnnotation(annotation);
    }
	
    public String getAnnotation() 
    {
        if(m_bean == null)
            return null;

    	return m_bean.getAnnotation();
    }

}
