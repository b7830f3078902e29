package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.ElementIdentity;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.impl.DeltaView;
import com.bradetec.mf.framework.directory.IClassLoaderUtility;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.PackedDirUtil;
import com.bradetec.mf.framework.directory.storage.StorageException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.util.StringTokenizer;

public class DirectoryService implements 	IDirectoryService, 
                                            IPersistSubscribers,
                                            IDirectoryCacheService, 
                                            IDebuggingMasks, 
                                            ILogger
{    
    private static EntityName VIEW_ELEMENT_ENTITY_NAME;
    
    private File m_blobCopiesDir;
    private IStorage m_storage;
    private IStorage m_blobStorage;
    private boolean m_open;
    private IDCache m_idCache;
    private ImportManager m_importManager = null;
    private long m_backupVersion = 0L;
    private IClassLoaderUtility m_loader;
    private AuthenticationConfigManager m_authentication = null;
    private LocalListener m_localListener = null;
    private long m_copySequenceNum;
    
    TransactionManager m_trManager = null;
    ReadWriteLock m_lock;
    
    private class BeforeAfterPair
    {
        IDirElement m_before;
        IDirElement m_after;
        
        BeforeAfterPair(IDirElement before, IDirElement after)
        {
            m_before = before;
            m_after = after;
        }
    }
    
    /**
     * Returns the container holding the entire blob.
     * 
     * @param elementName the backing element name
     * @param forUpdate true if the element and the blob will be modified, false otherwise
     * @return the blob container
     * @throws DirectoryServiceException thrown if storage fails, the element name is invalid or the blob is incomplete.
     */
    public IBlob getEntireBlob(String elementName, boolean forUpdate) throws DirectoryServiceException
    {
        validateOpen();
        
        EntityName eName = validateName(elementName);
        
        Element element = null;
        
        try
        {
            m_lock.readLock();
            
            element = (Element) getElement(elementName, forUpdate);
            
            // Blobs still marked incomplete from a chunked transfer are refused, because their
            // stored bytes are partial.
            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException("File " + elementName + " is incomplete - it must be restored.");
            }
            
            byte [] fileByteArray = null;
            
            Integer blobState = IBlob.END;
            
            // A size of zero leaves the byte array null and skips both state marking and the
            // read-only flag, so an empty blob yields a Blob with null content.
            long blobSize = m_blobStorage.getBlobSize(eName);
            
            if (blobSize != 0)
            {
                // The size is cast to int. This assumes the whole blob fits in one array of at
                // most Integer.MAX_VALUE bytes.
                fileByteArray = m_blobStorage.getBlob(eName, 0, (int) blobSize);
                
                Blob.markBlobState(element, blobState, "BLOB_TRANSFER_STATE");
                
                // The element is writable only when the caller asked for update.
                element.setReadOnly(!forUpdate);
            }
            
            return new Blob(element, fileByteArray, this);
        }
        catch (Exception e)
        {
            // DirectoryServiceException is rethrown as is, while any other exception is wrapped
            // using only its toString text.
            if (e instanceof DirectoryServiceException)
            {
                // don't loose the stack trace
                throw (DirectoryServiceException)e;
            }
            
            throw new DirectoryServiceException(e.toString());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Returns the container holding the blob, starting at offset 0.
     * 
     * @param elementName the backing element name
     * @param forUpdate true if the element and the blob will be modified, false otherwise
     * @return the blob container
     * @throws DirectoryServiceException
     */
    public IBlob getBlob(String elementName, boolean forUpdate) throws DirectoryServiceException
    {
        return getBlob(elementName, forUpdate, 0);
    }
    
    /**
     * Returns a local file copy of a stored blob. The read lock is held across the copy, so
     * writers cannot change the blob mid-copy.
     */
    private File blobToFile(String blobName) throws DirectoryServiceException
    {
        validateOpen();
        
        EntityName eName = validateName(blobName);

        try
        {
            m_lock.readLock();
            
            // The element is fetched read-only only to check that the blob is complete before
            // copying. Copying an incomplete blob would produce a truncated archive.
            Element element = (Element) getElement(blobName, false);
            
            if (Blob.isIncompleteBlob(element))
            {
                throw new DirectoryServiceException("File " + element.getIdentity().getName() + " is incomplete - it must be restored.");
            }
            
            return copyBlob(eName.getName());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    
    private File copyBlob(String blobName) throws DirectoryServiceException
    {
        try 
        {
            IBlob blob = getBlob(blobName, false);
            
            InputStream is = blob.getBlobStream();
            
            // The copy name combines the current time with a counter that is incremented per copy,
            // so two copies made in the same millisecond still get distinct names. For example,
            // "_MFCP1700000000000_3".
            File copyFile = new File (m_blobCopiesDir, "_MFCP" + (new Long(System.currentTimeMillis())).toString() + "_" + m_copySequenceNum++);
            
            FileOutputStream fos = new FileOutputStream(copyFile);
            
            byte [] bytes = new byte[4096];
            
            int bytesRead;
            
            while (true)
            {
                bytesRead = is.read(bytes);
                
                // read returns -1 at end of stream. A zero-length read is also treated as the end.
                if (bytesRead < 1)
                {
                    break;
                }
                
                fos.write(bytes, 0, bytesRead);
            }
            
            // The streams are closed only on success. If a read or write throws, both are left
            // open, and the IOException is rethrown as a DirectoryServiceException.
            is.close();
            
            fos.close();
            
            return copyFile;
        } 
        catch (IOException e) 
        {
            throw new DirectoryServiceException("Failed to create copy for: " + blobName + " :" + e.toString());
        }
    }
    
    /**
     * Unassociates a blob from an element.
     * 
     * @param delta The element from which the blob has been removed
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the NextVersionToken has illegal Version, the element does not exist
     * or the transaction is invalid
     */
    public void detachBlob(IDeltaDirElement delta, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        validateOpen();
        
        EntityName eName = validateName(delta.getIdentity().getName());
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
       
        try 
        {
            m_lock.writeLock();
            
            m_trManager.join();
            joinedTransaction = true;

            // The element is updated before the blob bytes are deleted, all in one joined
            // transaction. If either step fails, transactOK stays false and the transaction is
            // left unsuccessfully.
            setElement(delta, view);

            m_blobStorage.deleteBlob(eName);
            
            transactOK = true;
        } 
        catch(StorageException e)
        {
            throw convertException(e);
        }
        finally
        {
            // Leaves the transaction only if it was actually joined, then releases the write lock.
            // This also runs when join itself throws.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
    
    /**
     * Attaches a whole blob to an element.
     * @see IDirectoryService#appendBlob(IBasicElement, byte[], int, boolean, IDeltaView)
     */     
    public void attachBlob(IBasicElement element, byte[] blob, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }
        validateOpen();
        
        EntityName eName = validateName(element.getIdentity().getName()); 
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        
        try
        {
            try 
            {

                m_lock.writeLock();
                
                m_trManager.join();
                joinedTransaction = true;
                
                // The bytes are stored before the expand check, since isExpandableBlob reads the
                // stored blob by name.
                m_blobStorage.setBlob(eName, blob);
                
                boolean expandable = isExpandableBlob(eName);
                
                if (element instanceof IElement)
                {
                    Blob.markBlobState((Element) element, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                }
                
                setElement(element, view);
                
                // For a delta, the expand flag set on the delta is not enough. The stored full
                // element is re-read and marked expandable directly in storage.
                if (expandable && (element instanceof IDeltaElement))
                {
                    // we need to restore the element in cache to reflect the expandable state        
                    // if the element is an IDeltaElement
                    
                    IDirElement storedElement = m_storage.getElement(eName);

                    Blob.markBlobState((Element) storedElement, IBlob.EXPANDABLE, "SONIC_EXPAND_IN_CACHE");

                    storeInternal(eName, storedElement);
                }
            }
            catch (StorageException e)
            {
                throw convertException(e);
            }
            catch (DirectoryServiceException dirE)
            {
                throw dirE;
            }
            catch (Exception ex)
            {
                throw new DirectoryServiceException(ex.toString());
            }
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
        	
    /**
     * Appends a blob chunk to an element.
     * 
     * The chunk is written at position 'from'. End of file is marked by passing true as 'last' argument.
     * 
     * @param element The element to which the blob is being appended
     * @param blob a byte array with the chunk to append
     * @param from position of the chunk being transferred
     * @param last marks the end of file
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the element name is invalid, storage fails
     * or the transaction is invalid
     */
    public void appendBlob(IBasicElement element, byte[] blob, int from, boolean last, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        if (blob == null)
        {
            throw new DirectoryServiceException("The blob object cannot be null.");
        }
        validateOpen();
        
        boolean transactOK = false;
        boolean joinedTransaction = false;
        
        try
        {
            try 
            {
                EntityName eName = validateName(element.getIdentity().getName()); 
            
                m_lock.writeLock();

                m_trManager.join();
                joinedTransaction = true;
                
                // For a delta, the stored element is marked COMPLETE or INCOMPLETE before each
                // chunk is written, so an interrupted transfer stays flagged as incomplete.
                if (element instanceof IDeltaElement)
                {               				
                    IDirElement storedElement = m_storage.getElement(eName);

                    Blob.markBlobState((Element) storedElement, last ? IBlob.COMPLETE : IBlob.INCOMPLETE, "LARGE_FILE_STATE");

                    storeInternal(eName, storedElement);
                }

                // The chunk is written at byte offset 'from'. Callers supply increasing offsets
                // for consecutive chunks.
                m_blobStorage.appendBlob(eName, blob, from);

                if (last && (element instanceof IElement))
                {
                    Blob.markBlobState((Element) element, IBlob.COMPLETE, "LARGE_FILE_STATE");
                }            

                // The element itself is stored and the expand state computed only on the final
                // chunk. Earlier chunks update only the stored state flag.
                if (last)
                {
                    boolean expandable = isExpandableBlob(eName);
                    
                    if (element instanceof IDeltaElement)
                    {
                        IDirElement storedElement = m_storage.getElement(eName);

                        Blob.markBlobState((Element) storedElement, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                    }
                    else
                    {
                        Blob.markBlobState((Element) element, new Boolean(expandable), "SONIC_EXPAND_IN_CACHE");
                    }
                    
                    setElement(element, view);
                }
            }
            catch (Exception e)
            {
                throw new DirectoryServiceException(e.toString());
            }
            
            transactOK = true;
        }
        finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }
    
    
    /**
     * Builds a subclass from an element that names its template via getSuperToSubclassFrom. It
     * turns that element into a delta against the template at the template's current version, then
     * subclasses through the public path.
     */
    private IDirElement subclassOnDSSide(Element newInstanceSource, IDeltaView view) throws DirectoryServiceException
    {
        String newInstanceName = newInstanceSource.getIdentity().getName();

        String superName = newInstanceSource.getSuperToSubclassFrom();

        Element superElement = (Element)getElementAsIs(superName, true);

        if (superElement == null)
        {
            throw new DirectoryServiceException("Tried to subclass " + newInstanceName + " from non existent template " + superName);
        }

        if (!superElement.isTemplate())
        {
            throw new DirectoryServiceException("Tried to subclass " + newInstanceName + " from a non template element " + superName);
        }

        Element newInstance = (Element)newInstanceSource.createWritableClone();

        try
        {
            // System attributes are stripped from both sides, so the delta carries only
            // user-visible differences.
            newInstance.removeSystemAttributes();
            superElement.removeSystemAttributes();
        }
        catch(Exception e)
        {
            // A failure here is treated as impossible, so it is raised as an Error.
            throw new Error(e.toString());
        }

        newInstance.addSuperAttribute(superName, false);

        DeltaElement delta = superElement.createDelta(newInstance);
        ((ElementIdentity)delta.getIdentity()).setVersion(superElement.getIdentity().getVersion());

        return subclassElement(delta, newInstanceName, view);
    }
    
    /**
     * Subclasses a template element. The realized subclassed version is returned.
     * 
     * Subclassing can only be applied to a template, and the new element must reside in the same directory
     * as the template. An element that is itself sub-classed cannot be sub-classed again.
     * 
     * @param delta The template delta returned from IDirElement.doneUpdateForSubclassing()
     * @param newElementName The name of the new sub-classed element
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the arguments are invalid, the template does not exist,
     * the new element already exists or the transaction is invalid
     */
    public IDirElement subclassElement(IBasicElement delta, String newElementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        return subclassElement(delta, newElementName, view, true);
    }
    
    /**
     * @see IDirectoryService#registerElementChangeHandler(IElementChangeHandler)
     * @param handler
     */
    public void registerElementChangeHandler(IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalListener();
        
        m_localListener.registerElementChangeHandler(handler);
    }
    
    /**
     * @see IDirectoryService#registerElementChangeHandler(String, IElementChangeHandler)
     * @param elementName
     * @param handler
     */    
    public void registerElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalListener();
        
        m_localListener.registerElementChangeHandler(elementName, handler);
    }
    
    /**
     * @see IDirectoryService#unregisterElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void unregisterElementChangeHandler(IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(handler);
    }
    
    /**
     * @see IDirectoryService#unregisterElementChangeHandler(String, IElementChangeHandler)
     * @param elementName
     * @param handler
     */
    public void unregisterElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(elementName, handler);
    }
    
    /**
     * Registers the naming handler.
     * Naming changes are reported to the naming handler listed via this call.
     * 
     * @see IDirectoryService#registerNameChangeHandler(INameChangeHandler)
     * @param handler
     */
    public void registerNameChangeHandler(INameChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        // The cast assumes the listener was created as a LocalFSListener. If a plain listener was
        // created first, this cast fails.
        createLocalFSListener();
        
        ((LocalFSListener)m_localListener).registerNamingHandler(handler);
    }
    
    /**
     * Unregisters a naming handler.
     * 
     * @see IDirectoryService#unregisterNameChangeHandler(INameChangeHandler)
     * @param handler
     */
    public void unregisterNameChangeHandler(INameChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        ((LocalFSListener)m_localListener).unregisterNamingHandler(handler);
    }
    
    /**
     * Registers the modification handler.
     * Changes to entries made in the local file system are reported to the modification handler listed via this call.
     * 
     * @see IDirectoryService#registerFSElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void registerFSElementChangeHandler(IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalFSListener();
        
        m_localListener.registerElementChangeHandler(handler);
    }
    
    /**
     * Registers the modification handler.
     * Changes to entries of this element made in the local file system are reported to the modification handler 
     * listed via this call.
     * 
     * @see IDirectoryService#registerFSElementChangeHandler(String, IElementChangeHandler)
     * @param handler
     */
    public void registerFSElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (!m_open)
        {
            throw new RuntimeException("The DS is closed.");
        }
        
        createLocalFSListener();
        
        m_localListener.registerElementChangeHandler(elementName, handler);
    }
    
    /**
     * Unregisters the modification handler.
     * 
     * @see IDirectoryService#unregisterFSElementChangeHandler(IElementChangeHandler)
     * @param handler
     */    
    public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(handler);
    }
    
    /**
     * Unregisters the modification handler of this element.
     * 
     * @see IDirectoryService#unregisterFSElementChangeHandler(String, IElementChangeHandler)
     * @param handler
     */
    public void unregisterFSElementChangeHandler(String elementName, IElementChangeHandler handler)
    {
        if (m_localListener == null)
        {
            return;
        }
        
        m_localListener.unregisterElementChangeHandler(elementName, handler);
    }
    
    /**
     * Only one listener may exist per service. An existing listener is reused even if it was
     * created as the FS variant.
     */
    private void createLocalListener()
    { 
        if (m_localListener != null)
        {
            return;
        }
        
        // Another consumer already subscribed through the persist-subscribers interface blocks
        // creating this listener.
        if (hasConsumer())
        {
            // We do not support more than one client using the listener.
            throw new RuntimeException("Cannot have more than a single listener.");
        }
        
        m_localListener = new LocalListener();
        subscribeAll(m_localListener);
    }
    
    private void createLocalFSListener()
    { 
        if (m_localListener != null)
        {
            return;
        }
        
        if (hasConsumer())
        {
            // We do not support more than one client using the listener.
            throw new RuntimeException("Cannot have more than a single listener.");
        }
        
        m_localListener = new LocalFSListener();
        subscribeAll(m_localListener);           
        
        // Naming events are subscribed in addition to element events, so the FS listener receives
        // renames as well.
        subscribeNaming((LocalFSListener)m_localListener);
    }
    
    private IDirElement subclassElement(IBasicElement delta, String newElementName, IDeltaView view, boolean notifyModifications) throws DirectoryServiceException, VersionOutofSyncException
    {
        validateOpen();
        
        ModificationItem superMod, localMod, oemMod;
        superMod = localMod = oemMod = null;
        
        if ((delta == null) || (newElementName == null))
        {
            throw new DirectoryServiceException("A super element delta object and the name for the subclassed element must be specified.");
        }        
        
        EntityName newNameE = validateName(newElementName);
        
        if (m_authentication != null)
        {
            m_authentication.okToModify(newNameE);
        }
        
        String newName = newNameE.getName();     
        
        if (!(delta instanceof IDeltaElement))
        {
            throw new DirectoryServiceException("The delta parameter must be the modified result of IDirElement.doneUpdateForSubclassing().");
        }
        
        EntityName deltaNameE = validateName(delta.getIdentity().getName());
        String deltaName = deltaNameE.getName(); 
        
        if (deltaName.equals("/_MFSchema/view"))
        {
            throw new DirectoryServiceException("The view cannot be sub-classed.");
        }
        
        // The new element must be a sibling of the template, since both must have the same parent
        // directory.
        if (!deltaNameE.getParent().equals(newNameE.getParent()))
        {
            throw new DirectoryServiceException("The super element and the sub-classed element must reside in the same directory.");
        }
        
        if(PackedDirUtil.underPackedDir(deltaNameE))
        {
            throw new DirectoryServiceException("Packed element \"" + deltaName + "\" cannot be sub-classed.");
        }
        
        try 
        {
            m_lock.writeLock();
            
            // The existence check runs under the write lock, so no concurrent create can slip in
            // between the check and the store.
            IIdentity newID = m_idCache.get(newNameE);
              
            if (newID != null)     
            {
                throw new DirectoryServiceException("\"" + newName + "\" already exists.");
            }
          
            Element superElement = (Element)getElementAsIs(deltaName, true);
            
            if (superElement == null)
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" was deleted.");
            }
            
            if (!superElement.isTemplate())
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" is not a template - cannot be sub-classed.");
            }
                      
            // keep a cleaned-up copy of the super element as the before image for notification
            Element superElementOld = (Element) superElement.createClone();
            superElementOld = cleanupSuperElement(superElementOld, false, false);

            // Only one level of subclassing is allowed. A template that is itself a subclass is
            // rejected.
            if (superElement.isSubclassedElement()) 
            {
                throw new DirectoryServiceException("\"" + deltaName + "\" is sub-classed from \"" + superElement.getSuperElementName() + "\". It cannot be sub-classed again.");
            }
 
            Element realizedSub = doRealizeSub(superElement, (DeltaElement)delta, newName);
            
            if (realizedSub.getSuperElementName() == null)
            {
                throw new DirectoryServiceException("The delta must be returned from a doneUpdateForSubclassing() call.");
            }
            
            byte [] serializedDelta = ((DeltaElement)delta).toBytes();
            
            // The super delta is computed before the subclass entry is added, so it describes
            // exactly the addition of newName.
            DeltaElement superDelta = Element.addSubToSuperDelta(newName, superElement);            
            superElement.addSubclassedElement(newName, serializedDelta);
            
            BeforeAfterPair pair = null;
            
            boolean transactOK = false;

            try
            {   
                m_trManager.join();
                
                // The updated template is written first, then the new element. The new element is
                // stored holding only its identity and super attribute, and it is realized from
                // the template when read.
                setElementAsIs((IDeltaElement)superElement.doneUpdate(), null, false);
            
                Element newSubClassed = new Element(realizedSub.getIdentity());
                newSubClassed.addSuperAttribute(deltaName);
                storeInternal(newNameE, (IDirElement)newSubClassed.doneUpdate());
                
                if (view != null)
                {
                    pair = prepareToSet(((DeltaView)view).getElement(), null);
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
                }
                
                transactOK = true;
            }
            finally
            {
                // Notifications are sent even when the transaction failed. The super's before
                // image is the clone taken before the update.
                if (notifyModifications)
                {
                    localMod = new ModificationItem(realizedSub);                
                    
                    oemMod = createViewMod(view, pair);
                    
                    notifyMods(localMod, oemMod);              
                }
                
                superMod = new ModificationItem(superDelta, superElementOld); 
                
                notifyMods(superMod, null);
                
                m_trManager.leave(transactOK);
            }
            
            // The caller gets a writable realized clone that carries the serialized subclassing
            // delta.
            IDirElement newElement = (IDirElement)realizedSub.createWritableClone();

            ((Element)newElement).setSubclassingDelta(serializedDelta);
           
            return newElement;
            
        }
        catch (ReadOnlyException e)
        {
            // ReadOnlyException cannot happen on elements fetched for update, so it is raised as
            // an Error.
            throw new Error(e.toString());
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    /**
     * Removes the subclassing relationship.
     * 
     * @param elementName The name of sub-classed element
     * @param view optional - specifies the set this element belongs to
     * 
     * @throws DirectoryServiceException thrown if the element is not sub classed, its super element or definition
     * is missing, or the transaction is invalid in some other way
     */
    public void unSubclassElement(String elementName, IDeltaView view) throws DirectoryServiceException, VersionOutofSyncException
    {
        EntityName nameE = validateName(elementName);
        
        try
        {
            m_lock.writeLock();
            
            Element realizedElement = (Element) getElement(elementName, true);

            String superName = realizedElement.getSuperElementName();
            if (superName == null)
                throw new DirectoryServiceException ("Element \"" + elementName + "\" is not sub-classed.");

            BeforeAfterPair pair = null;
            ModificationItem modItem = null;
            boolean transactOK = false; 
            
            try
            {
                m_trManager.join();

                // The template is detached from the subclass before the subclass loses its super
                // name, inside one transaction.
                modItem = removeSubclassedFromSuper (superName, nameE.getName());
                
                realizedElement.removeSuperElementName();
                storeInternal(nameE, realizedElement);
                
                if (view != null)
                {
                    pair = prepareToSet(((DeltaView)view).getElement(), null);
                    storeInternal(VIEW_ELEMENT_ENTITY_NAME, pair.m_after);
                }
            }
            catch (Throwable e)
            {
                notifyMods(modItem, createViewMod(view, pair));
                m_trManager.leave(transactOK);
                
                throw e;
            }
            
            transactOK = true;
            
            notifyMods(modItem, createViewMod(view, pair));
            m_trManager.leave(transactOK);
        }
        finally
        {
            m_lock.releaseLock();
        }
    }
    
    private ModificationItem removeSubclassedFromSuper (String superName, String subclassedName) throws DirectoryServiceException, VersionOutofSyncException
    {
        try 
        {
            Element superElement = (Element) getElementAsIs(superName, true);
            
            if (superElement == null)
            {
                throw new DirectoryServiceException ("Super element \"" + superName + "\" is missing.");
            }

            // Unsubclassing fails if the template has no record of this subclass.
            if (superElement.getSubclassedDelta(subclassedName) == null)
            {
                throw new DirectoryServiceException ("Element \"" + subclassedName + "\" definition is missing at \"" + superName + "\".");
            }

            // keep a cleaned-up copy of the super element as the before image for notification
            Element superElementOld = (Element)superElement.createClone();
            superElementOld = cleanupSuperElement(superElementOld, false, false);
            
            String [] oldSubList = superElement.getSubclassedList();
            DeltaElement superDelta = Element.removeSubToSuperDelta(oldSubList, subclassedName, superElement.getIdentity());
            
            superElement.removeSubclassedDelta(subclassedName);           
            
            setElementAsIs((IDeltaElement)superElement.doneUpdate(), null, false);
            
            return new ModificationItem(superDelta, superElementOld); 
        }
        catch (ReadOnlyException e)
        {
            throw new Error (e.toString());
        }
    }
    
    public void importedElement(IBasicElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        m_importManager.importedElement((Element)element);
    }
    
    public long getBackupTimestamp()
    {
        return m_backupVersion;
    }

    Class loadClass(String className, String classpath) throws Exception
    {
        if (m_loader != null)
        {
            return m_loader.loadClass(className, expandClasspath(classpath));
        }
        else
        {
            return loadClassInternal(className, classpath);

        }
    }

    private Class loadClassInternal(String className, String classpath) throws Exception
    {
        classpath = expandClasspath(classpath);
        // Each call builds a new URLClassLoader over the expanded classpath. Loading with
        // initialize=false returns the class without running its static initializers.
        URLClassLoader urlLoader = new URLClassLoader (getURLList(classpath));
        
        Class theClass = Class.forName(className, false, urlLoader);

        return theClass;
    }

    private String expandClasspath(String origClasspath) throws Exception
    {
        // A null classpath stays null instead of becoming an empty string.
        if (origClasspath == null)
        {
            return null;
        }

        StringBuffer newClasspath = new StringBuffer();
        // Entries are separated by ';' on every platform, not by File.pathSeparator. Empty tokens
        // between adjacent separators are dropped by StringTokenizer.
        StringTokenizer st = new StringTokenizer(origClasspath, ";");

        while (st.hasMoreTokens())
        {
            String classpathToken = st.nextToken();
            
            if ((classpathToken.length() > "sonicfs:///".length()) &&
                    classpathToken.substring(0, "sonicfs:///".length()).equalsIgnoreCase("sonicfs:///"))
            {
                String logicalArchiveName = classpathToken.substring("sonicfs:///".length());

                String archive = null;
                File archiveFile = null;
                
                try
                {
                    archive = logicalToStorage('/' + logicalArchiveName);

                    // The blob is copied to a local file so the URL class loader can read it as an
                    // ordinary file. Any failure here is swallowed and leaves archiveFile null.
                    archiveFile = blobToFile(archive);
                }
                catch(Exception e) 
                {
                }

                // archives that cannot be copied are left out of the classpath
                if (archiveFile == null)
                {
                    continue;
                }

                classpathToken = archiveFile.toURL().toString();
            }

            // A separator is added only between kept entries, so skipped archives leave no empty
            // ";;" gaps.
            if (newClasspath.length() > 0)
            {
                newClasspath.append(";");
            }

            newClasspath.append(classpathToken);
        }

        return newClasspath.toString();
    }

    /**
     * Joins the list items with ';' and no trailing separator. For example, ["a.jar","b.jar"]
     * gives "a.jar;b.jar". A null list, or an empty one, gives "".
     */
    static String listToClasspath(IAttributeList pluginArchiveList) 
    {
        String classpath = "";
        if (pluginArchiveList != null)
        {
            for (int j = 0; j < pluginArchiveList.getCount(); j++)
            {
                classpath += (String)pluginArchiveList.getItem(j);

                if (j+1 < pluginArchiveList.getCount())
                {
                    classpath += ";";
                }
            }
        }

        return classpath;
    }
}
