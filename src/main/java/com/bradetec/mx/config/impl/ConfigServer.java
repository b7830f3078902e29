package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminNotifications;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemNotifications;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaAttributeSet;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.NotModifiedAttException;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.util.Container;
import com.bradetec.mx.config.ConfigChange;
import com.bradetec.mx.config.ConfigServerFactory;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigBeanFile;
import com.bradetec.mx.config.IConfigChangeFilter;
import com.bradetec.mx.config.IConfigChangeListener;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPath;
import com.bradetec.mx.config.IConfigServer;
import com.bradetec.mx.config.IConfigType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class ConfigServer implements IConfigServer {
    
    protected static final boolean DEBUG = System.getProperty("debug.cl", "false").equalsIgnoreCase("true");
    
    /** A connection to Management Framework, through which configuration is managed */
    protected IDirectoryFileSystemService m_ds = null;
    private ConfigChangeDispatcher m_configChangeDispatcher = null;
    private IElementChangeHandler m_typeChangeHandler	= null;

    protected Cache    m_typeCache    = new Cache();
    protected Cache    m_elementCache = new Cache();
    
    protected IConfigServer m_parent = null;
    
    /** Is this a writeable (root) configServer?  
     *  If false, this configServer and its children are read-only  */
    protected final boolean m_writeable;
    protected boolean m_closed = false;
    protected boolean m_filterDefaults = true;
    
    /** 
     *   This constructor should never be called. 
     *   Its purpose is to provide a way for subclasses of ConfigServer to exist
     *   without setting this instance's instance variables
     */
    public ConfigServer() {
        m_writeable = false;
    }

    /**
     *  Returns a configServer connected to the given fileSystemService
     *  that listens for dsElement changes
     *  @param ds 
     *  @throws ConfigServiceException if the ds argument is not an instance of IDirectoryAdminService
     *  or if an error occurs that leaves us unable to listen to the ds.
     */
    public ConfigServer(IDirectoryFileSystemService ds, boolean writeable) throws ConfigServiceException {
        this(ds, writeable, true);
    }

    /**
     *  Returns a configServer connected to the given fileSystemService
     *  @param ds 
     *  @param listen whether or not to listen for underlying dsElement changes
     *  @throws ConfigServiceException if the ds argument is not an instance of IDirectoryAdminService
     *  or if an error occurs that leaves us unable to listen to the ds.
     */
    public ConfigServer(IDirectoryFileSystemService ds, boolean writeable, boolean listen) throws ConfigServiceException {
        if (!(ds instanceof IDirectoryAdminService)) {
            throw new ConfigServiceException("cs-connect-failed");
        }
        try {
            // if this line throws an exception, we'll have to make sure a caller
            // who catches it nulls out connection (as below)
            m_ds = ds;
            m_writeable = writeable;
            if (listen) {
                registerElementChangeListener();
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            m_ds = null;
            throw new ConfigServiceException("cs-connect-failed", e);
        }
    }
    
    protected void finalize() throws Throwable {
        debugPrintln("finalize");
        super.finalize();
    }
    
    /**
     *  Closes the configServer. Further attempts to use the configServer 
     *  (or anything that it owns) will fail.
     */
    public void close() throws ConfigServiceException {
        close(true);
    }
    
    public void close(boolean unregisterChangeListener) throws ConfigServiceException {
        if (!m_closed) {
            m_closed = true;
            synchronized (this) {
                debugPrintln("close");
                if(unregisterChangeListener){
                	unregisterElementChangeListener();
                }
                m_ds = null;
                m_parent = null;
            }
        }
    }


    /**
     *  Returns a configServer connected to the same fileSystemService
     */
    public IConfigServer connect() throws ConfigServiceException {
        IConfigServer configServer = ConfigServerFactory.connectConfigServer(m_ds, isWriteable(), isListening());
        ((ConfigServer) configServer).setServerParent(this);
        return configServer;
    }

    /**
     *  Returns a transacted configServer connected to the same fileSystemService
     */
    public IConfigServer connectTransacted() throws ConfigServiceException {
        IConfigServer configServer = ConfigServerFactory.connectTransactedConfigServer(m_ds);
        ((ConfigServer) configServer).setServerParent(this);
        return configServer;
    }
    
    /**
     *  Sets the server parent.
     */
    protected void setServerParent(IConfigServer parent) {
        m_parent = parent;
    }
    

    /**
     *  Returns true if listening for changes is enabled.
     */
     public boolean isListening() {
        return (m_configChangeDispatcher != null);
     }

    /**
     *  Returns true if read/write is enabled.
     */
     public boolean isWriteable() {
        return m_writeable;
     }

    /**
     *  Returns whether operations will be executed immediately (transactionless),
     *  or conditionally on transaction completion (transacted.)
     *  A transacted configServer is one whose operatons apply only
     *  in the scope of completion of a transaction.  (e.g. CreateConfigElement)
     *  will take effect only when commit() is called.  A transactionless configServer
     *  is one whose operations execute immediately. (e.g. CreateConfigElement)
     *  will take effect immediately after the call, with commit()
     */
    public boolean isTransacted() {
        return false;
    }

    /**
     *  Returns underlying remote URL.
     */
    public String getConfigServerURL() {
        return null;  // not supported by this implementation
    }

    /**
     *  Sets the filter defaults variable.  If true, all calls to toAttributeSet()
     *  have applyFilters set to true; otherwise, applyFilters will be
     *  the same as isPrototypeInstance();
     */
    public void setFilterDefaults(boolean filterDefaults) {
        m_filterDefaults = filterDefaults;
    }


    /**
     *   Stores the contained configElements.
     *   Transacted ConfigServers: The ConfigElements will be stored when commit() is called.
     *   Untransacted ConfigServers: The ConfigElements will be stored immediately.
     *   @param  configElements  An array of ConfigElements that have been loaded (or created)
     *                           from a ConfigServer.
     *   @param  deleteElements  An array of Element names which should be deleted in the
     *                           same transaction.
     */
    public synchronized void storeConfigElements(IConfigElement[] configElements, String[] deleteElements) throws ConfigServiceException {
        // Modified elements and their sub-elements are gathered into one list so they all go into
        // a single directory transaction; an element reached twice (directly and as a sub-element)
        // is stored only once.
        List configElementList = new ArrayList();
        List ceList     = new ArrayList();
        if (configElements != null) {
            for (int iCE=0; iCE<configElements.length; iCE++) {
                ceList.add(configElements[iCE]);
                ceList.addAll(((ConfigElementImpl)configElements[iCE]).getSubElements());
            }
        }
        for (Iterator i = ceList.iterator(); i.hasNext();) {
            IConfigElement configElement = (IConfigElement)i.next();
            // A removed element in the batch fails the whole store before anything is sent, so no
            // partial transaction is executed.
            if (configElement.isRemoved()) {
                throw new ConfigServiceException("cs-store-ces-already-removed", new Object[] { configElement.getName() });
            }
            // Unmodified elements are skipped, so passing only unchanged elements produces a
            // transaction that holds at most the deletes.
            if (configElement.isModified()) {
                try {
                    // Each modified element must validate completely before it is queued; one
                    // failure rejects the whole batch.
                    configElement.validateComplete();
                    if (!configElementList.contains(configElement))
                        configElementList.add(configElement);
                }
                catch (ConfigServiceException e) {  // don't repackage
                    throw e;
                }
                catch (Exception e) {
                    throw new ConfigServiceException("cs-store-ces-failed", e);
                }
            }
        }
        // The array is rebuilt from the filtered list, so _storeConfigElements sees only modified,
        // validated elements in first-seen order.
        configElements = (IConfigElement[]) configElementList.toArray(new IConfigElement[configElementList.size()]);
        _storeConfigElements(configElements, deleteElements);
    }
    
    /**
     * Builds one transaction holding the deletes, then creates, updates and blob attachments, and
     * updates local state only after the directory accepted it.
     */
    protected void _storeConfigElements(IConfigElement[] configElements, String[] deleteElements) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-store-ces-not-connected");
        }
        try {
            // store the modified ConfigElements to the directory service
            
            IDSTransaction transaction = m_ds.createTransaction();

            // Deletes are queued first, so a delete and a create of the same name in one call run
            // in that order inside the transaction.
            if (deleteElements != null) {
                for (int i=0; i<deleteElements.length; i++) {
                    transaction.addDeleteElement(deleteElements[i]);
                }
            }
            
            for (int i=0; i<configElements.length; i++) {
                // An element owned by another ConfigServer is refused, because its cache and state
                // belong to that server.
                if (((ConfigElementImpl) configElements[i]).m_configServer != this) {
                    throw new ConfigServiceException("cs-store-ces-wrong-cs", new Object[] { configElements[i].getName() });
                }
                // The blob reference is taken before doneUpdate(), which runs next and may change
                // the element's pending state.
                InputStream blob = null;
                if ( ( (ConfigElementImpl) configElements[i]).m_blob != null ) {
                    blob = ((ConfigElementImpl) configElements[i]).m_blob;
                }
                IBasicElement delta = ((ConfigElementImpl) configElements[i]).doneUpdate();
                // An element with a blob is sent only as a blob attachment; its delta is not also
                // queued as an update or create.
                if ( blob != null ) {
                    transaction.addAttachBlob(delta, blob);
                }
                else if ( delta instanceof IDeltaDirElement ) {
                    transaction.addUpdateElement((IDeltaDirElement)delta, true);
                }
                else if ( delta instanceof IDirElement ) {
                    transaction.addCreateElement((IDirElement)delta);
                }
                // Meta-attributes are set in the same transaction, after the element operation for
                // that name has been queued.
                if (configElements[i].isMetaAttributesModified()) {
                    Map metaAttributes = Util.combineToolMetaAttributes((Map)configElements[i].getMetaAttributes());
                    transaction.addSetAttributes(configElements[i].getName(), Util.mapToHashMap(metaAttributes));
                }
            }

            // Execution and the local bookkeeping share one lock, so change handlers synchronized
            // on this server see the cache either before or after the whole store, never midway.
            synchronized (this) {
                debugPrintln("ConfigServer:_storeConfigElements transaction =", transaction);
                m_ds.executeTransaction(transaction);
    
                // Elements are marked stored only after executeTransaction returns; if it throws,
                // their state and cache entries stay as they were.
                for (int i=0; i<configElements.length; i++) {
                    elementStored((ConfigElementImpl)configElements[i]);
                }
                if (deleteElements != null) {
                    for (int i=0; i<deleteElements.length; i++) {
                        elementRemoved(deleteElements[i]);
                    }
                }
            }
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-store-ces-failed", e);
        }
    }



    /**
     *   Stores the contained configType.
     *   Transacted ConfigServers: The ConfigType will be stored when commit() is called.
     *   Untransacted ConfigServers: The ConfigType will be stored immediately.
     *   @param  configType      A ConfigType that has been loaded (or created) by a ConfigServer
     */
    public synchronized void storeConfigType(IConfigType configType) throws ConfigServiceException {
        // storeConfigType checks the connection first only to name the type in the error;
        // storeConfigTypes repeats the check.
        if (m_ds == null) {
            throw new ConfigServiceException("cs-store-ct-not-connected", new Object[] { configType.getName() });
        }
        try {
            // store the type to the directory service
    
            IConfigType[] types = new IConfigType[1];
            types[0] = configType;
            storeConfigTypes(types, null);
        }
        catch (ConfigServiceException e) {  // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-store-ct-failed", new Object[] { configType.getName() }, e);
        }
    }



    /**
     *   Stores the contained configTypes.
     *   Transacted ConfigServers: The ConfigTypes will be stored when commit() is called.
     *   Untransacted ConfigServers: The ConfigTypes will be stored immediately.
     *   @param  configTypes  An array of ConfigTypes that have been loaded (or created)
     *                           from a ConfigServer.
     *   @param  deleteTypes  An array of Element names which should be deleted in the
     *                           same operation.
     */
    public synchronized void storeConfigTypes(IConfigType[] configTypes, String[] deleteTypes) throws ConfigServiceException {
        // A set is used so a type listed both directly and as another type's sub-element is stored
        // once; the set does not keep the order of the input.
        Set configTypeList = new HashSet();
        // configTypes must not be null here, unlike configElements in storeConfigElements.
        for (int i = 0; i < configTypes.length; i++) {
            if ( ((ConfigTypeImpl) configTypes[i]).isRemoved() ) {
                throw new ConfigServiceException("cs-store-cts-already-removed", new Object[] { configTypes[i].getName() });
            }
            if ( ((ConfigTypeImpl) configTypes[i]).isModified() ) {
                try {
                    configTypeList.add(configTypes[i]);
                }
                catch (Exception e) {
                    throw new ConfigServiceException("cs-store-cts-failed", e);
                }
            }
            for (Iterator j = ((ConfigTypeImpl)configTypes[i]).getSubElements().iterator(); j.hasNext();) {
                ConfigTypeImpl configType = (ConfigTypeImpl) j.next();
                if ( configType.isRemoved() ) {
                   // The error names the top-level type, not the removed sub-element, so the
                   // message may point at the parent.
                   throw new ConfigServiceException("cs-store-cts-already-removed", new Object[] { configTypes[i].getName() });
                }
                if ( configType.isModified() ) {
                  try {
                      configTypeList.add(configType);
                  }
                  catch (Exception e) {
                      throw new ConfigServiceException("cs-store-cts-failed", e);
                  }
                }
            }
        }
        configTypes = (IConfigType[]) configTypeList.toArray(new IConfigType[0]);
        _storeConfigTypes(configTypes, deleteTypes);
    }
    
    /**
     * Makes sure each type's directory exists before all deltas go to the admin service in one
     * setElements call.
     */
    protected void _storeConfigTypes(IConfigType[] configTypes, String[] deleteTypes) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-store-cts-not-connected"); 
        }
        try {
            // store the type to the directory service
            IBasicElement[] deltas = new IBasicElement[configTypes.length];
            for (int i = 0; i < configTypes.length; i++) {
                IBasicElement delta = ((ConfigTypeImpl) configTypes[i]).doneUpdate();
                // Directories are created one by one before the batch, so they remain even if
                // setElements fails.
                createDirectory(((ConfigTypeImpl) configTypes[i]).getDSDirectory());
                deltas[i] = delta;
            }
            synchronized (this) {
                ((IDirectoryAdminService)m_ds).setElements(deltas, deleteTypes, null);
            }
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-store-cts-failed", e);
        }
    }
    
    /**
     * Reloads the element from the file-system view, always asking for the writeable copy
     * regardless of m_writeable.
     */
    protected void refreshElement(IConfigElement configElement) throws ConfigServiceException {
        try {
            ((ConfigElementImpl) configElement).refreshFromDSElement( m_ds.getFSElement(configElement.getName(), true, true) );
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-refresh-ce-failed", e);
        }
    }
    
    /**
     * Types live in the admin element store under their DS name, not the file-system name used for
     * elements.
     */
    protected void refreshType(IConfigType configType) throws ConfigServiceException {
        try {
            String dsName = ((ConfigTypeImpl) configType).getDSName();
            IDirElement dsType = ((IDirectoryAdminService)m_ds).getElement(dsName, true, true);
            ((ConfigTypeImpl)configType).refreshFromDSElement(dsType, this);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-refresh-ct-failed", e);
        }
    }
    
    
    
    /**
     *   Stores the contained configElement.
     *   Transacted ConfigServers: The ConfigElement will be stored when commit() is called.
     *   Untransacted ConfigServers: The ConfigElement will be stored immediately.
     *   @param  configElement  A ConfigElement that has been loaded (or created)
     *                          from a ConfigServer.
     */
    public synchronized void storeConfigElement(IConfigElement configElement) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-store-ce-not-connected", new Object[] { configElement.getName() });
        }
        try {
            IConfigElement[] configElements = new IConfigElement[1];
            configElements[0] = configElement;
            storeConfigElements(configElements, null);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-store-ce-failed", new Object[] { configElement.getName() }, e);
        }
    }



    /**
     *   Loads the requested directory element (blob or text file), 
     *   based on m_writeable
     *   @param  dirElementName The name of the desired directory element.
     *   @return The desired DirectoryElement.
     */
    protected IDirElement loadDirElement(String dirElementName) throws ConfigServiceException {

        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-de-not-connected",
                                             new Object[] { dirElementName});
        }

        try {
            IDirElement dirElement = 
                m_ds.getFSElement(dirElementName, m_writeable, true);
            if (dirElement == null) {
                debugPrintln("loadDirElement for '" + dirElementName + "' > element == null");
            } 
            return dirElement;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-de-cant-load-element", new Object[] { dirElementName }, e);
        }
    }


    /**
     * Same as loadDirElement but reads through the admin service, which is where config types are
     * stored.
     */
    protected IDirElement loadDirTypeElement(String dirElementName) throws ConfigServiceException {

        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-de-not-connected",
                                             new Object[] { dirElementName});
        }

        try {
            IDirElement dirElement = 
                ((IDirectoryAdminService)m_ds).getElement(dirElementName, m_writeable, true);
            if (dirElement == null) {
                debugPrintln("loadDirTypeElement for '" + dirElementName + "' > type element == null");
            } 
            return dirElement;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-de-cant-load-element", new Object[] { dirElementName }, e);
        }
    }


    /**
     *  Fetches a Configuration Element
     *  If a ConfigElement for this name is not defined in this ConfigServer's local
     *  cache and localOnly is set, returns null.
     *  @param configElementName The name of the desired Configuration Element
     */
    protected IConfigElement loadConfigElement(String configElementName, boolean localOnly) throws ConfigServiceException {
        
        try {
            IConfigElement configElement = null;
            
            // Elements are cached with an empty version string; types use their real version as
            // the second key.
            configElement = (IConfigElement) m_elementCache.lookup(configElementName, "");
            if (configElement != null) {
                return configElement;
            }
    
            if (localOnly) {
                return null;
            }

            // Not cached and not local-only: loads from the directory; a missing element yields
            // null through dirElement2ConfigElement.
            return dirElement2ConfigElement(loadDirElement(configElementName));
         }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-ce-failed", new Object[] { configElementName }, e);
        }
    }
    
    /**
     *  Fetches a Configuration Element
     *  If a ConfigElement for this name is not defined in this ConfigServer's local
     *  cache, happily goes off to fetch it, no matter how far away it may be.
     *  @param configElementName The name of the desired Configuration Element
     */
    public synchronized IConfigElement loadConfigElement(String configElementName) throws ConfigServiceException {
        return loadConfigElement(configElementName, false);
    }
    
    /**
     *  Fetches a Local Configuration Element
     *  If a ConfigElement for this name is not defined in this ConfigServer's local
     *  cache, returns null; never goes out to the ds.
     *  @param configElementName The name of the desired Configuration Element
     */
    public synchronized IConfigElement loadLocalConfigElement(String configElementName) throws ConfigServiceException {
        return loadConfigElement(configElementName, true);
    }    

    /**
     *  Returns a HashSet of IConfigElements.
     *  @param query The query parameters.
     *  @return      The HashSet of all matching ConfigElements
     */
    public synchronized Set loadConfigElements(Query query) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-ces-not-connected");
        }
        // A query with a Select would return partial elements, which cannot become ConfigElements,
        // so it is refused.
        if (query.getSelect() != null) {
            throw new ConfigServiceException("cs-load-ces-query-w-select");
        }        
        try {
            IDirElement[] dirElements = m_ds.getFSElements(query, m_writeable, true);
            HashSet configElements = new HashSet(dirElements.length);
            for (int i=0; i<dirElements.length; i++) {
                // Cached instances are returned in place of the freshly read ones so callers share
                // one object per name.
                IConfigElement configElement = (IConfigElement) m_elementCache.lookup(dirElements[i].getIdentity().getName(), "");
                if (configElement != null) {
                    configElements.add(configElement);
                }
                else {
                    configElements.add(dirElement2ConfigElement(dirElements[i]));
                }
            }
            return configElements;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-ces-failed", e);
        }
    }
    

    /**
     *  Returns a HashSet of IConfigElements.
     *  @param path The path parameters.
     *  @return      The HashSet of all configElements in the path
     */
    public synchronized Set loadConfigElements(String path) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-ces-not-connected");
        }
        try {
            IDirElement[] dirElements = m_ds.getFSElements(path, m_writeable);
            HashSet configElements = new HashSet(dirElements.length);
            for (int i=0; i<dirElements.length; i++) {
                IConfigElement configElement = (IConfigElement) m_elementCache.lookup(dirElements[i].getIdentity().getName(), "");
                if (configElement != null) {
                    configElements.add(configElement);
                }
                else {
                    configElements.add(dirElement2ConfigElement(dirElements[i]));
                }
            }
            return configElements;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-ces-failed", e);
        }
    }
    
    
    /**
     *  Fetches a Configuration Bean
     *  @param configBeanName The name of the desired Configuration Bean
     */
    protected IConfigBean loadConfigBean(String configBeanName, boolean localOnly) throws ConfigServiceException {
        
        IConfigElement configElement = null;
        try {
            configElement = loadConfigElement(configBeanName, localOnly);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-cb-failed", new Object[] { configBeanName }, e);
        }
        
        if (configElement instanceof IConfigBean) {
            return (IConfigBean)configElement;
        }
        if (configElement == null) {
            return null;  // not found
        }
        throw new ConfigServiceException("cs-load-cb-not-cb", new Object[] { configBeanName });
    }

    
    /**
     *  Returns a HashSet of Strings representing the names of matching IConfigElements.
     *  This is a cheaper way to list ConfigElements that do not require loading the elements
     *  because only the names of the matching Elements are returned.
     *  @param query The query parameters.
     *  @return      The HashSet of all matching ConfigElement names
     */
    public Set listConfigElements(Query query) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-ce-not-connected");
        }
        if (query.getSelect() != null) {
            throw new ConfigServiceException("cs-list-ce-query-w-select");
        }        
        try {
            // The caller's From and Where are kept but Select is replaced with an empty attribute
            // list so only identities come back, which is cheaper than loading the elements.
            Query identityOnlyQuery = new Query()
                    .setFrom(query.getFrom())
                    .setWhere(query.getWhere())
                    .setSelect(new Select(new AttributeName[0]));
            // Always reads the non-writeable copy, whatever m_writeable is.
            IDirElement[] dirElements = m_ds.getFSElements(identityOnlyQuery, false, true);
            HashSet configElementNames = new HashSet(dirElements.length);
            for (int i=0; i<dirElements.length; i++) {
                configElementNames.add(dirElements[i].getIdentity().getName());
            }
            return configElementNames;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-list-ce-failed", e);
        }
    }


    
    
    

    /**
     *  Loads the requested ConfigType from the local cache,
     *  or from the directory service if it is not cached.
     *  @return  The matching ConfigType.
     */
    public synchronized IConfigType loadConfigType(String configBeanTypeName, String version) 
        throws ConfigServiceException {
        return loadConfigType(configBeanTypeName, version, false);
    }
    
    /**
     *  Loads the requested ConfigType from the local cache, checking up the parent chain;
     *  returns null if no cached type is found.
     *  @return  The matching ConfigType.
     */
    public synchronized IConfigType loadConfigTypeFromLocal(String configBeanTypeName, String version) 
        throws ConfigServiceException {
        return loadConfigType(configBeanTypeName, version, true);
    }

    /**
     * Lookup order is this cache, then (local-only) the parent chain, then the directory; the
     * parent is consulted only in local-only mode.
     */
    protected IConfigType loadConfigType(String configBeanTypeName, String version, boolean localOnly) 
        throws ConfigServiceException {
        IConfigType configType = (IConfigType) m_typeCache.lookup(configBeanTypeName, version);
        if (configType != null) {
            return configType;
        }
        
        // ask the parent ConfigServer for the ConfigType, if a parent ConfigServer exists
        // do not cache a reference to the element if we do not own it
        if (localOnly) {
            if (m_parent != null) {
                configType = ((ConfigServer)m_parent).loadConfigType(configBeanTypeName, version, localOnly);
            }
            if (configType != null) {
                return configType;
            }
            else {
                return null;
            }
        }
        
        // if we do not have a ds to go to, fail
        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-ct-not-connected", new Object[] { configBeanTypeName, version });
        }
        
        try {
            
            // request the configType from the ds
            configType = dirElement2ConfigType(
                                loadDirTypeElement(
                                    ConfigTypeImpl.convertTypeName2DSName(configBeanTypeName, version)));
            return configType;

        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-ct-failed", 
                                             new Object[] { configBeanTypeName, version, ConfigTypeImpl.convertTypeName2DSName(configBeanTypeName, version) }, 
                                              e);
        }
    }



    /**
     * Rewrites the query source into the types folder; this changes the given query in place and
     * also returns it.
     */
    private Query resetFromClause(Query query) {
        if ( query.getFrom() instanceof FromDirectory) {
           query.setFrom(new FromDirectory( "/mx/configTypes" ));
        } else if ( query.getFrom() instanceof FromElementList) {
           String list[] = ( (FromElementList)(query.getFrom())).getElementNames();
           String newList[] = new String[list.length];
           for (int i=0; i< list.length; i++) {
              // Only the last path segment is kept; for example "/a/b/T" becomes
              // "/mx/configTypes/T".
              int indx = list[i].lastIndexOf("/");
              newList[i] = "/mx/configTypes" + list[i].substring(indx);
           } 
           query.setFrom(new FromElementList(newList));
        }  
        return query;
    }

    /**
     *  Returns a HashSet of ConfigTypes.
     *  @param query The query parameters.
     *  @return      The HashSet of all matching ConfigTypes
     */
    public synchronized Set loadConfigTypes(Query query) throws ConfigServiceException  {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-load-cts-not-connected");
        }
        if (query.getSelect() != null) {
            throw new ConfigServiceException("cs-load-cts-query-w-select");
        }        
        
        try {           
            IDirElement[] dirElements = ((IDirectoryAdminService)m_ds).getElements(resetFromClause(query), m_writeable, true);
            HashSet configTypes = new HashSet();
            for (int i=0; i<dirElements.length; i++) {
                // Types are cached by name and release version, so each directory element is
                // looked up with both keys.
                IConfigType configType = (IConfigType) m_typeCache.lookup(dirElements[i].getIdentity().getName(), dirElements[i].getIdentity().getReleaseVersion());
                if (configType != null) {
                    configTypes.add(configType);
                }
                else {
                    // dirElement2ConfigType returns null for elements whose type is not a config
                    // type, so those are skipped.
                    configType = dirElement2ConfigType(dirElements[i]);
                   if (configType != null) {
                       // skip elements that are not config types
                       configTypes.add(configType);
                   }
                }
            }
            return configTypes;
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-load-cts-failed", e);
        }
    }
    

    /**
     *  Removes the contained ConfigElements.
     *  If the configServer is transacted, only elements that have been
     *  committed to the configServer between handedOut() and now
     *  will be removed.  
     *  Otherwise, only elements loaded from the parent will be removed.
     *  @param configElements  An array of ConfigElements
     *                           from a ConfigServer.
     */
    public synchronized void removeConfigElements(String[] configElements) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-remove-ces-not-connected");
        }
        // All names are deleted in one transaction; local elements are marked removed only after
        // it succeeds.
        try {
            IDSTransaction transaction = m_ds.createTransaction();
            for (int i=0; i<configElements.length; i++) {
                transaction.addDeleteElement(configElements[i]);
            }
            debugPrintln("ConfigServer:removeConfigElements transaction =", transaction);
            m_ds.executeTransaction(transaction);
            for (int i=0; i<configElements.length; i++) {
                // Only cached elements are marked; uncached names need no local update.
                IConfigElement configElement = loadLocalConfigElement(configElements[i]);
                if (configElement != null) {
                    ((ConfigElementImpl) configElement).setRemoved();
                }
            }
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ces-failed", e);
        }
    }

    /**
     *  Removes the contained ConfigElement.
     *  If the configServer is transacted, only elements that have been
     *  committed to the configServer between getConfigElement() and now 
     *  will be removed.  
     *  Otherwise, only elements loaded from the parent will be removed.
     *  @param configElementName  The name of the ConfigElement to be deleted.
     */
    public synchronized void removeConfigElement(String configElementName) throws ConfigServiceException {
        try {
            String[] configElements = new String[1];
            configElements[0] = configElementName;
            removeConfigElements(configElements);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ce-failed", new Object[] { configElementName }, e);
        }
    }

    /**
     *  Removes the contained ConfigType.
     *  If the configServer is transacted, only a type that have been
     *  committed to the configServer between getConfigType() and now 
     *  will be removed.  
     *  Otherwise, only a type loaded from the parent will be removed.
     *  @param configTypeName The name of the ConfigType to be deleted.
     *  @param version The version of the ConfigType to be deleted.
     */
    public synchronized void removeConfigType(String configTypeName, String version) throws ConfigServiceException {
        // The cached type is marked removed before the directory delete, so it stays marked even
        // if the delete fails.
        try {
            IConfigType configType = loadConfigTypeFromLocal(configTypeName, version);
            if (configType != null) {
                ((ConfigTypeImpl) configType).setRemoved();
            }
            ((IDirectoryAdminService)m_ds).deleteElement(
                  ConfigTypeImpl.convertTypeName2DSName(
                      configTypeName, version), null);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-remove-ct-failed", 
                                              new Object[] { configTypeName, version }, e);
        }

    }
    
    
    /**
     *  Indicates whether a particular FS directory path exists.
     *  @param path The path to be checked.
     *  @return     True if the path exists, False if it does not.
     */
    public boolean pathExists(String path) {
        try {
			return _pathExists(path);        
        } catch (ConfigServiceException e) {
		}
		return false;
    }
    public boolean _pathExists(String path) throws ConfigServiceException {
        if (path == null) {
			throw new ConfigServiceException("_pathExists needs non-null path parameter");
        }
        // The root is assumed to exist and is not queried.
        if (path.equals("/")) {
            return true;
        }
        try {
            // A path exists when the directory returns non-null meta-attributes for it.
            return (m_ds.getMetaAttributes(path) != null);
        } catch (Exception e) {
			throw new ConfigServiceException("_pathExists failure",e);
        }
    }
            
    
    /**
     *  Creates an empty directory path with given absolute pathname;
     *  fails if the path already exists
     *  @param path The path to be created (default meta-attributes).
     */
    public void createPath(String path) throws ConfigServiceException {
        createPath(path, false);
    }

    /**
     *  Creates an empty directory path with given absolute pathname
     *  @param path The path to be created (default meta-attributes).
     *  @param existingOk If false:  throws exception if path exists 
     */
    public void createPath(String path, boolean existingOk) throws ConfigServiceException {
        // Only absolute paths are accepted; an empty string throws from charAt before this check.
        if (path.charAt(0) != '/') {
            throw new ConfigServiceException("cs-create-path-invalid-path", new Object[] { path });
        }
        try {
            StringTokenizer tokens = new StringTokenizer(path, "/");
            StringBuffer newPath = new StringBuffer();
            // Every ancestor is created with existingOk true; only the final segment honours the
            // caller's existingOk. For "/a/b/c" this creates "/a", "/a/b", then "/a/b/c".
            while (tokens.countTokens() > 1) {
                newPath.append("/").append(tokens.nextToken());
                m_ds.createFolder( newPath.toString(), true );
            }
            // A path of just "/" has no tokens, so nextToken throws and the call fails.
            newPath.append("/").append(tokens.nextToken());
            m_ds.createFolder( newPath.toString(), existingOk );
        } catch (Exception e) {
            throw new ConfigServiceException("cs-create-path-failed", new Object[] { path }, e);
        }
    }
    

    /**
     *  Creates an empty directory location in the directory service.
     *  @param path The directory to be created.
     */
    public void createFolder(String path) throws ConfigServiceException {
        createFolder(path, null, false);
    }
    
    /**
     *  Creates an empty directory location in the directory service.
     *  @param path The directory to be created.
     *  @param createParentDirs if set to true, this will create
     *                          any parent directories that do not exist.
     */
    public void createFolder(String path, Map metaAttributes, boolean createParentDirs) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-create-folder-not-connected", new Object[] { path });
        }
        try {
            IDSTransaction transaction = m_ds.createTransaction();
            // Parent folders are queued ahead of the folder itself, so the transaction creates
            // them top-down.
            if (createParentDirs) {
            	createParentFolders(path, transaction);
            }
                        
            transaction.addCreateFolder(path);
            if (metaAttributes != null) {
                transaction.addSetAttributes(path, Util.mapToHashMap(Util.combineToolMetaAttributes(metaAttributes)));
            }
            debugPrintln("ConfigServer:createFolder transaction =", transaction);
            m_ds.executeTransaction(transaction);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-folder-failed", new Object[] { path }, e);
        }
    }
    
    /**
     * Recurses to the top first, so parents are added to the transaction before their children;
     * for "/a/b/c" it adds "/a", then "/a/b".
     */
    private void createParentFolders(String path, IDSTransaction txn){
    	// Searching from length-2 ignores a trailing slash, so "/a/b/" finds the slash before "b".
    	int lastSlash = path.lastIndexOf("/", path.length() - 2); // we skip the last char ('/')
        // A slash at index 0 means the parent is the root, which is never created.
        if (lastSlash > 0) { // if == 0 => root folder
            String parentPath = path.substring(0, lastSlash);
            createParentFolders(parentPath, txn);
            txn.addCreateFolder(parentPath, true);
        }
    }

    /**
     *  Creates an empty directory location in the directory service.
     *  @param directoryName The directory to be created.
     */
    public void createFolder(String directoryName, IDSTransaction transaction) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-create-folder-not-connected", new Object[] { directoryName });
        }
        try {
            
            // listFolders is used as an existence test; a DirectoryServiceException is taken to
            // mean the folder is missing.
            m_ds.listFolders(directoryName);
        }
        // perhaps DirectoryServiceException should be more fine-grained
        // if we are lacking exposure to what specifically happened
        catch (DirectoryServiceException e) {
            // The parent prefix keeps its trailing slash, for example "/a/b/c/" gives "/a/b/"; the
            // recursion stops when no earlier slash is left.
            int index = directoryName.lastIndexOf("/", (directoryName.length()-2));
            // if we are down to a prefix like "/x/", there really isn't anything to create
            if (index != -1) {
            	// call createFolder recursively to create parent folders
            	createFolder(directoryName.substring(0,index+1), transaction);
            	
            	// prepare the transaction for creating the folder
                transaction.addCreateFolder(directoryName);
            }
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-create-folder-failed", new Object[] { directoryName }, e);
        }
        
    }
    

    /**
     *  Deletes a directory location from the directory service.
     *  @param path The path to be deleted.
     */
    public void deleteFolder(String path) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-delete-folder-not-connected", new Object[] { path });
        }
        try {
            m_ds.deleteFolder(path);
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-delete-folder-failed", new Object[] { path }, e);
        }
    }
    

    /**
     *  Creates an empty directory in the directory service tree,
     *  including any missing parent directories.
     *  @param directoryName The directory to be created.
     */
    public void createDirectory(String directoryName) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-create-dir-not-connected", new Object[] { directoryName });
        }
        try {
            ((IDirectoryAdminService)m_ds).listDirectories(directoryName);
        }
        // perhaps DirectoryServiceException should be more fine-grained
        // if we are lacking exposure to what specifically happened
        catch (DirectoryServiceException e) {
			int index = directoryName.lastIndexOf("/", (directoryName.length()-2));
			// if we are down to a prefix like "/x/", there really isn't anything to create
			if (index != -1) {
				// The parent is created before this directory; for "/a/b/" that means "/a/" first.
				createDirectory(directoryName.substring(0,index+1));
				try {
					((IDirectoryAdminService)m_ds).createDirectory(directoryName);
				}
				catch(DirectoryServiceException createException){
					throw new ConfigServiceException("cs-create-dir-failed", new Object[] { directoryName }, createException);
				}
				catch(ConfigurePermissionDeniedException createException){
					throw new ConfigServiceException("cs-create-dir-failed", new Object[] { directoryName }, createException);
				}
			}
        }
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-create-dir-failed", new Object[] { directoryName }, e);
        }
        
    }


    /**
     *   Renames (moves) the config elements/directories matching 
     *   a particular path prefix, and renames the matching cached elements.
     *
     * @param path      String   The prefix string to match.
     * @param pathNew   String   The new prefix string to which these entities are renamed.
     */
    public void rename(String path, String pathNew) throws ConfigServiceException {
        
        // The cache is renamed only after the directory rename succeeds, so a failed rename leaves
        // the cached names untouched.
        try {
            m_ds.rename(path, pathNew);
            renameCacheElements(path, pathNew);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-rename-failed", new Object[] { path, pathNew }, e);
        }

    }
    
    
    /**
     *  Renames all objects in the cache which match the passed prefix,
     *  so that outstanding references keep matching the renamed elements.
     */
    protected void renameCacheElements(String oldPrefix, String newPrefix) throws ConfigServiceException {
        // Entries are removed and re-added while getObjects() is being iterated; this relies on
        // getObjects() returning a collection separate from the cache's own storage.
        for (Iterator i = m_elementCache.getObjects().iterator(); i.hasNext(); ) {
            ConfigElementImpl configElement = (ConfigElementImpl) i.next();
            // This is a plain prefix match, so renaming "/a/b" also matches "/a/bc".
            if (configElement.getName().startsWith(oldPrefix)) {
                getElementCache().remove(configElement.getName(), "");
                configElement.rename(oldPrefix, newPrefix);
                getElementCache().add(configElement.getName(), "", configElement);
            }
        }
    }
    

    /**
     *   Lists the contents (elements and folders) of a specified path.
     *   @param path The path of the desired folder.
     *   @return    A HashSet of the contents of the path.
     */
    public Set list(String path) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-not-connected", new Object[] { path });
        }
        try {
            // retrieve the specified path from the directory and return the listing
            HashMap maps[] = m_ds.listFSAll(path);
            HashSet ans = new HashSet(maps.length);
            for (int i=0; i<maps.length; i++) {
                // Each entry's tool meta-attributes are split out, the reverse of
                // combineToolMetaAttributes used on writes.
                ans.add(Util.splitToolMetaAttributes(maps[i]));
            }
            return ans;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-failed", new Object[] { path }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-failed", new Object[] { path }, e);
        }      
    }
    
    
    /**
     *   Get the meta-attributes (tool or user attributes) of a specified path.
     *   @param path     The path whose meta-attribute is to be queried
     *   @return         Map of the meta-attributes
     */
    public Map getMetaAttributes(String path) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-get-meta-attrs-not-connected", new Object[] { path });
        }
        try {
            return Util.splitToolMetaAttributes((Map)m_ds.getMetaAttributes(path));
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-get-meta-attrs-failed", new Object[] { path }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-get-meta-attrs-failed", new Object[] { path }, e);
        }      
    }



    /**
     *   Set the meta-attributes (tool or user attributes) of a specified path.
     *   @param path     The path whose meta-attribute is to be changed
     *   @param metaAttributes Map of the meta-attributes
     */
    public void setMetaAttributes(String path, Map metaAttributes) throws ConfigServiceException {
        if (metaAttributes == null) {
            throw new ConfigServiceException("cs-set-meta-attrs-is-null", new Object[] { path });
        }
        try {
            // set the specified metas for the directory location
            m_ds.setMetaAttributes(path, Util.mapToHashMap(Util.combineToolMetaAttributes(metaAttributes)));
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-set-meta-attrs-failed", new Object[] { path }, e);
        }
    }






     /**
     *   Lists the directories of a specified path.
     *   @param path The path of the desired folder.
     *   @return    A HashSet of the names of the subdirectories of path.
     */
    public Set listFolders(String path) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-folders-not-connected", new Object[] { path });
        }
        try {
            // retrieve the specified path from the directory and return the listing
            HashMap maps[] = m_ds.listFolders(path);
            HashSet ans = new HashSet(maps.length);
            for (int i=0; i<maps.length; i++) {
                ans.add(maps[i].get("_FOLDER_NAME"));
            }
            return ans;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-folders-failed", new Object[] { path }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-folders-failed", new Object[] { path }, e);
        }      
    }

    

    /**
     *   Lists the names of the ConfigElements of a specified path.
     *   Entries without an element identity are skipped.
     *   @param path The path of the desired folder.
     *   @return    A HashSet of the names of the ConfigElements in the path.
     */
    public Set listConfigElements(String path) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-list-ces-not-connected", new Object[] { path });
        }
        try {
            // retrieve the specified path from the directory and return the listing
            HashMap maps[] = m_ds.listFSElements(path);
            HashSet ans = new HashSet(maps.length);
            for (int i=0; i<maps.length; i++) {
                // Entries without an identity, such as folders, are skipped.
                IElementIdentity id = (IElementIdentity) maps[i].get("_ELEMENT_IDENTITY");
                if (id != null) {
                    ans.add(id.getName());
                }
            }
            return ans;
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-list-ces-failed", new Object[] { path }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-list-ces-failed", new Object[] { path }, e);
        }      
    }
    


    /**
     *   Return the blob with a given name.
     *   @param name The name of the blob in the directory service.
     *   @return    The blob element found at the given name in the directory.
     */
    public IBlob getBlob(String name) throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-get-blob-not-connected", new Object[] { name });
        }
        try {
            // request the specified blob from the directory
            return m_ds.getFSBlob(name, m_writeable);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-get-blob-failed", new Object[] { name }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-get-blob-failed", new Object[] { name }, e);
        }      
    }
    


    /**
     *   Determines what the physical name in the underlying 
     *   configuration store is for a given user-visible name.
     *   @param name -- the user-visible name
     */
    public String logicalToStorage(String name) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-logical-to-storage-not-connected", new Object[] { name });
        }
        try {
            return m_ds.logicalToStorage(name);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-logical-to-storage-failed", new Object[] { name }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-logical-to-storage-failed", new Object[] { name }, e);
        }
    }


    /**
     *   Determines what the user-visible name should be
     *   for a given physical name in the underlying 
     *   configuration store.
     *   @param name -- the physical name in the underlying store
     */
    public String storageToLogical(String name) throws ConfigServiceException {
        if (m_ds == null) {
            throw new ConfigServiceException("cs-storage-to-logical-not-connected", new Object[] { name });
        }
        try {
            return m_ds.storageToLogical(name);
        }
        catch (DirectoryServiceException e) {
            throw new ConfigServiceException("cs-storage-to-logical-failed", new Object[] { name }, e);
        }      
        catch (ConfigurePermissionDeniedException e) {
            throw new ConfigServiceException("cs-storage-to-logical-failed", new Object[] { name }, e);
        }
    }




    /**
     *  Register a dsChangeHandler, which handles change for name changes as well as
     *  ConfigElement changes.
     *  @throws ConfigServiceException if no ds is available
     */
    protected void registerElementChangeListener() throws ConfigServiceException {
        
        if (m_ds == null) {
            throw new ConfigServiceException("cs-register-escl-not-connected");
        }
        
        // register for element changes and name changes
        if ((m_configChangeDispatcher == null) && (m_ds instanceof IDirectoryFileSystemNotifications)) {
            m_configChangeDispatcher = new ConfigChangeDispatcher(this);
            ((IDirectoryFileSystemNotifications)m_ds).registerFSElementChangeHandler(m_configChangeDispatcher);
            ((IDirectoryFileSystemNotifications)m_ds).registerNameChangeHandler(m_configChangeDispatcher);
        }
        
        
        // register for element changes
        if ((m_typeChangeHandler == null) && (m_ds instanceof IDirectoryAdminNotifications)) {
            m_typeChangeHandler = new ConfigTypeChangeHandler(this);
            ((IDirectoryAdminNotifications)m_ds).registerElementChangeHandler(m_typeChangeHandler);
        }
        
        
    }
    
    
    
    /**
     *  Undo the registration of the ConfigChangeDispatcher as elementChangeListener
     */
    protected void unregisterElementChangeListener() throws ConfigServiceException {
        // unregister listeners
        if ( (m_typeChangeHandler != null) &&  (m_ds instanceof IDirectoryAdminNotifications)) {
            try {
                ((IDirectoryAdminNotifications)m_ds).unregisterElementChangeHandler(m_typeChangeHandler);
                m_typeChangeHandler = null; 
            }
            catch (Exception e) {
                throw new ConfigServiceException("cs-unregister-escl-failed", e);
            }
        }
        if ( (m_configChangeDispatcher != null) &&  (m_ds instanceof IDirectoryFileSystemNotifications)) {
            try {
                ((IDirectoryFileSystemNotifications)m_ds).unregisterFSElementChangeHandler(m_configChangeDispatcher);
                ((IDirectoryFileSystemNotifications)m_ds).unregisterNameChangeHandler(m_configChangeDispatcher);
                m_configChangeDispatcher = null; 
            }
            catch (Exception e) {
                throw new ConfigServiceException("cs-unregister-escl-failed", e);
            }
        }
        
    }
    
    
    /**
     * Keeps cached types' initial values in step with remote edits; it locks the server so it
     * cannot interleave with synchronized loads and stores.
     */
    class ConfigTypeChangeHandler implements IElementChangeHandler {
          private ConfigServer m_cs;
          
          public ConfigTypeChangeHandler(ConfigServer cs) {
          	m_cs = cs;
          }
		  public void handleElementChange(IElementChange ec) {
		  	synchronized (m_cs) {
			  	IBasicElement element = ec.getElement();
			  	String physicalPath = element.getIdentity().getName();
			  	// change type 1: element modified
			  	if( physicalPath.startsWith("/mx") && ec.getChangeType()==1 ){
			  		if( hasInitialValue(element) ){
			  			try{
						  	getInitialValue( element );
							// note: path is under /mx/configTypes/<version>/<type>
							int index = physicalPath.lastIndexOf( '/' );
							String type = physicalPath.substring( index + 1 );
							String tmp = physicalPath.substring( 0, index );
							index = tmp.lastIndexOf( '/' );
							String version = tmp.substring( index + 1 );											
							// Only a type already cached here or in a parent is updated; nothing
							// is loaded from the directory.
							IConfigType configType = m_cs.loadConfigTypeFromLocal(type,version); 
							if(configType!=null){
								((ConfigTypeImpl)configType).setInitialValues(getInitialValue(element), false);
	  						}
			  			}catch( Exception e ){
			                // failures to update the cached initial values are ignored
			            }
			  		}
			  	}
		  	}
		  }
		  
		  /**
		   * True when initialValues was added, changed or deleted in the delta; full elements
		   * always give false.
		   */
		  private boolean hasInitialValue(IBasicElement element ){
		  	boolean res = false;
		  	if( element instanceof IDeltaElement ){
				Object obj = ((IDeltaElement)element).getDeltaAttributes();
				if( obj instanceof IDeltaAttributeSet ){
					IDeltaAttributeSet set = (IDeltaAttributeSet)obj;
					if( inArray(set.getDeletedAttributesNames(),"initialValues") || inArray(set.getModifiedAttributesNames(),"initialValues") || inArray(set.getNewAttributesNames(),"initialValues") ){
						res = true;
					}
				}
			}
		  	return res;
		  }
		  
		  private boolean inArray(String items[], String item){
		  	for( int i=0; i < items.length; i++){
		  		if(items[i].equals(item)){
		  			return true;
		  		}
		  	}
		  	return false;
		  }

		  /**
		   * Returns null when initialValues was deleted or not changed, so the cached initial
		   * values are then set to null.
		   */
		  private String getInitialValue(IBasicElement element ){
		  	String res = null;
		  	if( element instanceof IDeltaElement ){
				Object obj = ((IDeltaElement)element).getDeltaAttributes();
				if( obj instanceof IDeltaAttributeSet ){
					IDeltaAttributeSet set = (IDeltaAttributeSet)obj;
					if( !inArray(set.getDeletedAttributesNames(),"initialValues") ){
						try{
							res = set.getNewValue("initialValues").toString();
						}catch( NotModifiedAttException e ){
						}				
					}
				}
			}
		  	return res;
		  }
    }



    /**
     *  Returns an empty ConfigElement with the given name.
     *  The returned ConfigElement will not be added to the Configuration
     *  Service; the developer must explicitly call storeConfigElement().
     *  A ConfigElement is an IConfigElement that can also 
     *  contain other IConfigElements via add().
     *  @param name The name of the desired ConfigElement
     *  @return The newly created ConfigElement. 
     */
    public IConfigElement createConfigElement(String name) throws ConfigServiceException {
        try {
            return new ConfigElementImpl(name, this);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-ce-failed", new Object[] { name }, e);
        }
    }

    /**
     *  Returns an empty ConfigBean with the given parameters.
     *  The returned ConfigBean will not be added to the Configuration
     *  Service; the developer must explicitly call storeConfigElement().
     *  A ConfigBean is a ConfigType-instance that can only
     *  contain other IConfigElements via references.
     *  @param name The name of the desired Configuration Bean
     *  @param configTypeName The name of this ConfigBean's ConfigType
     *  @param version The version of this ConfigBean's ConfigType
     *  @return The newly created ConfigBean. 
     */
    public IConfigBean createConfigBean(String name, String configTypeName, String version) throws ConfigServiceException {
        return createConfigBean(name, configTypeName, version, false);
    }


    /**
     *  Returns an empty ConfigBean with the given parameters.
     *  The returned ConfigBean will not be added to the Configuration
     *  Service; the developer must explicitly call storeConfigElement().
     *  A ConfigBean is a ConfigType-instance that can only
     *  contain other IConfigElements via references.
     *  @param name The name of the desired Configuration Bean
     *  @param configTypeName The name of this ConfigBean's ConfigType
     *  @param version The version of this ConfigBean's ConfigType
     *  @param isTemplate true if this new config bean is a template 
     *  @return The newly created ConfigBean. 
     */
    public IConfigBean createConfigBean(String name, String configTypeName, String version, boolean isTemplate) throws ConfigServiceException {
        try {
            if (isTemplate) {
                return new ConfigBeanPrototype(name, configTypeName, version, this);
            }
            else {
                return new ConfigBeanImpl(name, configTypeName, version, this);
            }
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-cb-failed", new Object[] { name }, e);
        }
    }
    
    
    /**
     *  Returns an empty ConfigBeanFile with the given name.
     *  The returned ConfigBeanFile will not be added to the Configuration
     *  Service; the developer must explicitly call storeConfigElement().
     *  @param name The name of the desired Configuration Bean
     *  @return The newly created ConfigBean. 
     */
    public IConfigBeanFile createConfigBeanFile(String name, String user) throws ConfigServiceException {
        try {
            return new ConfigBeanFile(name, user, this);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-cbf-failed", new Object[] { name }, e);
        }
    }
    
        
    /**
     *  Returns an empty ConfigType with the given name and version string.
     *  The returned ConfigType will not be added to the Configuration
     *  Service; the developer must explicitly call storeConfigType().
     *  @param name The name of the desired ConfigType.
     *  @param version        The version string for the ConfigType.
     *  @return The newly created ConfigType. 
     */
    public IConfigType createConfigType(String name, String version) throws ConfigServiceException {
        try {
            return new ConfigTypeImpl(name, version, this);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-ct-failed", new Object[] { name, version }, e);
        }
    }
    
    
    /**
     *  Parse a ConfigBeanType schema document into ConfigTypes.
     *  @param namespaceURI -- the namespace of the schema.
     *  @param schemaDocURL -- the location of the schema document.
     *  @return The parsed ConfigTypes.
     */
    public Collection parseConfigTypes(String namespaceURI, String schemaDocURL) throws ConfigServiceException {
        try{
            return ConfigTypeDocument.parse( namespaceURI, schemaDocURL, this, null /* settings */ );
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-parse-ct-failed", new Object[] { schemaDocURL }, e);
        }
    }

    
    
    /**
     *  Parse a file as a ConfigBean document.
     *  @param beanDocumentURL -- the location of the document.  
     *  @return The parsed ConfigBean.
     */
    public IConfigBean parseConfigBean(String beanDocumentURL) throws ConfigServiceException {
        try {
            return ConfigBeanDocument.parse( beanDocumentURL, this );
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-parse-cb-failed", new Object[] { beanDocumentURL }, e);
        }
    }






    /**
     * Export a config bean to an xml string
     *  @param name the name of the config bean to be exported
     * @return string containing the xml version of the config bean 
     * @throws  ConfigServiceException 
     */
    public String exportConfigBean(String name) throws ConfigServiceException {
        IConfigBean configBean = null;
        try {
            configBean = loadConfigBean(name, false);
        }
        catch (ConfigServiceException e) {
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-export-cb-does-not-exist", new Object[] { name } );
        }
        if (configBean == null) {
            throw new ConfigServiceException("cs-export-cb-does-not-exist", new Object[] { name } );
        }
        return exportConfigBean(configBean);
    }



    /**
     * Export a config bean to an xml string
     *  @param configBean the config bean to be exported
     * @return string containing the xml version of the config bean 
     */
    public String exportConfigBean(IConfigBean configBean) {
        return configBean.toXML();
    }


    /**
     *  Generate an MF dsBootFile describing a container, based on the
     *  supplied containerConfigElement.
     *  @param containerConfigElement -- the configElement holding the container bean
     *  @return a String holding the contents of a bootFile for this containerConfigElement, or null on failure.
     */
    public String exportDSBootConfiguration(IConfigElement containerConfigElement) {
        try {
            String containerLogicalPath = containerConfigElement.getName();
            String containerStoragePath = logicalToStorage(containerLogicalPath);
          return ((IDirectoryAdminService)m_ds).exportDSBootFileString(containerStoragePath);
        }
        catch (DirectoryServiceException e) {
          return null;
        }
        catch (ConfigServiceException e) {
          return null;
        }
    }


    /**
     *  Generate a runnable MF container bootfile, based on the
     *  supplied containerConfigElement.
     *
     *  @param containerConfigElement -- the configElement holding the container bean
     *  @param domainName -- the domainName to refer to in the container
     */
     public String exportContainerBootConfiguration(IConfigElement containerConfigElement, String domainName)
        throws ConfigServiceException
     {
        String containerPath = logicalToStorage(containerConfigElement.getName());

        IElement element = ElementFactory.createElement(
            containerPath, 
            ((ConfigElementImpl)containerConfigElement).m_type, 
            ((ConfigElementImpl)containerConfigElement).m_version);

        // Prototype attributes are written first so the instance's own attributes overwrite them
        // in the same set.
        if ( containerConfigElement.isPrototypeInstance() ) {
            ((ConfigElementImpl)containerConfigElement.getPrototype()).toAttributeSet(element.getAttributes());
        }
        ((ConfigElementImpl)containerConfigElement).toAttributeSet(element.getAttributes(), containerConfigElement.isPrototypeInstance());

        return Container.exportContainerBootConfiguration(element, domainName);
     }


    
    /**
     *  Returns the ConfigTypeCache
     */
    protected Cache getTypeCache() {
        return m_typeCache;
    }



    /**
     *  Returns the ConfigElementCache
     */
    protected Cache getElementCache() {
        return m_elementCache;
    }










    /**
     *  Creates a new bean that is an instance of the given prototype.
     */
    protected synchronized ConfigBeanImpl createBeanFromPrototype(ConfigBeanPrototype prototype, String name) throws ConfigServiceException {
        try {
            ConfigBeanImpl newCB = new ConfigBeanImpl(name, prototype.getConfigType().getName(), prototype.getConfigType().getVersion(), this, true);
            newCB.m_configPrototype = prototype;
            
            return newCB;
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-bfp-failed", new Object [] { name, prototype.getName() }, e);
        }
    }



    /**
     *  Creates a new element that is an instance of the given prototype.
     */
    protected synchronized ConfigElementImpl createElementFromPrototype(ConfigElementPrototype prototype, String name) throws ConfigServiceException {
        try {
            ConfigElementImpl newCE = new ConfigElementImpl(name, this);
            newCE.m_configPrototype = prototype;
            
            return newCE;
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-create-efp-failed", new Object [] { name, prototype.getName() }, e);
        }
    }



    /**
     *  Unshare the ConfigElement from its prototype.  This involves the following steps:
     *<ol>
     *<li> First, it stores the element to the ConfigServer, since it will be invalidated below.
     *<li> Informs the DS that the element is no longer bodily descended from its prototype
     *<li> Removes the instance from the prototypes list of instances
     *<li> Sets the elements prototype to be null
     *<li> Refreshes the element.
     *</ol>
     */
    protected void unshareConfigElement(ConfigElementImpl configElement) throws ConfigServiceException {
        // The element is stored first because refresh() below reloads it from the directory;
        // unsaved edits would otherwise be lost.
        try {
            storeConfigElement(configElement);
            m_ds.unSubclassFSElement(configElement.getName());
            // A prototype that is not an element prototype is assumed to be a bean prototype; any
            // other type causes a ClassCastException.
            if ( configElement.m_configPrototype instanceof ConfigElementPrototype) {
                ((ConfigElementPrototype)configElement.m_configPrototype).removeInstance(configElement);
            } else {
	            ((ConfigBeanPrototype)configElement.m_configPrototype).removeInstance(configElement);
            }
            configElement.m_configPrototype = null;
            configElement.refresh();

        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-unshare-ce-failed", new Object [] { configElement.getName() }, e);
        }
    }



    // = = = = = = = = = = = = = =
    // Casting routines
    // = = = = = = = = = = = = = =
    
    
    /**
     *  Converts a directory element to a ConfigType
     *  @param dirElement The directory element to be converted.
     */
    protected IConfigType dirElement2ConfigType(IDirElement dirElement) throws ConfigServiceException {
        try {
            if ((dirElement != null) 
                    && (dirElement.getIdentity().getType() != null) 
                    && dirElement.getIdentity().getType().equals("MAConfigBeanTypeType")) {
                return new ConfigTypeImpl(dirElement, this);
            }
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-de-2-ct-failed", e);
        }
        return null;
    }



    /**
     *  Converts a directory element to a ConfigElement
     *  @param dirElement The directory element to be converted.
     */
    protected IConfigElement dirElement2ConfigElement(IDirElement dirElement) throws ConfigServiceException {
        try {
            if (dirElement == null) {
                return null;
            }
            // A null, empty or "ConfigElement" type marks a plain element; any type not named here
            // is treated as a bean.
            if ((dirElement.getIdentity().getType() == null) || dirElement.getIdentity().getType().equals("") ||
                (dirElement.getIdentity().getType().equals("ConfigElement"))) {
                if (dirElement.isTemplate()) {
                    return new ConfigElementPrototype(dirElement, this);
                }
                else {
                return new ConfigElementImpl(dirElement, this);
                }
            } else if (dirElement.getIdentity().getType().equals("MF_FILE")) {
                return new ConfigBeanFile(dirElement, this);
            } else if (dirElement.getIdentity().getType().equals("MAConfigBeanTypeType")) {
                // Config types share the directory with elements and are not elements, so callers
                // get null for them.
                return null; // config types are not config elements
            } else if (dirElement.isTemplate()) {
                return new ConfigBeanPrototype(dirElement, this);
            } else {
                return new ConfigBeanImpl(dirElement, this);
            }
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-de-2-ce-failed", e);
        }
    }







    /**
     *   A ListenerRegistration is a marker class that holds together the information
     *   needed to track a registered ConfigChangeListener.  We use this to put all the
     *   registered listeners which have registered interest in this element together, and
     *   place those Sets in a Map with the other registrations for that element. 
     *   We need a better equals than the default
     *   because registering the same listener twice is only significant if it is
     *   registered with the same filter and handback.
     */
    class ListenerRegistration {
        IConfigChangeListener m_listener = null;
        IConfigChangeFilter m_filter = null;
        Object m_handback = null;
        
        public ListenerRegistration(IConfigChangeListener listener, IConfigChangeFilter filter, Object handback) {
            super();
            m_listener = listener;
            m_filter = filter;
            m_handback = handback;
        }

        /**
         * Two registrations are equal only if listener, filter and handback are all equal, with
         * null fields equal only to null; hashCode follows the same fields.
         */
        public boolean equals(Object obj) {
            if (obj instanceof ListenerRegistration) {
                ListenerRegistration reg = (ListenerRegistration) obj;
                if (m_listener.equals(reg.m_listener)
                && (m_filter == null ? reg.m_filter == null : m_filter.equals(reg.m_filter))
                && (m_handback == null ? reg.m_handback == null : m_handback.equals(reg.m_handback))) {
                    return true;
                }
            }
            return false;
        }

        public int hashCode() {
            return (m_listener.hashCode()
                    + (m_filter == null ? 0 : m_filter.hashCode())
                    + (m_handback == null ? 0 : m_handback.hashCode()));
        }
    }
    
    
    /** 
     *  The map of registered listeners.  At the first level, it maps configElementNames
     *  to a Listener/ListenerRegistration map.
     */
    protected Map m_listeners = new HashMap();


    /**
     *  Add a change listener for a specific element.
     *  If configElementName is null, then all changes are reported.
     *  If listener is null, then throw an IllegalArgumentException.
     *  This detects identity strongly, and so will add two of the
     *  same listener with different filters or handbacks (or both)
     *  @param configElementName -- the name of the element to listen to, or null (for all elements)
     *  @param listener -- a callback for the listener
     *  @param filter -- a filter of interest for the listener
     *  @param handback -- an object handed back to the listener for its use
     */
    public void addConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback) {
        if (listener == null) {
            throw new IllegalArgumentException();
        }
        synchronized (m_listeners) {
            // A null element name is a valid key and means a registration for every element.
            Map elementListeners = (Map) m_listeners.get(configElementName);
            if (elementListeners == null) {
                elementListeners = new HashMap();
                m_listeners.put(configElementName, elementListeners);
            }
            Set listenerReg = (Set) elementListeners.get(listener);
            if (listenerReg == null) {
                listenerReg = new HashSet();
                elementListeners.put(listener, listenerReg);
            }
            // Adding an identical registration twice keeps one, since the set uses the equals
            // above.
            listenerReg.add(new ListenerRegistration(listener, filter, handback));
        }
    }

    /**
     *  Remove a given registration from the set of registrations, throwing
     *  an exception if the element or listener is not registered.
     *  @param configElementName -- the name of the element to listen to, or null (for all elements)
     *  @param listener -- a callback for the listener
     *  @param filter -- a filter of interest for the listener
     *  @param handback -- an object handed back to the listener for its use
     */
    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener, IConfigChangeFilter filter, Object handback)
    throws ConfigServiceException {
        synchronized (m_listeners) {
            Map elementListeners = (Map)m_listeners.get(configElementName);
            if (elementListeners == null) {
                throw new ConfigServiceException("listener not registered");
            }
            Set listenerReg = (Set)elementListeners.get(listener);
            if (listenerReg == null) {
                throw new ConfigServiceException("listener not registered");
            }

            ListenerRegistration reg = new ListenerRegistration(listener, filter, handback);
            // Removing a registration that is not present is silently ignored once the listener
            // itself is found.
            listenerReg.remove(reg);
            if (listenerReg.isEmpty()) {
                elementListeners.remove(listener);
                // Empty inner maps are pruned so an element with no listeners leaves no entry
                // behind.
                if (elementListeners.isEmpty()) {
                    m_listeners.remove(configElementName);
                }
            }
        }
    }
    
    /**
     *  Remove all a given listener's registrations regardless of handback/filter,
     *  throwing an exception if it is not present.
     *  @param configElementName -- the name of the element the listener is registered on
     *  @param listener -- the listener to remove
     */
    public void removeConfigChangeListener(String configElementName, IConfigChangeListener listener)
    throws ConfigServiceException {
        synchronized (m_listeners) {
            Map elementListeners = (Map)m_listeners.get(configElementName);
            if (elementListeners == null) {
                throw new ConfigServiceException("listener not registered");
            }
            Set listenerReg = (Set)elementListeners.remove(listener);
            if (listenerReg == null) {
                throw new ConfigServiceException("listener not registered");
            }
        }
    }



    /** 
     *  Notify all the listeners who are registered on a particular element.
     *  It has to scan the listeners twice, once for the element-specific
     *  registrations and once for the null (all elements) registrations.
     *   
     *  @param configChange -- the change that occurred
     */
     protected synchronized void sendConfigChange(ConfigChange configChange) {
        // Listeners are called while m_listeners is held, so a listener that registers or removes
        // listeners from another thread would block.
        synchronized (m_listeners) {
            Map elementListeners = (Map)m_listeners.get(configChange.getName());
            if (elementListeners != null) {
                dispatchConfigChange(elementListeners, configChange);
            }
            // Listeners registered for all elements are notified after the element-specific ones;
            // a listener in both groups is called twice.
            elementListeners = (Map)m_listeners.get(null);
            if (elementListeners != null) {
                dispatchConfigChange(elementListeners, configChange);
            }
        }
     }

    /** 
     *  Notify a single map of listeners to a given change for an element, if
     *  all the filters are satisfied.
     *   
     *  @param elementListeners -- the listeners to tell
     *  @param configChange -- the change to describe
     */
     protected void dispatchConfigChange(Map elementListeners, ConfigChange configChange) {
        for (Iterator listenerRegs = elementListeners.values().iterator(); listenerRegs.hasNext(); ) {
            Set listenerReg = (Set)listenerRegs.next();
            for (Iterator registrations = listenerReg.iterator(); registrations.hasNext(); ) {
                ListenerRegistration registration = (ListenerRegistration)registrations.next();
                
                if (registration.m_filter == null || registration.m_filter.isConfigChangeEnabled(configChange)) {
                    switch (configChange.getChangeType()) {
                    case 0: // element added
                        // Each listener gets its own ConfigChange copy carrying its handback.
                        registration.m_listener.elementAdded(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 1: // element updated
                        registration.m_listener.elementUpdated(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 2: // element deleted
                        registration.m_listener.elementDeleted(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 3: // element replaced
                        registration.m_listener.elementReplaced(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 4: // folder added
                        registration.m_listener.folderAdded(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 5: // folder deleted
                        registration.m_listener.folderDeleted(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 6: // rename
                        registration.m_listener.rename(new ConfigChange(configChange, registration.m_handback));
                        break;
                    case 7: // meta-attributes changed
                        registration.m_listener.metaAttributesChanged(new ConfigChange(configChange, registration.m_handback));
                        break;
                    // Unknown change types are dropped without notifying anyone.
                    default:
                        break;
                    }
                }
            }
        }
     }


    /**  Not supported: this ConfigServer is not transacted.
     */
     public synchronized void commit() throws ConfigServiceException {
        throw new ConfigServiceException("cs-commit-not-transacted");
     }



    /**  Not supported: this ConfigServer is not transacted.
     */
     public synchronized void rollback() throws ConfigServiceException {
        throw new ConfigServiceException("cs-rollback-not-transacted");
     }

    /**  Not supported: this ConfigServer is not transacted.
     */
     public synchronized void flush() throws ConfigServiceException {
        throw new ConfigServiceException("cs-flush-not-transacted");
     }


    /**  Not supported: this ConfigServer is not transacted.
     */
     public synchronized IConfigServer subtransaction() throws ConfigServiceException {
        throw new ConfigServiceException("cs-subtransaction-not-transacted");
     }


    /**
     *  Called just after an element is created.
     */
    protected void elementCreated(ConfigElementImpl configElement) throws ConfigServiceException {
        getElementCache().add(configElement.getName(), "", configElement);
        configElement.setDirectoryElementName(configElement.getName());
        // State codes used here: 1 created, 2 loaded, 3 modified, 4 removed.
        configElement.setState((short) 1); // created
    }


    /**
     *  Called just after an element is loaded.
     */
    protected void elementLoaded(ConfigElementImpl configElement) throws ConfigServiceException {
        getElementCache().add(configElement.getName(), "", configElement);
        configElement.setDirectoryElementName(configElement.getName());
        configElement.setState((short) 2); // loaded
    }


    /**
     *  Called just after an element is stored.
     */
    protected void elementStored(ConfigElementImpl configElement) throws ConfigServiceException {
        configElement.setDirectoryElementName(configElement.getName());
        configElement.setState((short) 2); // loaded
    }


    /**
     *  Called just after an element is refreshed.
     */
    protected void elementRefreshed(ConfigElementImpl configElement) throws ConfigServiceException {
        configElement.setState((short) 2); // loaded
    }


    /**
     *  Called just before an element is changed; new elements keep their state.
     */
    protected void elementModified(ConfigElementImpl configElement) throws ConfigServiceException {
        // A new element stays "created" even after edits, so it is still stored as a create rather
        // than an update.
        if (!configElement.isNew()) {
            configElement.setState((short) 3); // modified
        }
    }


    /**
     *  Called just after an element is renamed.
     */
    protected void elementRenamed(String oldName, String newName, ConfigElementImpl configElement) throws ConfigServiceException {
        try {
            // Only elements that already exist in the directory are renamed there; a new one just
            // takes the new name for its later create.
            if (!configElement.isNew()) {
                m_ds.rename(oldName, newName);
            } else {
                configElement.setDirectoryElementName(newName);
            }
            // blow away old association
            getElementCache().add(newName, "", configElement);
            getElementCache().remove(oldName, "");
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-element-rename-failed", new Object [] { oldName, newName }, e);
        }
    }

    /**
     *  Called just after an element is removed.
     */
    protected void elementRemoved(ConfigElementImpl configElement) throws ConfigServiceException {
        getElementCache().remove(configElement.getName(), "");
        configElement.setState((short) 4); // removed
    }
    

    /**
     *  Called just after an element is removed.
     *  Does nothing if the element is not cached.
     */
    protected void elementRemoved(String configElementName) throws ConfigServiceException {
        // Elements that are not cached are ignored.
        ConfigElementImpl configElement = (ConfigElementImpl)getElementCache().lookup(configElementName, "");
        if (configElement != null) {
            getElementCache().remove(configElementName, "");
            configElement.setState((short) 4); // removed
        }
    }
    
    

    /**
     *  Returns an array of ConfigPath objects, indicating the 
     *  locations at which other IConfigElements refer 
     *  to the one we are querying.
     */
    public IConfigPath[] getReferences(String configElementName) throws ConfigServiceException {
        try {
            AttributeName[] attributeNames = m_ds.getReferences(configElementName);
            IConfigPath[] configPaths = new IConfigPath[attributeNames.length];
            for (int i=0; i<configPaths.length; i++) {
                configPaths[i] = new ConfigPathImpl(attributeNames[i]);
            }
            return configPaths;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-get-references-failed", new Object[] { configElementName }, e);
        }
    }
    

    


    /**
     *  Reverts the given attributes of an element to the values of its template.
     */
    public void revertToTemplate(String configBeanName, IConfigPath[] attributes) throws ConfigServiceException {
        try {
	    AttributeName[] attributeNames = new AttributeName[attributes.length];
	    IConfigElement configBean = loadConfigElement(configBeanName);
	    for (int i=0; i<attributes.length; i++) {
		// Each path is resolved against the loaded bean, which must exist or the conversion fails.
		attributeNames[i] = ((ConfigPathImpl)attributes[i]).toAttributeName(configBean);
		debugPrintln("reverting " + attributeNames[i].toString() + " (" + configBeanName + ")");
	    }
            m_ds.revertToTemplate(configBeanName, attributeNames);
        }
        catch (ConfigServiceException e) { // don't repackage
            throw e;
        }
        catch (Exception e) {
            throw new ConfigServiceException("cs-revert-to-template-failed", e);
        }
    }
    


    protected void debugPrintln(String message) {
        debugPrintln(message, null);
    }

    protected void debugPrintln(String message, IDSTransaction txn) {
        if (!DEBUG) return;
        StringBuffer sb = new StringBuffer();
        // The "txn" prefix separates output from transacted servers in the debug log.
        if (isTransacted()) {
            sb.append("txn");
        }
        sb.append("CL(").append(hashCode()).append("): ");
        sb.append(message);
        System.err.println(sb.toString());
        if (txn != null) {
            System.err.print(Util.txnToString(txn));
            dumpCache();
        }
    }
    

    protected void dumpCache() {
        if (!DEBUG) return;
        System.err.println("CL(" + hashCode() + "): Cache");
        for (Iterator i = m_elementCache.getObjects().iterator(); i.hasNext();) {
            ConfigElementImpl element = (ConfigElementImpl)i.next();
            System.err.println("    " + element.getName() + " State=" + ConfigElementImpl.STATES_DEBUG[element.getState()]);
        }
    }
}
