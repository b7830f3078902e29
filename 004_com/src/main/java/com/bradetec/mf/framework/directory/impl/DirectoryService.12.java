package com.bradetec.mf.framework.directory.impl;
import com.bradetec.mf.common.IDirectoryCacheService;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DeltaElement;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.ICanReplaceRef;
import com.bradetec.mf.common.config.impl.IReplaceRef;
import com.bradetec.mf.common.config.impl.Identity;
import com.bradetec.mf.common.config.impl.NextVersionToken;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.impl.LogicalNameSpace;
import com.bradetec.mf.framework.agent.TaskScheduler;
import com.bradetec.mf.framework.directory.IDebuggingMasks;
import com.bradetec.mf.framework.directory.IDirectoryService;
import com.bradetec.mf.framework.directory.ILogger;
import com.bradetec.mf.framework.directory.IPersistSubscribers;
import com.bradetec.mf.framework.directory.storage.IStorage;
import com.bradetec.mf.framework.directory.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

/*
 * The DirectoryService provides a file system-like access to the directory
 * database. The file system methods take and return logical names; storage
 * names are used only internally.
 */
public class DirectoryService implements IDirectoryService, IPersistSubscribers,
        IDirectoryCacheService, IDebuggingMasks, ILogger
{

    private File m_domainDir;
    private IStorage m_blobStorage;
    private IDCache m_idCache;
    private DSHandlers m_dsHandlers;
	private boolean m_noContainer;
    private LogicalNameSpace m_logicalNameSpace;
    private boolean m_FSInterfaceIsUsed;
    
    TransactionManager m_trManager = null;
    ReadWriteLock m_lock;

    // make sure a directory entity's parent exists, create it if not found
    private void ensureParentDirExists(String storageName)
        throws DirectoryServiceException
    {
        try
        {
            EntityName parentE = new EntityName(storageName).getParentEntity();
            // A parent missing from the id cache is created, and createDirectory may in turn
            // ensure its own parent.
            if (m_idCache.get(parentE) == null)
            {
                // create the intermediate directory
                createDirectory(parentE.getName());
            }
        } catch (ConfigException e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    /**
     * Assigns storage names to the given elements. In a bulk call only the
     * parent directory of the first element is ensured.
     */
    String[] assignStorageNames(IDirElement[] elements, boolean fromBulk)
        throws DirectoryServiceException
    {
        String[] result = new String[elements.length];
		for (int i = 0; i < elements.length; i++)
		{
	        IElementIdentity id = elements[i].getIdentity();
	        // assign a new storage name
	        result[i] = m_logicalNameSpace.createElement(id.getName(), id.getType());
	        // In a bulk call the elements are expected to share a parent, so the parent check runs
	        // once for the first element; single calls check every element.
	        if (i == 0 || !fromBulk)
	        	ensureParentDirExists(result[i]);
		}
        return result;
    }

    public INextVersionToken updateFSElement(IDeltaDirElement logicalDelta)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        m_FSInterfaceIsUsed = true;
        // A name owned by a registered handler is updated by that handler and never touches local
        // storage.
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(logicalDelta.getIdentity().getName());
            if (handler != null)
            {
                return m_dsHandlers.updateFSElement(handler, logicalDelta);
            }
        }
        return updateFSElement(logicalDelta, null);
    }

    public INextVersionToken updateFSElement(IDeltaDirElement logicalDelta, ArrayList elementsWithNoStorageRef)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "updateFSElement " + logicalDelta);
        m_FSInterfaceIsUsed = true;
        IDeltaDirElement delta = logicalDelta;
		// Without a container the caller's delta is cloned before its references and name are
		// rewritten to storage form, so the caller's object keeps its logical names.
		if (m_noContainer)
			delta = ((DeltaElement)logicalDelta).createClone();
        boolean transactOK = false;
        boolean joinedTransaction = false;
        INextVersionToken token = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            String storageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());
            // A false result means some references had no storage name; those element names are
            // collected only when the caller passed a list.
            boolean storageOK = ((DeltaElement)delta).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(logicalDelta.getIdentity().getName());
            ((Identity)(delta.getIdentity())).setName(storageName);
           // The domain element gets its attribute checks before it is stored.
           if (delta.getIdentity().getName().equals("/domain/domain")) // check domain element
                domainElementAttributeChecks(delta);
            token = setElement(delta, null);
            transactOK = true;
        } finally
        {
            // The transaction is only left if it was joined, and is committed only if the store
            // step reached its end; otherwise it is rolled back.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		// replace storage names with logical names
		if (token != null)
			return ((NextVersionToken)token).replaceReferences(m_logicalNameSpace.createNameReplacer(false));
		else
			return null;

    }

    public void copyFiles(String srcPath, String trgtPath)
        throws DirectoryServiceException
    {
        logDebugMessage(1056, "copyFiles from "+ srcPath + " to " + trgtPath);
        boolean transactOK = false;
        boolean joinedTransaction = false;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            // The file system copy runs inside the same write lock and transaction, so a failure
            // rolls back everything it did.
            ExtendedSonicFSFileSystem fs = new ExtendedSonicFSFileSystem(this, TaskScheduler.getCurrentUserID(), m_domainDir);
            fs.copyFiles(srcPath, trgtPath);
            transactOK = true;
        } catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    public IDirElement cloneFSBlob(String fromElementName, String toElementName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "cloneFSBlob from " + fromElementName + " to " + toElementName);
        boolean transactOK = false;
        boolean joinedTransaction = false;
		IDirElement copied = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
            // The element is cloned first; the blob copy then works on the storage names of both
            // the source and the new element.
            copied = cloneFSElement(fromElementName, toElementName);
            IAttributeSet topSet = copied.getAttributes();
            Object systemAttrs = topSet.getAttribute("_MF_SYSTEM_ATTRIBUTES");
            Integer blobState = null;
            if (systemAttrs != null)
            {
                blobState = (Integer)((IAttributeSet)systemAttrs).getAttribute("LARGE_FILE_STATE");
            }
            // The blob bytes are copied only when the source has no large-file state or its state
            // is complete; a partially uploaded blob is cloned without its data.
            if (blobState == null || blobState.equals(IBlob.COMPLETE))
			{
                String fromStorageName = m_logicalNameSpace.storageFromLogical(fromElementName);
                String toStorageName = m_logicalNameSpace.storageFromLogical(toElementName);
                EntityName fromEntityName = validateName(fromStorageName);
                EntityName toEntityName = validateName(toStorageName);
                m_blobStorage.copyBlob(fromEntityName, toEntityName);
            }
            transactOK = true;
        } catch (StorageException stE)
        {
            throw convertException(stE);
        } catch (Exception otherE)
        {
            throw new DirectoryServiceException(otherE.toString());
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		return copied;
    }

    public IDirElement cloneFSElement(String elementName, String newName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(null, elementName, newName, false, null);
    }

    public IDirElement cloneFSElement(IBasicElement delta, String newName)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(delta, null, newName, false, null);
    }

    public IDirElement cloneFSElement(String elementName, String newName, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(null, elementName, newName, createTemplate, null);
    }

    public IDirElement cloneFSElement(IBasicElement delta, String newName, boolean createTemplate)
        throws DirectoryServiceException, VersionOutofSyncException
    {
		return cloneFSElementInternal(delta, null, newName, createTemplate, null);
    }


     IDirElement cloneFSElementInternal(IBasicElement logicalDelta, String oldName, String newName, boolean createTemplate, String storageName0)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "cloneFSElement " + newName);

         m_FSInterfaceIsUsed = true;
		// Either a logical delta or the old name must be given; when both are given the old name
		// wins and the delta is only passed through unchanged.
		if (newName == null)
	        throw new DirectoryServiceException("cloneFSElement: + the name of the new element must not be null.");
		if (logicalDelta == null && oldName == null)
	        throw new DirectoryServiceException("cloneFSElement: + the name or delta of the original element must be passed.");
        boolean transactOK = false;
        boolean joinedTransaction = false;
		IDirElement newElement = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;

			IReplaceRef nameReplacer = m_logicalNameSpace.createNameReplacer(true);
			DeltaElement storageDelta = (DeltaElement)logicalDelta;
			String oldStorageName = null;
			String elementType = null;
			if (oldName != null) {
				oldStorageName = m_logicalNameSpace.storageFromLogical(oldName);                                         
				try
				{
					// The type of the existing element comes from the id cache; a bad storage name
					// here is treated as a fatal error rather than a directory exception.
					elementType =((IElementIdentity)m_idCache.get(new EntityName(oldStorageName))).getType();
				} catch (ConfigException e)
				{
					e.printStackTrace();
					throw new Error(e.toString());
				}
			}
			else {
				elementType = logicalDelta.getIdentity().getType();
				oldStorageName = m_logicalNameSpace.storageFromLogical(logicalDelta.getIdentity().getName());
				// The delta is cloned before it is rewritten to storage names so the caller's copy
				// keeps logical names.
				if (m_noContainer)
					storageDelta = (DeltaElement)((DeltaElement)logicalDelta).createClone();
				storageDelta.replaceReferences(false, nameReplacer);
				((Identity)(storageDelta.getIdentity())).setName(oldStorageName);
			}
			
			// assign new storage name
			String newStorageName = (storageName0 != null) ? storageName0 : assignStorageName(newName, elementType);
									
			// A storage name given by the caller is used as is; otherwise a new one is assigned
			// from the new logical name and type.
			newElement = cloneElementInternal(storageDelta, oldStorageName, newStorageName, createTemplate, null);
			// return a clone of the new element and get back logical names
			newElement = (IDirElement)((Element)newElement).createClone();
			((Element)newElement).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));
			setLogicalName(newElement, m_logicalNameSpace.logicalFromStorage(newStorageName));
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
		return newElement;
    }

    public void attachFSBlob(IBasicElement element, InputStream blobStream)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        // A null stream is rejected before any handler lookup.
        if (blobStream == null)
            throw new DirectoryServiceException("The blob stream object cannot be null.");
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(element.getIdentity().getName());
            if (handler != null)
            {
                m_dsHandlers.attachFSBlob(handler, element, blobStream);
                return;
            }
        }
        try
        {
            // read the stream in pieces and append each piece
            BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
            int src = 0;
            int readIn = 0;
            while (readIn != -1)
            {
                int chunkIndex = 0;
                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                while (chunkIndex < 1000000 && readIn != -1)
                {
                    readIn = bStream.read();
                    if (readIn != -1)
                    {
                        oStream.write(readIn);
                        chunkIndex++;
                    }
                }
                oStream.close();
                byte[] blobPiece = oStream.toByteArray();
                // The piece that hit end of stream is flagged last; an empty stream still sends
                // one empty last piece at offset 0, and a stream whose length is an exact multiple
                // of the piece size ends with an empty last piece.
                appendFSBlob(element, blobPiece, src, readIn == -1);
                // The offset advances by the bytes actually collected, so each piece is placed
                // right after the previous one.
                src += blobPiece.length;
            }
        } catch (Exception e)
        {
            throw new DirectoryServiceException(e.toString());
        }
    }

    public void attachFSBlob(IBasicElement element, byte[] blob)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null){
			 IDSHandler handler = m_dsHandlers.getHandler(element.getIdentity().getName());
			 if (handler != null) { 
			 	m_dsHandlers.attachFSBlob(handler, element, blob);
			 	return;
			 }
		}
		
		attachFSBlobInternal(element, blob, null);
    }

     void attachFSBlobInternal(IBasicElement element0, byte[] blobBytes, String storageName0)
         throws DirectoryServiceException, VersionOutofSyncException
     {
     	attachFSBlobInternal(element0, blobBytes, storageName0, null);
     }

     void attachFSBlobInternal(IBasicElement element0, byte[] blobBytes, String storageName0, ArrayList elementsWithNoStorageRef)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "attachFSBlob " + element0.getIdentity().getName());
         m_FSInterfaceIsUsed = true;

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			// Without a container the element is cloned before it is rewritten, so the caller's
			// object is left in logical form.
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
			// assign new storage name
			if (element instanceof Element)
				storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
			else
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);
			// The identity now holds the storage name, so the blob is attached under storage
			// naming.
			attachBlob(element, blobBytes, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

     void attachFSBlobInternal(IBasicElement element0, InputStream blobStream, String storageName0, ArrayList elementsWithNoStorageRef)
         throws DirectoryServiceException, VersionOutofSyncException
     {
         logDebugMessage(1056, "attachFSBlob " + element0.getIdentity().getName());
         m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null){
			 IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			 if (handler != null){
				m_dsHandlers.attachFSBlob(handler, element0, blobStream);
				return;
			 }
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}			// assign new storage name
			if (element instanceof Element)
				storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
			else
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());
			

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
              if (!storageOK && elementsWithNoStorageRef != null)
                elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);


			attachBlob(element, blobStream, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    void appendFSBlobInternal(IBasicElement element0, byte[] blobPiece, int offset, String storageName0, ArrayList elementsWithNoStorageRef)
        throws DirectoryServiceException, VersionOutofSyncException
    {
        logDebugMessage(1056, "appendFSBlobInternal " + element0.getIdentity().getName());
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null)
		{
			IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			if (handler != null)
			{
				m_dsHandlers.appendFSBlob(handler, element0, blobPiece, offset, true);
				return;
			}
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
       try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
			String logicalName = element.getIdentity().getName();
			// Only a full element at offset 0 starts a new blob and gets a new storage name;
			// deltas and later pieces resolve the existing name.
			if (!(element instanceof Element) || offset != 0) {
				storageName = (storageName0 != null) ? storageName0 : 
											m_logicalNameSpace.storageFromLogical(logicalName);
            } else { 
                storageName = (storageName0 != null) ? storageName0 : assignStorageName(element);
            }

            // replace logical with storage names
            boolean storageOK = ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
    		if (!storageOK && elementsWithNoStorageRef != null)
               	elementsWithNoStorageRef.add(element0.getIdentity().getName());

			((Identity)(element.getIdentity())).setName(storageName);
			appendBlob(element, blobPiece, offset, true, null);
			// storage names are used, but the directory user expects logical names,
			// so add a link to enable conversion from storage names to logical names
			if (element instanceof Element && offset != 0)
				m_logicalNameSpace.addViewLink(logicalName, storageName);
       } catch (Throwable e)
        {
            // Any failure releases the lock and rolls back before rethrowing; success commits only
            // after the whole append has run.
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
			throw e;
        }
        transactOK = true;
        leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
    }

    public void appendFSBlob(IBasicElement element0, byte[] blob, int offset, boolean last)
        throws DirectoryServiceException
    {
        logDebugMessage(1056, "appendFSBlob " + element0.getIdentity().getName());
        m_FSInterfaceIsUsed = true;
		if (m_dsHandlers != null)
		{
			IDSHandler handler = m_dsHandlers.getHandler(element0.getIdentity().getName());
			if (handler != null)
			{
				m_dsHandlers.appendFSBlob(handler, element0, blob, offset, last);
				return;
			}
		}

        boolean transactOK = false;
        boolean joinedTransaction = false;
        IBasicElement element = element0;
		String storageName = null;
        try
        {
            m_lock.writeLock();
            m_trManager.join();
            joinedTransaction = true;
			if (m_noContainer)
			{
				if (element instanceof Element)
					element = (IBasicElement)((Element)element0).createClone();
				else
					element = (IBasicElement)((DeltaElement)element0).createClone();
			}
        	try 
        	{
				// A failed lookup is expected for a new full element: offset 0 assigns a new
				// storage name, later pieces use the temporary blob name, and a delta rethrows.
				storageName = m_logicalNameSpace.storageFromLogical(element.getIdentity().getName());
       	    } 
       	    catch (DirectoryServiceException dirEx) 
       	    {
       	    	if (element instanceof Element)
       	    	{
	       	        if (offset != 0)
	   					storageName = tempBlobLogicalToStorage(element.getIdentity().getName());
					else
		                storageName = assignStorageName(element, false);
		       	} 
 				else {
                 	throw dirEx;
 				}
		    }
			// The logical name is kept before the identity is renamed, because the view link added
			// on the last piece needs it.
			String logicalName = element.getIdentity().getName(); // save logical name for the view link
			((Identity)(element.getIdentity())).setName(storageName);
			// References are rewritten and the view link is added only with the last piece, so
			// earlier pieces are stored without them.
			if (last) {
                // replace logical with storage names
	            ((ICanReplaceRef) element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(true));
				// storage names are used, but the directory user expects logical names,
				// so add a link to enable conversion from storage names to logical names
				if (element instanceof Element)
					m_logicalNameSpace.addViewLink(logicalName, storageName);
			}
			

			appendBlob(element, blob, offset, last, null);
            transactOK = true;
        } finally
        {
            leaveTransactionAndReleaseLock(joinedTransaction, transactOK);
        }
    }

    public IBlob getFSBlob(String elementName, boolean forUpdate, int offset)
        throws DirectoryServiceException
    {
        logDebugMessage(1024, "getFSBlob " + elementName);
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(elementName);
            if (handler != null)
            {
                return m_dsHandlers.getFSBlob(handler, elementName, forUpdate, offset);
            }
        }
        // The name is checked before the read lock is taken; an unknown logical name then returns
        // null instead of throwing.
        validateName(elementName);
		try
		{
			m_lock.readLock();
			
			String storageName = null;
            try {
				storageName = m_logicalNameSpace.storageFromLogical(elementName);
		    } catch (Exception e) {
                logDebugMessage(1024, "getFSElement " + elementName + " not found: " + e.toString());
				return null;
            }
			Blob blob = (Blob)getBlob(storageName, forUpdate, offset, elementName);
			IDirElement element = blob.getElement();
			// A blob with no element means the storage name resolved but holds no element, which
			// is reported as an invalid storage name.
			if (element == null)
				throw new DirectoryServiceException("Could not find element " + elementName + " - storage name " + storageName + " is invalid.");
            ((Element)element).replaceReferences(false, m_logicalNameSpace.createNameReplacer(false));

            // The blob is marked logical after its element's references are turned back into
            // logical names.
            blob.setLogical(true);
            setLogicalName(element, m_logicalNameSpace.logicalFromStorage(storageName));
			return blob;
		} finally
		{
			// The read lock is released on every path, including the null return for an unknown
			// name.
			m_lock.releaseLock();
		}
    }


    public IBlob getFSBlob(String elementName, boolean forUpdate)
        throws DirectoryServiceException
    {
        m_FSInterfaceIsUsed = true;
        if (m_dsHandlers != null)
        {
            IDSHandler handler = m_dsHandlers.getHandler(elementName);
            if (handler != null)
            {
                return m_dsHandlers.getFSBlob(handler, elementName, forUpdate);
            }
        }
        // Without a handler the whole blob is read starting at offset 0.
        return getFSBlob(elementName, forUpdate, 0);
    }

}
