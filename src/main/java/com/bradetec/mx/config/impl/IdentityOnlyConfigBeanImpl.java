package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mx.config.ConfigAttributeException;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IAttributeDescription;
import com.bradetec.mx.config.IAttributeList;
import com.bradetec.mx.config.IAttributeMap;
import com.bradetec.mx.config.IAttributeMetaData;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigPrototype;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;
import com.bradetec.mx.config.IdentityOnlyConfigBean;

import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class IdentityOnlyConfigBeanImpl extends IdentityOnlyConfigBean {
	/**
	 * A single placeholder is created when the class loads and is handed out for every refused
	 * lookup, so all denied elements share this one object.
	 */
	private static final IdentityOnlyConfigBeanImpl deniedBeanInstance = new UnidentifiableConfigBean();
	private String name;
	/**
	 * Created once in the constructor, this holds the identity's type and release version; callers
	 * can use only its getName and getVersion.
	 */
	private IdentityOnlyConfigType configType;

	/**
	 * Boolean.getBoolean is true only when this system property is set to "true", ignoring case.
	 * It is read once when the class loads, so changing the property later has no effect.
	 */
	private static boolean _debug = Boolean.getBoolean("com.bradetec.mx.config.IdentityOnlyConfigBean.debug");

	/**
	 * Of the reference, only its element name is used. Callers must handle three results: a real
	 * identity bean, the shared placeholder, or null.
	 */
	static IConfigBean createIdentityOnlyConfigBean(ConfigServer server, ConfigReference reference) {
		if (IdentityOnlyConfigBean.isEnabled()) {
			try {
				IElementIdentity elementIdentity = server.m_ds.getFSIdentity(reference.getElementName());
				return new
					IdentityOnlyConfigBeanImpl(elementIdentity.getName(),
											   elementIdentity.getType(),
											   elementIdentity.getReleaseVersion());
			} catch (ConfigurePermissionDeniedException e) {
				// No permission to read the identity: hand back the shared placeholder bean
				if (IdentityOnlyConfigBean.unIndentifiable != null)
					IdentityOnlyConfigBean.unIndentifiable = deniedBeanInstance;

				return deniedBeanInstance;
			} catch (Exception e) {
				// Any failure other than a permission denial is printed to standard error and
				// turned into null, the same result as when the feature is disabled.
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * The constructor is private, so instances come only from the factory or from the nested
	 * placeholder subclass.
	 */
	private IdentityOnlyConfigBeanImpl(String name, String type, String version) {
		this.name = name;
		this.configType = new IdentityOnlyConfigType(type, version);
	}

	/**
	 * This is one of the few members of the base bean that answers without throwing.
	 */
	public IConfigType getConfigType() {
		return configType;
	}

	public boolean isRemoved() {
		// unSupported always throws, so the return below is never reached and exists only to
		// satisfy the compiler; the same holds for every stubbed method in this file.
		unSupported(getName());
		return false;
	}

	public boolean isModified() {
		unSupported(getName());
		return false;
	}

	public boolean isNew() {
		unSupported(getName());
		return false;
	}

	public String getName() {
		return name;
	}

	/**
	 * Renaming is refused like every other change, so the name fixed at construction never
	 * changes.
	 */
	public void setName(String newName) throws ConfigServiceException {
		unSupported(getName());
	}

	public IConfigServer getConfigServer() {
		unSupported(getName());
		return null;
	}

	public void refresh() throws ConfigServiceException {
		unSupported(getName());
	}

	public void setInputStream(InputStream inputStream) throws ConfigServiceException {
		unSupported(getName());
	}

	public InputStream getInputStream() throws ConfigServiceException {
		unSupported(getName());
		return null;
	}

	public IConfigPath[] getReferences() throws ConfigServiceException {
		unSupported(getName());
		return new IConfigPath[0];
	}

	public boolean isMetaAttributesModified() {
		unSupported(getName());
		return false;
	}

	public HashMap getMetaAttributes() throws ConfigServiceException {
		unSupported(getName());
		return null;
	}

	public void setMetaAttributes(HashMap metaAttributes) {
		unSupported(getName());
	}

	public boolean isPrototypeInstance() {
		unSupported(getName());
		return false;
	}

	public IConfigPrototype getPrototype() {
		unSupported(getName());
		return null;
	}

	public Object clonePrototypeInstance(String cloneName) {
		unSupported(getName());
		return null;
	}

	public void unshare() throws ConfigServiceException {
		unSupported(getName());
	}

	public IConfigPrototype createPrototype(String prototypeName) throws
																  ConfigServiceException {
		unSupported(getName());
		return null;
	}

	public long getCreationTime() {
		unSupported(getName());
		return 0;
	}

	public Object clone() {
		unSupported(getName());
		return null;
	}

	public Object getAttribute(String attributeName) {
		unSupported(getName());
		return null;
	}

	public IAttributeMetaData getAttributeMetaData(String attributeName) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public void setAttribute(String attributeName, Object object) throws
		ConfigAttributeException {
		unSupported(getName());
	}

	public Object removeAttribute(String attributeName) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public Object getAttribute(IConfigPath configPath) {
		unSupported(getName());
		return null;
	}

	public IAttributeMetaData getAttributeMetaData(IConfigPath configPath) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public void setAttribute(IConfigPath configPath, Object object) throws
		ConfigAttributeException {
		unSupported(getName());
	}

	public Object removeAttribute(IConfigPath configPath) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public IAttributeMap getAttributes(Set attributeNames) {
		unSupported(getName());
		return null;
	}

	public void setAttributes(IAttributeMap attributeMap) throws
		ConfigAttributeException {
		unSupported(getName());
	}

	public IAttributeMap removeAttributes(Set attributeNames) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public Set getAttributeNames() {
		unSupported(getName());
		return null;
	}

	public IAttributeDescription getAttributeDescription() {
		unSupported(getName());
		return null;
	}

	public IAttributeMap createAttributeMap(String attributeName) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public IAttributeList createAttributeList(String attributeName) throws
		ConfigAttributeException {
		unSupported(getName());
		return null;
	}

	public void addConfigChangeListener(IConfigPath attributePath,
										IConfigChangeListener listener,
										Object handback) throws
		ConfigServiceException {
		unSupported(getName());
	}

	public void removeConfigChangeListener(IConfigPath attributePath,
										   IConfigChangeListener listener,
										   Object handback) throws
		ConfigServiceException {
		unSupported(getName());
	}

	public void validateComplete() throws ConfigAttributeException {
		unSupported(getName());
	}

	public String toXML() {
		unSupported(getName());
		return null;
	}

	/**
	 * The Map methods throw too, so code that treats this bean as a Map fails on its first call,
	 * even on size() or isEmpty().
	 */
	public int size() {
		unSupported(getName());
		return 0;
	}

	public boolean isEmpty() {
		unSupported(getName());
		return false;
	}

	public boolean containsKey(Object key) {
		unSupported(getName());
		return false;
	}

	public boolean containsValue(Object value) {
		unSupported(getName());
		return false;
	}

	public Object get(Object key) {
		unSupported(getName());
		return null;
	}

	public Object put(Object key, Object value) {
		unSupported(getName());
		return null;
	}

	public Object remove(Object key) {
		unSupported(getName());
		return null;
	}

	public void putAll(Map t) {
		unSupported(getName());
	}

	public void clear() {
		unSupported(getName());
	}

	public Set keySet() {
		unSupported(getName());
		return null;
	}

	public Collection values() {
		unSupported(getName());
		return null;
	}

	public Set entrySet() {
		unSupported(getName());
		return null;
	}

	public void setAnnotation(String annotation) {
		unSupported(getName());
	}

	public String getAnnotation() {
		unSupported(getName());
		return null;
	}

	/**
	 * This gives the identity's name, which makes the bean usable in log output without a
	 * permission check.
	 */
	public String toString() {
		return getName();
	}

	/**
	 * The placeholder subclass overrides this to return true, so code holding the base type can
	 * tell a refused lookup from a real identity.
	 */
	protected boolean isUnidentifiable() {
		return false;
	}

	/**
	 * The exception is thrown from methods that declare no throws clause, so it must be unchecked.
	 * It carries the element name passed in and the code 1. With the debug property on, a message
	 * and the current stack trace go to standard error first.
	 */
	private static void unSupported(String elementName) {
		if (_debug) {
			System.err.println("TROUBLE... " +
							   IdentityOnlyConfigBeanImpl.class.getName() +
							   ".unSupported(getName()) called.");
			Thread.dumpStack();
		}
		throw new
			ConfigurePermissionDeniedException("No permission to perform this operation",
											   elementName,
											   1);
	}

	/**
	 * The placeholder passes null for name, type and version, so its configType holds nulls.
	 * Because getConfigType itself throws here, those nulls never reach callers through it.
	 */
	private static class UnidentifiableConfigBean extends
		IdentityOnlyConfigBeanImpl {
		private static final String DEFAULT_TO_STRING = "<Permission Denied>";

		public UnidentifiableConfigBean() {
			super(null, null, null);
		}

		public IConfigType getConfigType() {
			unSupported(getName());
			// This line is never reached, because unSupported has already thrown.
			return super.getConfigType();
		}

		/**
		 * Overriding the name means exceptions raised by this bean report "<Permission Denied>" as
		 * the element instead of null, since every stub passes getName() to unSupported.
		 */
		public String getName() {
			return DEFAULT_TO_STRING;
		}

		public String toString() {
			return DEFAULT_TO_STRING;
		}

		/**
		 * Returning true marks this bean as the placeholder.
		 */
		protected boolean isUnidentifiable() {
			return true;
		}
	}

	/**
	 * This type view answers only getName and getVersion. Every other method throws through
	 * unSupported and passes the type name, not the bean's name, as the element in the exception.
	 */
	private static class IdentityOnlyConfigType implements IConfigType {
		private String name;
		private String version;

		/**
		 * Both values are stored as given and may be null, as they are when the placeholder builds
		 * its type.
		 */
		public IdentityOnlyConfigType(String name, String version) {
			this.name = name;
			this.version = version;
		}

		public String getName() {
			return name;
		}

		/**
		 * There is no supertype information, so any walk up the type hierarchy stops here with an
		 * exception.
		 */
		public IConfigType getSuper() {
			unSupported(getName());
			return null;
		}

		public String getVersion() {
			return version;
		}

		public String getDescription() {
			unSupported(getName());
			return null;
		}

		public IConfigServer getConfigServer() {
			unSupported(getName());
			return null;
		}

		public Object clone() {
			unSupported(getName());
			return null;
		}

		public Class getType() {
			unSupported(getName());
			return null;
		}

		public Object getProperty(String type) {
			unSupported(getName());
			return null;
		}

		public Set getPropertyNames() {
			unSupported(getName());
			return null;
		}

		public IAttributeDescription getAttributeDescription(String attributeName) {
			unSupported(getName());
			return null;
		}

		public IAttributeDescription getAttributeDescription(IConfigPath path) {
			unSupported(getName());
			return null;
		}

		public Set getAttributeDescriptionNames() {
			unSupported(getName());
			return null;
		}

		/**
		 * Both validate overloads refuse, so an identity-only type can never validate a value.
		 */
		public Object validate(String attributeType) throws
			ConfigServiceException {
			unSupported(getName());
			return null;
		}

		public void validate(Object object) throws ConfigServiceException {
			unSupported(getName());
		}
	}
}
