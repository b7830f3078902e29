package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.query.From;
import com.bradetec.mf.common.config.query.FromDirectory;
import com.bradetec.mf.common.config.query.FromElementList;
import com.bradetec.mf.common.config.query.FromElementType;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.Select;
import com.bradetec.mf.common.config.query.Where;
import com.bradetec.mf.common.config.query.impl.ElementEvaluation;
import com.bradetec.mf.common.config.query.impl.ElementSelection;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.directory.Convert5to6;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;
import com.bradetec.mf.framework.directory.storage.StorageException;
import com.bradetec.mf.framework.directory.storage.pse.PSEStorage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class DirectoryService implements IDirectoryService, IPersistSubscribers, IDirectoryCacheService, IDebuggingMasks, ILogger 
{

    private String                      m_domain;
    private File                        m_blobCopiesDir;   

    private IStorage                    m_storage;
    private IStorage                    m_blobStorage;

    private IDCache                     m_idCache;
    private NotificationManager         m_notificationManager = null;

    private long                        m_backupVersion = 0;
        
    private TriggerValidator            m_validator;
    private DSHandlers                  m_dsHandlers;
    
    private AuthenticationConfigManager m_authentication = null;

    private int                         m_traceMask;
    private LogicalNameSpace            m_logicalNameSpace;
    
    TransactionManager               m_trManager = null;

    ReadWriteLock                    m_lock;
    

    String getBlobCopiesDir()
        {
        return getCanonicalPath(m_blobCopiesDir);
    }
    
    public String getDomain() {
        return m_domain;
    }    
    

    public IDirElement getElement(String elementName, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
        {
        logDebugMessage(1024, "getElement " + elementName + " for update " + forUpdate);
        
        /* intercept "/_MFVirtual/ds_version_info" */
        if (elementName.startsWith("/_MFVirtual"))
            {
            if (forUpdate)
                {
                throw new DirectoryServiceException("Cannot update virtual data.");
                }
            String[] nameComp = validateName(elementName).getNameComponents();
            if (nameComp.length > 1 && 
                nameComp[0].equals("_MFVirtual") &&
                nameComp[1].equals("ds_version_info")
                )
                {
                // Built fresh on each call, so BACKUP_VERSION reflects m_backupVersion at the time
                // of the request.
                IDirElement infoElement = 
                    ElementFactory.createElement("/_MFVirtual/ds_version_info",
                        "ds_info",
                        "100");
                IAttributeSet attributes = infoElement.getAttributes();
                try
                    {
                    attributes.setLongAttribute("BACKUP_VERSION", new Long(m_backupVersion));
                    }
                catch(ReadOnlyException e)
                    {
                    // A newly created element is writable and the attribute is new, so these
                    // exceptions are treated as impossible and raised as Errors.
                    throw new Error(e.toString());
                    }
                catch(AttributeSetTypeException e)
                    {
                    throw new Error(e.toString());
                    }
                catch(ConfigException e)
                    {
                    throw new Error(e.toString());
                    }
                return infoElement;        
                }
            else
                return null;
            }
        
        // The asIs flag is false here, so subclassed elements are realized and super elements
        // cleaned before return.
        return getElementInternal(elementName, forUpdate, false, getSubclassingDelta);
    }

    public IDirElement getElement(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        return getElement(elementName, forUpdate, false);
    }

    /**
     * Get an element exactly as it is in persistent store.
     * @param elementName path of the element to fetch
     * @param forUpdate if true, mark returned element as modifyable
     * @return element as it is in persistent store or null if not found
     */
    public IDirElement getElementAsIs(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getElementAsIs " + elementName + " for update " + forUpdate);

        // asIs skips realization of subclassed elements and cleanup of super elements; only the
        // read-only flag is set.
        return getElementInternal(elementName, forUpdate, true, false);
    }


    public IDirElement[] getElements(Query query, boolean forUpdate) throws DirectoryServiceException
        {
        return getElements(query, forUpdate, false);
        }
    
    
    
    public IDirElement[] getElements(Query query, boolean forUpdate, boolean getSubclassingDelta)
        throws DirectoryServiceException 
        {

        logDebugMessage(1024, "getElements " + query + " for update " + forUpdate);

        if (query == null)
            {
            throw new DirectoryServiceException("The query parameter of the getElements call cannot be null.");
            }
        
        if ((m_traceMask & 1) > 0)
            {
            logDebugMessage(1024, query.toString());
            }

        //get the SELECT clause of the query
        Select  select          =   query.getSelect();                
        // A SELECT trims attributes, so a trimmed element must never come back writable.
        if (select != null && forUpdate)
            {
            throw new DirectoryServiceException("Elements from a query that contains a SELECT clause must be fetched for read-only.");
            }
        
        //get the FROM clause of the query
        From    from            =   query.getFrom();
        if (from == null)
            {
            throw new DirectoryServiceException("The query must contain a FROM clause.");
            }
        
        try
            {
            // The read lock is taken inside the try so the finally releases it on every path,
            // including the exceptions thrown while reading the FROM clause.
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
    
            String[] elementList = null;
            if (from instanceof FromDirectory)
                {
                //get all element names minus the directories
                IElementIdentity[] ids = listElements(((FromDirectory)from).getDirectoryName());
                // put "names" into an array
                elementList = new String[ids.length];
                for (int i = 0; i < elementList.length; i++)
                    {
                    elementList[i] = ids[i].getName();
                    }
                }
            else
                {
                // A FROM that is not a directory is cast to FromElementList below; FromElementType
                // is rejected first.
                if ((Object)from instanceof FromElementType)
                    {
                    throw new DirectoryServiceException("'From Type' queries are not supported by the IDirectoryAdminService interface.");
                    }
                elementList = ((FromElementList)from).getElementNames();
                }
                
            //get the WHERE clause of the query - null is ok
            Where where = query.getWhere();
            
            //create an ArrayList to keep the elements that are selected out.
            ArrayList qualifiedElement    =   new ArrayList();
            //we need to keep track of which ones we have considered
            HashMap alreadyConsideredTable = new HashMap();
            
            ElementSelection selector = null;
            //prepare table for selection if select is selected.
            if (select != null)
                {
                selector = new ElementSelection(select);
                }
            
            for (int i = 0; i < elementList.length; i++)
                {
                // Skips names already covered by an earlier fetch; under a packed directory one
                // name can return several elements, and each returned name is marked so duplicates
                // in the FROM list are not fetched or returned twice.
                if (alreadyConsideredTable.get(elementList[i]) == null)
                    {
                    // A SELECT prunes attributes from the candidate in place, so it is fetched
                    // writable here; addQueryCandidate then hands back a read-only clone instead
                    // of the fetched element.
                    boolean getForUpdate = (select != null)?true:forUpdate;
                    // Goes through the name-based getElements so packed directories, handlers and
                    // subclass realization are applied to each candidate the same way as for a
                    // direct fetch.
                    IDirElement[] candidates = getElements(elementList[i], getForUpdate, getSubclassingDelta);
                    for (int j = 0; j < candidates.length; j++)
                        {
                        alreadyConsideredTable.put(candidates[j].getIdentity().getName(), Boolean.TRUE);
                        addQueryCandidate(candidates[j], qualifiedElement, where, selector);
                        }
                    }
                }
            IDirElement[] result = new IDirElement[qualifiedElement.size()];
            for (int i = 0; i < qualifiedElement.size(); i++)
                {
                result[i] = (IDirElement)qualifiedElement.get(i);
                }

            if ((m_traceMask & 1) > 0)
                {
                for (int i = 0; i < result.length; i++)
                    {
                    logDebugMessage(1024, result[i].toString());
                    }
                }
            return result;
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }


    private void addQueryCandidate(IDirElement candidate, ArrayList selectedList, Where where, ElementSelection selector)
        {
        //if where is null or if the where condition is true
        if (where == null || where != null &&  ElementEvaluation.evaluate(candidate, where))
            {
            if(selector != null)
                {
                try
                    {
                    // Removing attributes needs a writable element, which is why the query loop
                    // fetched it for update.
                    selector.removeUnselectedAttributes(candidate);            
                    }
                catch(Exception e)
                    {
                    e.printStackTrace();
                    logMessage(e.toString());
                    // A failure while pruning attributes is logged and then turned into an Error,
                    // so it does not arrive at the caller as a DirectoryServiceException.
                    throw new Error(e.toString());
                    }
                // The clone is marked read-only, matching the rule in getElements that SELECT
                // results are never returned for update.
                candidate = (IDirElement)((Element)candidate).createClone();
                ((Element)candidate).setReadOnly(true);
                }
                
            selectedList.add(candidate);
            } 
        }

    /**
     * Return the storage to logical mapping.
     * @return a HashMap whose keys are storage names and whose values are logical names
     */
    public HashMap    getStorageToLogicalMap()
        {
        
        logDebugMessage(1024, "getStorageToLogicalMap");
        
        try
            {
            m_lock.readLock();
            return m_logicalNameSpace.getStorageToLogicalMap();
            }
        finally
            {
            m_lock.releaseLock();
            }

    }

    
    public void newTriggerValidator()
        {
        logDebugMessage(1024, "newTriggerValidator");        
        
        try{
            m_lock.readLock();
            m_validator = new TriggerValidator(this);
           }
        finally
            {
            m_lock.releaseLock();
            }
        }
    
    public  void newDSHandlers()
        {
        logDebugMessage(1024, "newDSHandlers");        
        
        try{
            m_lock.readLock();
            m_dsHandlers = new DSHandlers(this);
            }
        finally
            {
            m_lock.releaseLock();
            }
        }
    

    public void upgrade5to6(String configType, String configLogicalPath) throws DirectoryServiceException {
        boolean transactOK              =   false;
        boolean joinedTransaction       =   false;

        try {
                m_lock.writeLock();
                // The write lock is taken before joining the transaction;
                // leaveTransactionAndReleaseLock leaves it only if the join succeeded and commits
                // only if transactOK was reached.
                m_trManager.join();
                joinedTransaction = true;

                Convert5to6.doUpgrade5to6(this, configType, configLogicalPath);

                // to get here, all must of gone well
                transactOK = true;
            } catch (Exception e) {
                // Every failure, including storage ones, is rewrapped with only its message, so
                // the original cause is not kept.
                throw new DirectoryServiceException(e.getMessage());
            }finally {
                leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            }
        
    }
    
    public void    setElementReleaseVersion( String elementName, String newVersion ) throws DirectoryServiceException
        {
        
        EntityName eName = validateName(elementName);

        boolean transactOK              =   false;
        boolean joinedTransaction       =   false;

        try
            {
            m_lock.writeLock(); // use try/finally to assure that the lock release occurs
            
            // conditionally join a transaction
            m_trManager.join();
            joinedTransaction = true;
            
            IDirElement element = m_storage.getElement(eName); 
            ElementIdentity id = (ElementIdentity)element.getIdentity();
            // The type name is kept and only the release version changes.
            id.setType(id.getType(), newVersion);
            storeInternal(eName, element);
            
            String logicalName = null;
            // Updating the logical counterpart is best effort; any failure here is swallowed so
            // the storage change still commits.
            try
                {
                logicalName = m_logicalNameSpace.logicalFromStorage(eName.getName());
                if (logicalName != null)
                    {
                    Element logicalElement = (Element)getFSElement(logicalName, true);
                    logicalElement.addReleaseVersion(newVersion);
                    updateFSElement((IDeltaDirElement)logicalElement.doneUpdate());
                    }
                }
            catch (Exception ex)
                {
                }
            
            // Reached only if storeInternal succeeded; otherwise the finally leaves the
            // transaction without committing.
            transactOK = true;
            }
        catch (StorageException se)
            {
            throw convertException(se);
            }
        finally
            {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
            }
        }

    private IDirElement getElementInternal(String elementName, boolean forUpdate, boolean asIs, boolean attachDelta) throws DirectoryServiceException 
        {
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName eName = validateName(elementName);
    
            // A registered handler for the name takes priority over storage and the ID cache.
            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(eName);
                if (handler != null)
                    {
                    return m_dsHandlers.getElement(handler, elementName);
                    }
                }
            // The ID cache is checked first, so an unknown name returns null without a storage
            // read.
            if (m_idCache.get(eName) == null)
                {
                return null;
                }
            try 
                {
                return prepareForShipment(m_storage.getElement(eName), forUpdate, asIs, attachDelta);
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }

    
    public IDirElement[] getElements(String elementName, boolean forUpdate) throws DirectoryServiceException 
        {
        return getElements(elementName, forUpdate, false);
        }

    public IDirElement[] getElements(String elementName, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getElements " + elementName + " for update " + forUpdate);
        validateOpen();
        EntityName eName = validateName(elementName);
        // Names under a packed directory bypass realization and may return several elements at
        // once.
        if (PackedDirUtil.underPackedDir(eName))
            {
            return getElementsAsIs(eName, forUpdate);
            }
        IDirElement element = getElement(elementName, forUpdate, getSubclassingDelta);
        if (element != null)
            {
            return new IDirElement[] {element};
            }
        // Not found yields an empty array, never null.
        return new IDirElement[0];
        }

    
    private DirectoryServiceException convertException(StorageException se)
        {
        DirectoryServiceException e;
        if (se instanceof ParentDirDoesNotExistException)
            {
            // A missing parent directory gets its own exception subtype so callers can tell it
            // apart; the storage exception is kept as the cause in both cases.
            e = new DirectoryDoesNotExistException("Parent directory problem: see cause");
            }
        else
            {
            e = new DirectoryServiceException("Storage exception: see cause");
            }
        e.initCause(se);
        return e;
        }

    
    private IDirElement[] getElementsAsIs(EntityName eName, boolean forUpdate) throws DirectoryServiceException
        {
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            try
                {
                IDirElement[] elements = m_storage.getElements(eName);
                // Storage may answer null; callers always receive an array.
                if (elements == null)
                    {
                    return new IDirElement[0];
                    }
                for (int i = 0; i < elements.length; i++)
                    {
                    ((Element)elements[i]).setReadOnly(! forUpdate);
                    }
                return elements;
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }

    
    public boolean isExpandableBlob(EntityName    eName)
        {
        m_lock.readLock();
        try
            {
            File blobFile = m_blobStorage.blobToFile(eName);
            boolean expandable = Blob.isExpandableFile(blobFile);
            // With PSE storage the blob is materialized into a temporary file, which is removed
            // once it has been checked.
            if (m_blobStorage instanceof PSEStorage)
                {
                blobFile.delete();
                }
            return expandable;
            }
        finally 
            { 
            m_lock.releaseLock(); 
            }
        }

    
    private IDirElement prepareForShipment(IDirElement element, boolean forUpdate, boolean asIs, boolean attachDelta) throws DirectoryServiceException 
        {
        // Null passes through so a missing element stays null rather than failing on the casts
        // below.
        if (element == null) { return null; }
        if ( asIs )
            {
            //getting as is - no processing to do
            }
        else
            {
            String superReference = element.getSuperElementName();
            boolean isSuper = ((Element)element).isSuperElement();
            if (superReference != null) 
                {
                // subclassed element
                element = realizeSubClassedElement(element.getIdentity(), superReference, attachDelta);
                }
            else if (isSuper) 
                {
                // return superelement as a clone with any remnants of subclassing stripped
                element = cleanupSuperElement((Element)element, false, false);
                }    
            }

        ((Element)element).setReadOnly(! forUpdate);
        return element;
        }

    private Element cleanupSuperElement(Element element, boolean deleteAll, boolean clearTemplate) 
        {
        // The stored element may be read-only; it is made writable so its subclassing attributes
        // can be stripped, and a clone is returned.
        element.setReadOnly(false);
        element.cleanupSuperAttributes(deleteAll, clearTemplate);
        return (Element)element.createClone();
        }

    
    private IDirElement realizeSubClassedElement(IElementIdentity id, String superReference, boolean attachDelta) throws DirectoryServiceException 
        {
        // use getElementAsIs for performance
        Element superElement = (Element)getElementAsIs(superReference, false);
        if (superElement == null) 
            {
            // A subclassed element whose super element is gone cannot be realized, so this is
            // reported as an error instead of returning a partial element.
            throw new DirectoryServiceException('"' + superReference +'"' + " was deleted.");
            }
        return realizeSubClassedElement(superElement, id, attachDelta);
        }

    
    private IDirElement realizeSubClassedElement(Element superElement, IElementIdentity id, boolean attachDelta)
        {
        byte[] deltaBytes = superElement.getSubclassedDelta(id.getName());
        //this looks bad but it is called realize SUB with sub as the ID.
        Element realizedElement = doRealizeSub(superElement, attachDelta?deltaBytes:null, DeltaElement.fromBytes(deltaBytes), id.getName(), id);
        return realizedElement; 
    }

    
    public IIdentity getIdentity( String name )  throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getIdentity " + name);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            validateOpen();
            return m_idCache.get(validateName(name));
            }
        finally
            {
            m_lock.releaseLock();
            }
        }

    
    public IDirElement[] getAllElements(String dirName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getAllElements " + dirName + " for update " + forUpdate);
        try
            {
            try
                {
                m_lock.readLock(); // use to assure release
                validateOpen();            
                EntityName dirNameE = validateName(dirName);
                if (m_dsHandlers != null)
                    {
                    IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                    if (handler != null)
                        {
                        // A handler answers for the whole directory, and its elements skip
                        // prepareForShipment.
                        return m_dsHandlers.getAllElements(handler, dirName);
                        }
                    }
                IDirElement[] elements = m_storage.getAllElements(dirNameE);
                for (int i = 0; i < elements.length; i++)
                    {
                    // Each element is realized or cleaned just as in a single-element fetch.
                    elements[i] = prepareForShipment(elements[i], forUpdate, false, false);
                    }
                return elements;
                }
            catch (StorageException e)
                {
                throw convertException(e);
                }
            }
        finally
            {
            m_lock.releaseLock();
            }
        }


    public IDirElement[] getAllElementsCompressed(String dirName, boolean forUpdate) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "getAllElementsCompressed " + dirName + " for update " + forUpdate);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
                // Same result as getAllElements; the extra read lock here is nested inside the one
                // that getAllElements takes.
                return getAllElements(dirName, forUpdate);
            }
        finally
            {
            m_lock.releaseLock();
            }
        }



    boolean directoryExists(String dirName) throws DirectoryServiceException 
        {
        try
                {
                m_lock.readLock();
                validateOpen();
                Object id = null;
                try
                    {
                    // A name that fails validation counts as not existing rather than as an error.
                    id = m_idCache.get(validateName(dirName));
                    }
                catch(DirectoryServiceException e)
                    {
                    //not found!
                    }
                if (id == null)
                    {
                    return false;
                    }
        
                // Only a directory identity counts; an element with that name gives false.
                if (id instanceof IDirIdentity)
                    {
                    return true;
                    }
                else
                    {
                    return false;
                    }
                }
        finally
            {
            m_lock.releaseLock();
            }
        }




    public IIdentity[] listAll(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listAll " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);
    
            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listAll(handler, dirName);
                    }
                }
            return m_idCache.list(dirNameE, true, true);
            }
        finally
            {
            m_lock.releaseLock();
            }        
    }

    public IDirIdentity[] listDirectories(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listDirectories " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);

            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listDirectories(handler, dirName);
                    }
                }
            
            // The two flags pick directories only, so every identity can be cast to IDirIdentity.
            IIdentity[] ids = m_idCache.list(dirNameE, true, false);
            IDirIdentity[] dirIds = new IDirIdentity[ids.length];
            for (int i = 0; i < ids.length; i++)
                {
                dirIds[i] = (IDirIdentity)ids[i];
                }
            return dirIds;
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }
    

    public IElementIdentity[] listElements(String dirName) throws DirectoryServiceException 
        {
        logDebugMessage(1024, "listElements " + dirName);
        try 
            {
            m_lock.readLock(); // use try/finally to assure that the lock release occurs
            
            validateOpen();
            EntityName dirNameE = validateName(dirName);

            if (m_dsHandlers != null)
                {
                IDSHandler handler = m_dsHandlers.getHandler(dirNameE);
                if (handler != null)
                    {
                    return m_dsHandlers.listElements(handler, dirName);
                    }
                }

            
            // The flags pick elements only, so every identity can be cast to IElementIdentity.
            IIdentity[] ids = m_idCache.list(dirNameE, false, true);
            IElementIdentity[] elementIds = new IElementIdentity[ids.length];
            for (int i = 0; i < ids.length; i++)
                {
                elementIds[i] = (IElementIdentity)ids[i];
                }
            return elementIds;
            }
        finally
            {
            m_lock.releaseLock();
            }        
        }

    public  void setElements(IDirElement[] elements) throws DirectoryServiceException 
        {
        logDebugMessage(1056, "setElements: " + elements.length + " are set." );
        if ((m_traceMask & 1) > 0)
            {
            for (int i = 0; i < elements.length; i++)
                {
                logDebugMessage(1056, elements[i].toString());
                }
            }

        validateOpen();

        // An empty array does nothing, but validateOpen has already run.
        if (elements.length == 0) return;
        
        // Only allowed while the notification manager is in throw-away mode, which the message
        // ties to the import manager.
        if (! m_notificationManager.inThrowAway())
            {
            throw new DirectoryServiceException("setElements() must be called from the import manager.");
            }
        // The first element sets the parent directory, the packed-directory choice and the
        // authorization check for the whole batch.
        EntityName firstName = validateName(elements[0].getIdentity().getName());
        String parentDir = firstName.getParent();
        boolean packerDir = PackedDirUtil.underPackedDir(firstName);
        if (m_authentication != null)
            m_authentication.okToModify(firstName);

        try
            {
            m_lock.writeLock(); // use try/finally to assure that the lock release occurs

            EntityName[] eNames = new EntityName[elements.length];
            for (int i = 0; i < elements.length; i++)
                {
                eNames[i] = validateName(elements[i].getIdentity().getName());
                // Every element must share the first element's parent; one mismatch rejects the
                // batch before anything is written.
                if (!eNames[i].getParent().equals(parentDir))
                    {
                    throw new DirectoryServiceException("All the elements must be under the same directory.");
                    }
                }
            boolean transactOK              =   false;
            try 
                {
                m_trManager.join();
                if (packerDir)
                    {
                    // Packed directories are written as one batch, and the ID cache is updated
                    // afterwards to match.
                    m_storage.setElements(elements, false);
                    for(int i=0; i< eNames.length; i++)
                        {
                        m_idCache.addElement(eNames[i], elements[i].getIdentity());
                        }
                    }
                else
                    {
                    for (int i = 0; i < elements.length; i++)
                        {
                        storeInternal(eNames[i], elements[i]);
                        }
                    }
                // to get here, all must of gone well
                transactOK = true;
                }
            catch (StorageException se)
                {
                throw convertException(se);
                }
            finally
                {
                // Commits only if every store succeeded; otherwise the joined transaction is left
                // without committing.
                m_trManager.leave(transactOK);
                }
            }
        finally
            {
            m_lock.releaseLock();
            } 
        }

    
    






public void deleteElements(String[] elementNames) throws DirectoryServiceException 
    {
    // The flag tells commonDeleteElements whether the call is an ordinary delete or an import
    // delete.
    commonDeleteElements(elementNames, false);
    }


public void importDeleteElements(String[] elementNames) throws DirectoryServiceException 
    {
    commonDeleteElements(elementNames, true);
    }

}
