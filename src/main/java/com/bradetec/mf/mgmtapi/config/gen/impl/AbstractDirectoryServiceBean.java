package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.mf.mgmtapi.config.constants.IDirectoryServiceConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;

/**
 * Base for the directory service config bean. It exposes its top-level attributes and builds typed
 * wrappers for the nested REPLICATION_PARAMETERS, CONFIG_ELEMENT_REFERENCES and
 * FILE_SYSTEM_STORAGE values. Those wrappers are the DirectoryServiceBean subclasses, not the
 * abstract types declared here.
 */
public abstract class AbstractDirectoryServiceBean extends MgmtBeanBase 
implements IDirectoryServiceConstants, IDirectoryServiceBean
{
  
  /**
   * Typed view over the REPLICATION_PARAMETERS sub-attribute of a directory service. Each accessor
   * reads or writes one named attribute through the MgmtSubBeanBase helpers. The getters have no
   * default-value overloads, so an unset attribute surfaces as whatever exception the base getter
   * raises.
   */
  public static class AbstractReplicationParametersType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractReplicationParametersType
   {
  public AbstractReplicationParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
    super(parent, name, isNew);
  }

  public boolean getDualActiveResolution() throws MgmtException {
    return getBooleanAttribute("DUAL_ACTIVE_RESOLUTION");
  }

  public void setDualActiveResolution(boolean value) throws MgmtException {
    setBooleanAttribute("DUAL_ACTIVE_RESOLUTION", value);
  }

  /**
   * get meta data for the DUAL_ACTIVE_RESOLUTION attribute
   */
  public IMgmtAttributeMetaData getDualActiveResolutionMetaData() throws MgmtException {
    return getAttributeMetaData("DUAL_ACTIVE_RESOLUTION");
  }

  public int getPingInterval() throws MgmtException {
    return getIntegerAttribute("PING_INTERVAL");
  }

  public void setPingInterval(int value) throws MgmtException {
    setIntegerAttribute("PING_INTERVAL", value);
  }

  /**
   * get meta data for the PING_INTERVAL attribute
   */
  public IMgmtAttributeMetaData getPingIntervalMetaData() throws MgmtException {
    return getAttributeMetaData("PING_INTERVAL");
  }

  public int getFailureDetectionTimeout() throws MgmtException {
    return getIntegerAttribute("FAILURE_DETECTION_TIMEOUT");
  }

  public void setFailureDetectionTimeout(int value) throws MgmtException {
    setIntegerAttribute("FAILURE_DETECTION_TIMEOUT", value);
  }

  /**
   * get meta data for the FAILURE_DETECTION_TIMEOUT attribute
   */
  public IMgmtAttributeMetaData getFailureDetectionTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("FAILURE_DETECTION_TIMEOUT");
  }

  public int getMaxReplicationLogSize() throws MgmtException {
    return getIntegerAttribute("MAX_REPLICATION_LOG_SIZE");
  }

  public void setMaxReplicationLogSize(int value) throws MgmtException {
    setIntegerAttribute("MAX_REPLICATION_LOG_SIZE", value);
  }

  /**
   * get meta data for the MAX_REPLICATION_LOG_SIZE attribute
   */
  public IMgmtAttributeMetaData getMaxReplicationLogSizeMetaData() throws MgmtException {
    return getAttributeMetaData("MAX_REPLICATION_LOG_SIZE");
  }

  public int getReplicationTimeout() throws MgmtException {
    return getIntegerAttribute("REPLICATION_TIMEOUT");
  }

  public void setReplicationTimeout(int value) throws MgmtException {
    setIntegerAttribute("REPLICATION_TIMEOUT", value);
  }

  /**
   * get meta data for the REPLICATION_TIMEOUT attribute
   */
  public IMgmtAttributeMetaData getReplicationTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("REPLICATION_TIMEOUT");
  }

  public boolean getBackupFailoverReadOnly() throws MgmtException {
    return getBooleanAttribute("BACKUP_FAILOVER_READ_ONLY");
  }

  public void setBackupFailoverReadOnly(boolean value) throws MgmtException {
    setBooleanAttribute("BACKUP_FAILOVER_READ_ONLY", value);
  }

  /**
   * get meta data for the BACKUP_FAILOVER_READ_ONLY attribute
   */
  public IMgmtAttributeMetaData getBackupFailoverReadOnlyMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_FAILOVER_READ_ONLY");
  }

  /**
   * Each call returns a new wrapper opened with isNew false, which views the stored SSL_PARAMETERS
   * value. Use createSslParameters to build a new value instead.
   */
  public IDirectoryServiceBean.ISslParametersType getSslParameters() throws MgmtException {
    return new DirectoryServiceBean.SslParametersType(this, "SSL_PARAMETERS", false);
  }

  public void setSslParameters(ISslParametersType value) throws MgmtException {
    super.setAttribute("SSL_PARAMETERS", value);
  }

  /**
   * Builds a new SSL_PARAMETERS value with isNew true. It is not stored until it is passed to
   * setSslParameters.
   */
  public IDirectoryServiceBean.ISslParametersType createSslParameters() throws MgmtException {
    return new DirectoryServiceBean.SslParametersType(this, "SSL_PARAMETERS", true);
  }

  /**
   * get meta data for the SSL_PARAMETERS attribute
   */
  public IMgmtAttributeMetaData getSslParametersMetaData() throws MgmtException {
    return getAttributeMetaData("SSL_PARAMETERS");
  }

  public int getRetryInterval() throws MgmtException {
    return getIntegerAttribute("RETRY_INTERVAL");
  }

  public void setRetryInterval(int value) throws MgmtException {
    setIntegerAttribute("RETRY_INTERVAL", value);
  }

  /**
   * get meta data for the RETRY_INTERVAL attribute
   */
  public IMgmtAttributeMetaData getRetryIntervalMetaData() throws MgmtException {
    return getAttributeMetaData("RETRY_INTERVAL");
  }

   }
  
  /**
   * Holds the directory service's references to other config elements. These are the backup config
   * element and the replication connections element.
   */
  public static class AbstractDsReferencesType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractDsReferencesType
{
  /**
   * The constructor's parent is kept here so that setBackupConfigElementRef can reach the owning
   * directory service bean and its factory.
   */
  private IMgmtBase parent = null;
  
  public AbstractDsReferencesType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
    super(parent, name, isNew);
    this.parent = parent;
  }

  public IMgmtBeanBase getBackupConfigElementRef() throws MgmtException {
    return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
  }

  /**
   * Gets the value of the BACKUP_CONFIG_ELEMENT_REF reference attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public IMgmtBeanBase getBackupConfigElementRef(IMgmtBeanBase defValue) throws MgmtException {
    // Only AttributeNotFoundException falls back to defValue. Any other MgmtException still
    // propagates to the caller.
    try {
      return getReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  /**
   * Setting the backup reference also changes the enclosing directory service bean. It creates a
   * replication connection bean, points CONFIG_ELEMENT_REFERENCES at it, and replaces
   * REPLICATION_PARAMETERS with a freshly created value that carries new SSL parameters. Any
   * replication or SSL settings set earlier on this bean are therefore overwritten. The steps run
   * in order with no rollback, so if a later step throws, the steps before it stay applied.
   */
  public void setBackupConfigElementRef(IMgmtBeanBase value) throws MgmtException {
    setReferenceAttribute("BACKUP_CONFIG_ELEMENT_REF", value);
    
    // create the replication connection
    MFMgmtBeanFactory mfBeanFactory = (MFMgmtBeanFactory) parent.getMgmtBeanFactory();
    // The connection bean is created under the folder that holds the directory service's config.
    // For example, the config name "/x/y/ds" gives the folder "/x/y". If the name contains no "/",
    // lastIndexOf returns -1 and substring throws StringIndexOutOfBoundsException, after the
    // reference has already been set.
    String dsPath = parent.getConfigBeanName();
    dsPath = dsPath.substring(0, dsPath.lastIndexOf("/"));
    final IReplicationConnectionBean reppConnBean = mfBeanFactory.createReplicationConnectionBean(dsPath);
    
    // reference the new replication connection from the directory's config element references
    ((AbstractDirectoryServiceBean)(parent)).getConfigElementReferences().setReplicationConnectionsElementRef(reppConnBean);
    
    //create and set replication parameters with SSL parameters
    AbstractDirectoryServiceBean dsBean = (AbstractDirectoryServiceBean)parent; 
    // createReplicationParameters and createSslParameters build new, empty values rather than
    // reading the existing ones. Whatever was stored before is replaced once
    // setReplicationParameters runs.
    final IReplicationParametersType reppConnType = dsBean.createReplicationParameters();
    final ISslParametersType sslParams = reppConnType.createSslParameters();
    // The SSL value must be attached to the replication parameters before those parameters are
    // stored on the bean, so that the stored value includes it.
    reppConnType.setSslParameters(sslParams);
    dsBean.setReplicationParameters(reppConnType);
    
    return;
  }
  /**
   * get meta data for the BACKUP_CONFIG_ELEMENT_REF attribute
   */
  public IMgmtAttributeMetaData getBackupConfigElementRefMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_CONFIG_ELEMENT_REF");
  }

  public IMgmtBeanBase getReplicationConnectionsElementRef() throws MgmtException {
    return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
  }

  /**
   * Gets the value of the REPLICATION_CONNECTIONS_ELEMENT_REF reference attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public IMgmtBeanBase getReplicationConnectionsElementRef(IMgmtBeanBase defValue) throws MgmtException {
    try {
      return getReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setReplicationConnectionsElementRef(IMgmtBeanBase value) throws MgmtException {
    setReferenceAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF", value);
  }
  /**
   * get meta data for the REPLICATION_CONNECTIONS_ELEMENT_REF attribute
   */
  public IMgmtAttributeMetaData getReplicationConnectionsElementRefMetaData() throws MgmtException {
    return getAttributeMetaData("REPLICATION_CONNECTIONS_ELEMENT_REF");
  }

}
  /**
   * Typed view over a storage sub-attribute such as FILE_SYSTEM_STORAGE. It exposes only the
   * PASSWORD setting.
   */
  public static class AbstractStorageType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractStorageType
{
  public AbstractStorageType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
    super(parent, name, isNew);
  }

  public String getPassword() throws MgmtException {
    return getStringAttribute("PASSWORD");
  }

  /**
   * Gets the value of the PASSWORD string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getPassword(String defValue) throws MgmtException {
    // An unset PASSWORD yields defValue, which may be null. Any other failure is rethrown.
    try {
      return getStringAttribute("PASSWORD");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setPassword(String value) throws MgmtException {
    setStringAttribute("PASSWORD", value);
  }

  /**
   * get meta data for the PASSWORD attribute
   */
  public IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException {
    return getAttributeMetaData("PASSWORD");
  }

}
  /**
   * Typed view over SSL_PARAMETERS. It covers the key and trust store files and passwords for the
   * primary and backup sides, along with the cipher suite and the handshake and close timeouts.
   */
  public static class AbstractSslParametersType extends MgmtSubBeanBase implements IAbstractDirectoryServiceBean.IAbstractSslParametersType
{
  public AbstractSslParametersType(IMgmtBase parent, String name, boolean isNew) throws MgmtException {
    super(parent, name, isNew);
  }

  public String getBackupKeyStorePassword() throws MgmtException {
    return getStringAttribute("BACKUP_KEY_STORE_PASSWORD");
  }

  /**
   * Gets the value of the BACKUP_KEY_STORE_PASSWORD string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getBackupKeyStorePassword(String defValue) throws MgmtException {
    try {
      return getStringAttribute("BACKUP_KEY_STORE_PASSWORD");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setBackupKeyStorePassword(String value) throws MgmtException {
    setStringAttribute("BACKUP_KEY_STORE_PASSWORD", value);
  }

  /**
   * get meta data for the BACKUP_KEY_STORE_PASSWORD attribute
   */
  public IMgmtAttributeMetaData getBackupKeyStorePasswordMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_KEY_STORE_PASSWORD");
  }

  public String getPrimaryTrustStorePassword() throws MgmtException {
    return getStringAttribute("PRIMARY_TRUST_STORE_PASSWORD");
  }

  /**
   * Gets the value of the PRIMARY_TRUST_STORE_PASSWORD string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getPrimaryTrustStorePassword(String defValue) throws MgmtException {
    try {
      return getStringAttribute("PRIMARY_TRUST_STORE_PASSWORD");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setPrimaryTrustStorePassword(String value) throws MgmtException {
    setStringAttribute("PRIMARY_TRUST_STORE_PASSWORD", value);
  }

  /**
   * get meta data for the PRIMARY_TRUST_STORE_PASSWORD attribute
   */
  public IMgmtAttributeMetaData getPrimaryTrustStorePasswordMetaData() throws MgmtException {
    return getAttributeMetaData("PRIMARY_TRUST_STORE_PASSWORD");
  }

  public int getHandshakeTimeout() throws MgmtException {
    return getIntegerAttribute("HANDSHAKE_TIMEOUT");
  }

  /**
   * Gets the value of the HANDSHAKE_TIMEOUT integer based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public int getHandshakeTimeout(int defValue) throws MgmtException {
    // The fallback applies only when HANDSHAKE_TIMEOUT is absent. A stored value is returned
    // as-is, even when it is zero.
    try {
      return getIntegerAttribute("HANDSHAKE_TIMEOUT");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setHandshakeTimeout(int value) throws MgmtException {
    setIntegerAttribute("HANDSHAKE_TIMEOUT", value);
  }

  /**
   * get meta data for the HANDSHAKE_TIMEOUT attribute
   */
  public IMgmtAttributeMetaData getHandshakeTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("HANDSHAKE_TIMEOUT");
  }

  public String getPrimaryKeyStorePassword() throws MgmtException {
    return getStringAttribute("PRIMARY_KEY_STORE_PASSWORD");
  }

  /**
   * Gets the value of the PRIMARY_KEY_STORE_PASSWORD string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getPrimaryKeyStorePassword(String defValue) throws MgmtException {
    try {
      return getStringAttribute("PRIMARY_KEY_STORE_PASSWORD");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setPrimaryKeyStorePassword(String value) throws MgmtException {
    setStringAttribute("PRIMARY_KEY_STORE_PASSWORD", value);
  }

  /**
   * get meta data for the PRIMARY_KEY_STORE_PASSWORD attribute
   */
  public IMgmtAttributeMetaData getPrimaryKeyStorePasswordMetaData() throws MgmtException {
    return getAttributeMetaData("PRIMARY_KEY_STORE_PASSWORD");
  }

  public String getPrimaryKeyStoreFile() throws MgmtException {
    return getStringAttribute("PRIMARY_KEY_STORE_FILE");
  }

  /**
   * Gets the value of the PRIMARY_KEY_STORE_FILE string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getPrimaryKeyStoreFile(String defValue) throws MgmtException {
    try {
      return getStringAttribute("PRIMARY_KEY_STORE_FILE");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setPrimaryKeyStoreFile(String value) throws MgmtException {
    setStringAttribute("PRIMARY_KEY_STORE_FILE", value);
  }

  /**
   * get meta data for the PRIMARY_KEY_STORE_FILE attribute
   */
  public IMgmtAttributeMetaData getPrimaryKeyStoreFileMetaData() throws MgmtException {
    return getAttributeMetaData("PRIMARY_KEY_STORE_FILE");
  }

  public String getBackupTrustStorePassword() throws MgmtException {
    return getStringAttribute("BACKUP_TRUST_STORE_PASSWORD");
  }

  /**
   * Gets the value of the BACKUP_TRUST_STORE_PASSWORD string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getBackupTrustStorePassword(String defValue) throws MgmtException {
    try {
      return getStringAttribute("BACKUP_TRUST_STORE_PASSWORD");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setBackupTrustStorePassword(String value) throws MgmtException {
    setStringAttribute("BACKUP_TRUST_STORE_PASSWORD", value);
  }

  /**
   * get meta data for the BACKUP_TRUST_STORE_PASSWORD attribute
   */
  public IMgmtAttributeMetaData getBackupTrustStorePasswordMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_TRUST_STORE_PASSWORD");
  }

  public String getBackupTrustStoreFile() throws MgmtException {
    return getStringAttribute("BACKUP_TRUST_STORE_FILE");
  }

  /**
   * Gets the value of the BACKUP_TRUST_STORE_FILE string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getBackupTrustStoreFile(String defValue) throws MgmtException {
    try {
      return getStringAttribute("BACKUP_TRUST_STORE_FILE");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setBackupTrustStoreFile(String value) throws MgmtException {
    setStringAttribute("BACKUP_TRUST_STORE_FILE", value);
  }

  /**
   * get meta data for the BACKUP_TRUST_STORE_FILE attribute
   */
  public IMgmtAttributeMetaData getBackupTrustStoreFileMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_TRUST_STORE_FILE");
  }

  public String getBackupKeyStoreFile() throws MgmtException {
    return getStringAttribute("BACKUP_KEY_STORE_FILE");
  }

  /**
   * Gets the value of the BACKUP_KEY_STORE_FILE string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getBackupKeyStoreFile(String defValue) throws MgmtException {
    try {
      return getStringAttribute("BACKUP_KEY_STORE_FILE");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setBackupKeyStoreFile(String value) throws MgmtException {
    setStringAttribute("BACKUP_KEY_STORE_FILE", value);
  }

  /**
   * get meta data for the BACKUP_KEY_STORE_FILE attribute
   */
  public IMgmtAttributeMetaData getBackupKeyStoreFileMetaData() throws MgmtException {
    return getAttributeMetaData("BACKUP_KEY_STORE_FILE");
  }

  public int getCloseTimeout() throws MgmtException {
    return getIntegerAttribute("CLOSE_TIMEOUT");
  }

  /**
   * Gets the value of the CLOSE_TIMEOUT integer based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public int getCloseTimeout(int defValue) throws MgmtException {
    try {
      return getIntegerAttribute("CLOSE_TIMEOUT");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setCloseTimeout(int value) throws MgmtException {
    setIntegerAttribute("CLOSE_TIMEOUT", value);
  }

  /**
   * get meta data for the CLOSE_TIMEOUT attribute
   */
  public IMgmtAttributeMetaData getCloseTimeoutMetaData() throws MgmtException {
    return getAttributeMetaData("CLOSE_TIMEOUT");
  }

  public String getCipherSuite() throws MgmtException {
    return getStringAttribute("CIPHER_SUITE");
  }

  /**
   * Gets the value of the CIPHER_SUITE string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getCipherSuite(String defValue) throws MgmtException {
    try {
      return getStringAttribute("CIPHER_SUITE");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setCipherSuite(String value) throws MgmtException {
    setStringAttribute("CIPHER_SUITE", value);
  }

  /**
   * get meta data for the CIPHER_SUITE attribute
   */
  public IMgmtAttributeMetaData getCipherSuiteMetaData() throws MgmtException {
    return getAttributeMetaData("CIPHER_SUITE");
  }

  public String getPrimaryTrustStoreFile() throws MgmtException {
    return getStringAttribute("PRIMARY_TRUST_STORE_FILE");
  }

  /**
   * Gets the value of the PRIMARY_TRUST_STORE_FILE string based attribute or a default value if no value is set 
   * @param defValue default value to return 
   */
  public String getPrimaryTrustStoreFile(String defValue) throws MgmtException {
    try {
      return getStringAttribute("PRIMARY_TRUST_STORE_FILE");
    } catch(AttributeNotFoundException e) {
      return defValue;
    }
  }

  public void setPrimaryTrustStoreFile(String value) throws MgmtException {
    setStringAttribute("PRIMARY_TRUST_STORE_FILE", value);
  }

  /**
   * get meta data for the PRIMARY_TRUST_STORE_FILE attribute
   */
  public IMgmtAttributeMetaData getPrimaryTrustStoreFileMetaData() throws MgmtException {
    return getAttributeMetaData("PRIMARY_TRUST_STORE_FILE");
  }

}

public AbstractDirectoryServiceBean(MgmtBeanFactory factory) 
{
  super(factory);
}

public String getClassname() throws MgmtException {
  return getStringAttribute("CLASSNAME");
}

  /**
   * get meta data for the CLASSNAME attribute
   */
public IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException {
  return getAttributeMetaData("CLASSNAME");
}

public String getClasspath() throws MgmtException {
  return getStringAttribute("CLASSPATH");
}

/**
 * Returns defValue only when CLASSPATH is absent. Other errors propagate.
 */
public String getClasspath(String defValue) throws MgmtException {
	try {
		return getStringAttribute("CLASSPATH");
	} catch (AttributeNotFoundException e) {
		return defValue;
	}
}

public void setClasspath(String value) throws MgmtException {
	setStringAttribute("CLASSPATH", value);
}

  /**
   * get meta data for the CLASSPATH attribute
   */
public IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException {
  return getAttributeMetaData("CLASSPATH");
}

/**
 * Returns a new wrapper over the stored value on every call, so changes made through it must be
 * written back with setReplicationParameters.
 */
public IDirectoryServiceBean.IReplicationParametersType getReplicationParameters() throws MgmtException {
  return new DirectoryServiceBean.ReplicationParametersType(this, "REPLICATION_PARAMETERS", false);
}

public void setReplicationParameters(IReplicationParametersType value) throws MgmtException {
  super.setAttribute("REPLICATION_PARAMETERS", value);
}

/**
 * Creates a new, unsaved REPLICATION_PARAMETERS value. It takes effect only after it is passed to
 * setReplicationParameters.
 */
public IDirectoryServiceBean.IReplicationParametersType createReplicationParameters() throws MgmtException {
  return new DirectoryServiceBean.ReplicationParametersType(this, "REPLICATION_PARAMETERS", true);
}

  /**
   * get meta data for the REPLICATION_PARAMETERS attribute
   */
public IMgmtAttributeMetaData getReplicationParametersMetaData() throws MgmtException {
  return getAttributeMetaData("REPLICATION_PARAMETERS");
}

/**
 * There is no setter at this level. Callers change the references through the returned wrapper, as
 * setBackupConfigElementRef does.
 */
public IDirectoryServiceBean.IDsReferencesType getConfigElementReferences() throws MgmtException {
  return new DirectoryServiceBean.DsReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
}


  /**
   * get meta data for the CONFIG_ELEMENT_REFERENCES attribute
   */
public IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException {
  return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
}

public String getHostDirectory() throws MgmtException {
  return getStringAttribute("HOST_DIRECTORY");
}

public void setHostDirectory(String value) throws MgmtException {
  setStringAttribute("HOST_DIRECTORY", value);
}

  /**
   * get meta data for the HOST_DIRECTORY attribute
   */
public IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException {
  return getAttributeMetaData("HOST_DIRECTORY");
}

/**
 * Read-only here. Changes go through the returned StorageType wrapper.
 */
public IDirectoryServiceBean.IStorageType getFileSystemStorage() throws MgmtException {
	return new DirectoryServiceBean.StorageType(this, "FILE_SYSTEM_STORAGE", false);
}

public IMgmtAttributeMetaData getFileSystemStorageMetaData() throws MgmtException {
	return getAttributeMetaData("FILE_SYSTEM_STORAGE");
}

public int getTraceMask() throws MgmtException {
	return getIntegerAttribute("TRACE_MASK");
}

/**
 * Returns defValue only when TRACE_MASK is absent, so a stored mask of 0 is still returned as 0.
 */
public int getTraceMask(int defValue) throws MgmtException {
	try {
		return getIntegerAttribute("TRACE_MASK");
	} catch (AttributeNotFoundException e) {
		return defValue;
	}
}

public void setTraceMask(int value) throws MgmtException {
	setIntegerAttribute("TRACE_MASK", value);
}

public IMgmtAttributeMetaData getTraceMaskMetaData() throws MgmtException {
	return getAttributeMetaData("TRACE_MASK");
}

public String getDomainName() throws MgmtException {
	return getStringAttribute("DOMAIN_NAME");
}

public void setDomainName(String value) throws MgmtException {
	setStringAttribute("DOMAIN_NAME", value);
}

public IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException {
	return getAttributeMetaData("DOMAIN_NAME");
}

}
