package com.bradetec.mx.config;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.query.Query;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A connection to the configuration held in the directory service: loads, creates, stores and
 * removes config beans and types, browses the folders, and tells listeners of changes. A
 * transacted server applies its changes only at commit().
 */
public interface IConfigServer
{
    public void close() throws ConfigServiceException;

    /**
     * The flag decides whether change listeners are unregistered as part of closing.
     */
    public void close(boolean unregisterChangeListener) throws ConfigServiceException;

    /**
     * Returns a server; the transacted form applies its changes only when commit() is called.
     */
    public IConfigServer connect() throws ConfigServiceException;

    public IConfigServer connectTransacted() throws ConfigServiceException;

    public boolean isListening();

    public boolean isWriteable();

    public boolean isTransacted();

    public String getConfigServerURL();

    /**
     * Sets whether defaults are filtered.
     */
    public void setFilterDefaults(boolean filterDefaults);

    /**
     * Stores elements and deletes elements by name in one call, for use within a single commit.
     */
    public void storeConfigElements(IConfigElement[] configElements, String[] deleteElements) throws ConfigServiceException;

    public void storeConfigType(IConfigType configType) throws ConfigServiceException;

    /**
     * Stores and deletes types in one call, mirroring storeConfigElements.
     */
    public void storeConfigTypes(IConfigType[] configTypes, String[] deleteTypes) throws ConfigServiceException;

    public void storeConfigElement(IConfigElement configElement) throws ConfigServiceException;

    public IConfigElement loadConfigElement(String configElementName) throws ConfigServiceException;

    public IConfigElement loadLocalConfigElement(String configElementName) throws ConfigServiceException;

    public Set loadConfigElements(Query query) throws ConfigServiceException;

    public Set loadConfigElements(String path) throws ConfigServiceException;

    public Set listConfigElements(Query query) throws ConfigServiceException;

    /**
     * A config type is identified by name and version together, as in create and remove.
     */
    public IConfigType loadConfigType(String configBeanTypeName, String version) throws ConfigServiceException;

    public IConfigType loadConfigTypeFromLocal(String configBeanTypeName, String version) throws ConfigServiceException;

    public Set loadConfigTypes(Query query) throws ConfigServiceException;

    public void removeConfigElements(String[] configElements) throws ConfigServiceException;

    public void removeConfigElement(String configElementName) throws ConfigServiceException;

    public void removeConfigType(String configTypeName, String version) throws ConfigServiceException;

    /**
     * Reports a missing path as false rather than throwing.
     */
    public boolean pathExists(String path);

    public void createPath(String path) throws ConfigServiceException;

    public void createPath(String path, boolean existingOk) throws ConfigServiceException;

    public void createFolder(String path) throws ConfigServiceException;

    /**
     * Parent folders are created only when createParentDirs is set.
     */
    public void createFolder(String path, Map metaAttributes, boolean createParentDirs) throws ConfigServiceException;

    /**
     * Runs within the caller's directory transaction rather than one of this server's own.
     */
    public void createFolder(String directoryName, IDSTransaction transaction) throws ConfigServiceException;

    public void deleteFolder(String path) throws ConfigServiceException;

    public void createDirectory(String directoryName) throws ConfigServiceException;

    public void rename(String path, String pathNew) throws ConfigServiceException;

    public Set list(String path) throws ConfigServiceException;

    public Map getMetaAttributes(String path) throws ConfigServiceException;

    public void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException;

    public Set listFolders(String path) throws ConfigServiceException;

    public Set listConfigElements(String path) throws ConfigServiceException;

    public IBlob getBlob(String name) throws ConfigServiceException;

    /**
     * Converts a logical name to its storage form; storageToLogical converts the other way.
     */
    public String logicalToStorage(String name) throws ConfigServiceException;

    public String storageToLogical(String name) throws ConfigServiceException;

    public IConfigElement createConfigElement(String name) throws ConfigServiceException;

    public IConfigBean createConfigBean(String name, String configTypeName, String version) throws ConfigServiceException;

    /**
     * The overload without isTemplate takes its template setting from the implementation.
     */
    public IConfigBean createConfigBean(String name, String configTypeName, String version, boolean isTemplate) throws ConfigServiceException;

    public IConfigBeanFile createConfigBeanFile(String name, String user) throws ConfigServiceException;

    public IConfigType createConfigType(String name, String version) throws ConfigServiceException;

    public Collection parseConfigTypes(String namespaceURI, String schemaDocURL) throws ConfigServiceException;

    public IConfigBean parseConfigBean(String beanDocumentURL) throws ConfigServiceException;

    public String exportConfigBean(String name) throws ConfigServiceException;

    /**
     * Exports a bean already in hand and is declared to throw nothing, unlike the by-name form.
     */
    public String exportConfigBean(IConfigBean configBean);

    public String exportDSBootConfiguration(IConfigElement containerConfigElement);

    public String exportContainerBootConfiguration(IConfigElement containerConfigElement, String domainName) throws ConfigServiceException;

    /**
     * Registering is declared to throw nothing, while both removal forms can throw.
     */
    public void addConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback);

    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback) throws ConfigServiceException;

    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener) throws ConfigServiceException;

    /**
     * For a transacted server, changes take effect here; rollback discards them.
     */
    public void commit() throws ConfigServiceException;

    public void rollback() throws ConfigServiceException;

    public void flush() throws ConfigServiceException;

    /**
     * Returns a further server nested in this transaction.
     */
    public IConfigServer subtransaction() throws ConfigServiceException;

    /**
     * Each returned path locates a place that refers to the named element.
     */
    public IConfigPath[] getReferences(String configElementName) throws ConfigServiceException;

    /**
     * The attributes are given as paths within the named bean.
     */
    public void revertToTemplate(String configBeanName, IConfigPath[] attributes) throws ConfigServiceException;

}
