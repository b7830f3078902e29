/*
 * Represents a named, versioned configuration type and keeps it registered in the config server's
 * type cache under the key (name, version) whenever the name is non-empty. The type is loaded from
 * a directory-service element, via init, whose name has the form
 * "/mx/configTypes/<version>/<name>". doneUpdate writes it back either as a new element or as
 * changes merged into the stored one. The flags new, modified and removed track its state. A type
 * may have a super type, which is resolved through the server on load, and a string of initial
 * values that is applied to new beans.
 */
package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.MergeUtil;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.ConfigServiceRuntimeException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class ConfigTypeImpl extends AttributeDescriptionImpl 
                            implements IConfigType {

	protected String  m_name = "";
	protected String  m_version = "";

	protected IConfigType m_super=null;

	protected InputStream m_inputStream = null; 
	
	protected boolean m_isRemoved = false;
	protected boolean m_isNew = true;
	protected boolean m_isModified = false;
	
	static protected final String TYPE_NAME_PREFIX = "/mx/configTypes/";
	static protected final String SUPER_VERSION_ATTRIBUTE  = "superVersion";
	static protected final String SUPER_ATTRIBUTE = "super";
	static protected final String IDENTITY_ELEMENT_TYPE_STRING = "MAConfigBeanTypeType";
	static protected final String INITIAL_VALUES = "initialValues";

	protected String m_initialValues=null;
	
	/**
	 * Only a non-empty name is registered in the cache. Any failure, including one from the cache,
	 * is wrapped with the key "ct-init-failed".
	 */
	protected ConfigTypeImpl(String name, String version, ConfigServer configServer) 
	throws ConfigServiceException {
		super(configServer);
		try 
		{
			m_name = name;
			m_version = version;
			if (! m_name.equals(""))
			{				
				m_configServer.getTypeCache().add(m_name, m_version, this);
			}
		} 
		catch (Exception e) 
		{
			throw new ConfigServiceException ("ct-init-failed",e);
		}
	}
	
	protected ConfigTypeImpl (IDirElement el, ConfigServer configServer) 
	throws ConfigServiceException {
		
		try{
			// init must run before registration, because the name and version used as the cache
			// key come from the element.
			init (el, configServer);
			if (! m_name.equals(""))
			{
				m_configServer.getTypeCache().add(m_name, m_version, this);
			}
		}
		catch(Exception e){
			throw new ConfigServiceException(
				"ct-init-failed",
				e
			);
		}
	}
	
	protected void init (IDirElement dirElement, ConfigServer configServer) 
	throws ConfigServiceException {
		super.init(dirElement.getAttributes(), configServer);

		m_isNew = false;
		m_isModified = false;
		
		String dsName = dirElement.getIdentity().getName();
		m_version = dirElement.getIdentity().getReleaseVersion();
		// The type name is the DS name with "/mx/configTypes/<version>/" removed. For example,
		// "/mx/configTypes/1.0/Broker" with version "1.0" gives "Broker".
		m_name = convertDSName2TypeName(dsName, m_version);			

		m_initialValues=(String)dirElement.getAttributes().getAttribute(INITIAL_VALUES);
		
		String superName;
		String superVersion;
		// A super type is loaded only when both the name attribute and the version attribute are
		// present. Otherwise m_super keeps its current value.
		if ((superName = (String)dirElement.getAttributes().getAttribute(SUPER_ATTRIBUTE)) != null &&
			(superVersion = (String)dirElement.getAttributes().getAttribute(SUPER_VERSION_ATTRIBUTE)) != null) 
		{
			m_super = configServer.loadConfigType(superName,superVersion);
		}
	}
	
	void refreshFromDSElement(IDirElement configTypeDSElement, ConfigServer configServer) 
	throws ConfigServiceException {
		if (configTypeDSElement == null) {
			// refresh looks for this exact error key and marks the type removed instead of passing
			// the exception on.
			throw new ConfigServiceException("ct-refresh-from-dse-ce-is-null");
		}   
		init(configTypeDSElement, configServer);
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		String className = this.getClass().getName();		
		String typeName = className.substring(className.lastIndexOf(".")+1);  

		buffer.append(this.getName() + ":" + this.getVersion() + "  [" + typeName + "] =\n");
		buffer.append("{\n");
		buffer.append(toString(1));
		buffer.append("}\n");		
		return buffer.toString();
	}

	/**
	 * The copy keeps the version and attributes but gets an empty name, so it is not registered in
	 * the type cache, and it is marked new, so doneUpdate will create a fresh element once a name
	 * is set.
	 */
	public Object clone() {
		try {
			ConfigTypeImpl copy = (ConfigTypeImpl) super.clone();
			copy.m_inputStream = null;
			copy.m_name = "";
			copy.m_isNew = true;
			return copy;
		} catch (Exception e) {
			throw new ConfigServiceRuntimeException("ct-clone-failed",e);
		}   
	}
	
	public boolean isRemoved() {
		return this.m_isRemoved;
	}
	
	/**
	 * Repeated calls do nothing. The cache entry is removed before the flag is set, so if the
	 * cache throws, the type stays unremoved.
	 */
	protected void setRemoved () 
	throws ConfigServiceException {
		if (isRemoved()) return;
		if (! m_name.equals(""))
		{
			m_configServer.getTypeCache().remove(m_name, this.getVersion());
		}
		m_isRemoved = true;
	}
    
	/**
	 * A new type always counts as modified, whatever m_isModified holds.
	 */
	public boolean isModified() {
		return m_isModified || (m_isNew);
	}
    
	protected void setModified() {
		m_isModified = true;
	}
    
	public boolean isNew() {
		return m_isNew;
	}
    
	public String getName () {
		 return m_name; 
	 }
    
	 public String getVersion() {
		 return m_version; 
	 }

	 public String getDSName() {
		 return convertTypeName2DSName(m_name, this.getVersion()); 
	 }

	 public void refresh() throws ConfigServiceException {
		try {
			this.m_configServer.refreshType (this);
		} catch (ConfigServiceException cse) {
			// No stored element exists for this type, so it is marked removed
			if(cse.getErrorKey().equals("ct-refresh-from-dse-ce-is-null"))  {
				this.setRemoved ();
			}
			else {
				throw cse; 
			}
		}

	 }
    
	/**
	 * The new key is added before the old one is removed. Setting the same name again only re-adds
	 * it, and setting an empty name removes the old entry without adding one. If the cache throws,
	 * m_name keeps its old value.
	 */
	public void setName (String name) throws ConfigServiceException {
		try {
			if (!"".equals(name))
				m_configServer.getTypeCache().add(name, this.m_version, this);
			if (!"".equals(m_name) && !m_name.equals(name))
				m_configServer.getTypeCache().remove(m_name, this.m_version);
			m_name = name;
		} catch (Exception e) {
			throw new ConfigServiceException ("ct-set-name-failed",e);
		}
	}

	/**
	 * The cache is updated only for a named type. An unnamed type just records the version.
	 */
	public void setVersion (String version) throws ConfigServiceException {
		try {
			if (!"".equals(this.m_name)) {
				m_configServer.getTypeCache().add(this.m_name, version, this);
				if (!this.m_version.equals(version))
					m_configServer.getTypeCache().remove(this.m_name, this.m_version);
			}
			m_version = version;
		} catch (Exception e) {
			throw new ConfigServiceException ("ct-set-version-failed",e);
		}
	}
	
	public IConfigType getSuper() {
		return m_super;
	}
    
	protected void setSuper (IConfigType baseConfigType) 
	throws ConfigServiceException {
		m_super = baseConfigType;
	}

	public void setInitialValues(String initialValues) {
		setInitialValues(initialValues,true);
	}
	
	/**
	 * Passing false lets internal loaders set the value without marking the type modified. The
	 * public setter always marks it modified.
	 */
	void setInitialValues(String initialValues, boolean modify) {
		m_initialValues=initialValues;
		if (modify) setModified();
	}
	
	public boolean hasInitialValues() {
		return m_initialValues!=null;
	}
	
	public void applyInitialValuesTo(IConfigBean newBean) 
	throws ConfigServiceException {
		InitialValuesImpl.apply(newBean,m_initialValues);
	}
		
    /**
     * The super type is stored by name and version only, which matches what init reads back
     * through loadConfigType.
     */
    public void toAttributeSet (IAttributeSet attrSet) {
    	super.toAttributeSet(attrSet);
		if (m_super != null) {
			try {
				attrSet.setStringAttribute(SUPER_ATTRIBUTE, m_super.getName());
				// store the version associated with this super reference
				attrSet.setStringAttribute(SUPER_VERSION_ATTRIBUTE, m_super.getVersion());
			} catch (Exception e) {
				throw new ConfigServiceRuntimeException ("ct-to-attr-set-failed",e);
			}
		}
		if (m_initialValues!=null) {
			try {
				attrSet.setStringAttribute(INITIAL_VALUES,m_initialValues);
			} catch (Exception e) {
				throw new ConfigServiceRuntimeException ("ct-to-attr-set-failed",e);    	
			}
		}
	}

	/**
	 * A name is required because it forms the DS element name.
	 */
	public IBasicElement doneUpdate() throws ConfigServiceException {

		IBasicElement storeThis = null;
		if (m_name == null || m_name.length() == 0)
		{
			throw new ConfigServiceException("ce-done-update-no-name");
		}
		// A new type is written as a fresh element of type "MAConfigBeanTypeType" under its DS
		// name.
		if (isNew())
		{
			IDirElement localDirElement = ElementFactory.createElement(
				convertTypeName2DSName(this.m_name, this.m_version), 
				IDENTITY_ELEMENT_TYPE_STRING, 
				this.m_version);
			this.toAttributeSet(localDirElement.getAttributes());
			try
			{
				storeThis = localDirElement.doneUpdate();
			}
			catch (Exception e)
			{
				throw new ConfigServiceException("ce-done-update-failed", e);
			}
		}
		else 
		{
			// For an existing type, the attributes are written into a writable clone of the stored
			// element, and MergeUtil then applies the differences to the loaded element, which is
			// what gets stored.
			IDirElement loadedDirElement = 
				m_configServer.loadDirTypeElement(convertTypeName2DSName(this.m_name, this.m_version));
			IDirElement localDirElement = (IDirElement) loadedDirElement.createWritableClone();
			this.toAttributeSet(localDirElement.getAttributes());
			try 
			{
				MergeUtil.mergeModifications(loadedDirElement, localDirElement);
				storeThis = loadedDirElement.doneUpdate();
			}
			catch (Exception e)
			{
				throw new ConfigServiceException("ce-done-update-failed", e);
			}
		}
		// The flags are cleared only after a successful store. Any failure throws before this
		// point, so the type keeps counting as modified.
		m_isModified = false;
		m_isNew = false;
		return storeThis;
	}

	protected IDirElement getNextVersion(INextVersionToken token) {
		return null;
	}

	public Set getSubElements() throws ConfigServiceException {
		return new HashSet();
	}

	/**
	 * For version "1.0" this gives "/mx/configTypes/1.0/", the folder that holds every type of
	 * that version.
	 */
	public String getDSDirectory()
	{
		return TYPE_NAME_PREFIX + getVersion() + "/";
	}

	public static String convertTypeName2DSName(String typeName, String version)
	{
		return TYPE_NAME_PREFIX + version + "/" + typeName;
	}

	/**
	 * The prefix is removed by length alone, without checking that dsName starts with it. A dsName
	 * shorter than the prefix makes substring throw.
	 */
	public static String convertDSName2TypeName(String dsName, String version)
	{
		String prefix = TYPE_NAME_PREFIX + version + "/";
		return dsName.substring(prefix.length());
	}
    
	public IConfigServer getConfigServer() {
		return m_configServer;
	}
}
