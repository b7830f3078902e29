package com.bradetec.mf.framework.directory.impl;

import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IDSHandler;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.config.impl.NameMapper;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.DirectoryServiceHandlerException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.directory.IDebuggingMasks;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Registry of directory service handlers, keyed by entity name and looked up by longest registered
 * prefix. Built once in the constructor from the handler elements under /_MFLibrary/ds_handlers,
 * with the disk file handler added last. Every call into a handler runs with the thread context
 * classloader set to that handler's own classloader. Every failure reaches the caller as a
 * DirectoryServiceException.
 */
final class DSHandlers implements IDebuggingMasks, IHandlerConstants
{
	/*----------------------
    private instance variables
    ------------------------*/
    private NameMapper    m_handlersTable;
    private DirectoryService m_ds;
    /**
     * One context is shared by every handler, so all of them see the same directory service
     * through it.
     */
    private DSHandlerContext m_dsContext;   // this can be cached for convenience

    DSHandlers(DirectoryService ds)
    {
        m_ds = ds;
        m_handlersTable = new NameMapper();
        m_dsContext = new DSHandlerContext(ds);

        // If the handler library folder cannot be listed, this is an empty array and only the disk
        // file handler gets registered.
        HandlerInfo[]  handlerList = getAllHandlers();
        
        for(int i=0; i<handlerList.length; i++)
        {
            IDSHandler handler = null;
            try
            {
                // A handler that fails to load or instantiate is logged and skipped, so one bad
                // library entry does not stop the others from registering.
                handler = createDSHandler(handlerList[i].m_className, 
                                        handlerList[i].m_classpath);
            }
            catch(Exception e)
            {
                logErrorMessage(handlerList[i].m_className, handlerList[i].m_handlerName, e.toString());
                continue;
            }
            if (handler != null)
            {
            	EntityName eName = getEntityName(handlerList[i].m_handlerName);
            	// A root handler would be a prefix of every name and would capture all requests,
            	// so it is refused.
            	if (eName.isRoot())
            	{
            		logErrorMessage(handlerList[i].m_className, handlerList[i].m_handlerName, "Cannot register a root handler");
            	}
            	else if (m_handlersTable.getPrefix(eName) == null && m_handlersTable.get(eName) == null)
            	{
            		// The handler is told its normalized name, which is the name the table is
            		// keyed by.
            		handler.setHandlerName(eName.getName());
            		m_handlersTable.set(eName, handler);
            	}
            	else
            	{
            		logErrorMessage(handlerList[i].m_className, handlerList[i].m_handlerName, "A handler with the same name prefix already exists.");
            	}
            }
        }

        // The disk handler is set after the loop and skips the prefix check, so it can sit
        // alongside a configured handler with an overlapping name. A failure here is logged and
        // not rethrown, so construction still completes without it.
        try {
            // finally add the disk file handler
            IDSHandler diskHandler = createDiskHandler();
            m_handlersTable.set(getEntityName(DiskFileDSHandler.getHandlerName()),diskHandler);
       } catch(Exception e)
       {
            logErrorMessage("com.bradetec.mf.framework.directory.impl.DiskDSHandler", DiskFileDSHandler.getHandlerName(),e.toString());
       }
   }

    /*-----------------------
       private logErrorMessage() - helper error logging
    -----------------------*/
    private void logErrorMessage(String className, String handlerName, String info)
    {
        m_ds.logMessage("Could not create a handler for class  "+className + 
                                                " for handler " +handlerName+": "+info);
   }

    /*-----------------------
       package getHandler() - finds the handler registered for the name's prefix
    -----------------------*/
    IDSHandler getHandler(EntityName name)
    {
        return (IDSHandler)m_handlersTable.getPrefix(name);
    }

    /**
     * The name is validated and parsed first, so a malformed name fails with the validation
     * exception instead of returning null.
     */
    IDSHandler getHandler(String name) throws DirectoryServiceException
    {
        return getHandler(DirectoryService.validateName(name));
    }
    
    /*-----------------------
       package getElement() - redirects the request to the correct handler
    -----------------------*/
    IDirElement getElement(IDSHandler handler, String elementName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            // A null handler fails here with a NullPointerException, which is then converted into
            // a DirectoryServiceHandlerException.
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getElement(elementName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /*-----------------------
       package getAllElements() - redirects the request to the correct handler
    -----------------------*/
    IDirElement[] getAllElements(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getAllElements(dirName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /*-----------------------
       package listDirectories() - redirects the request to the correct handler
    -----------------------*/
    IDirIdentity[] listDirectories(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listDirectories(dirName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /*-----------------------
       package listAll() - redirects the request to the correct handler
    -----------------------*/
    IIdentity[] listAll(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listAll(dirName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
   }

    IElementIdentity[] listElements(IDSHandler handler, String dirName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listElements(dirName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    void rename(IDSHandler handler, String oldName, String newName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.rename(oldName, newName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * doNotify runs only after the create succeeds, so listeners never hear about a folder that
     * failed to be created.
     */
    void createFolder(IDSHandler handler, String folderPath, boolean existingOk) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.createFolder(folderPath, existingOk);
            // If doNotify throws, the folder already exists but the caller still gets an
            // exception.
            handler.doNotify();
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    void createFolder(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.createFolder(folderPath);
            handler.doNotify();
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    void deleteFolder(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.deleteFolder(folderPath);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    HashMap[] listFolders(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listFolders(folderPath);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    HashMap[] listFSAll(IDSHandler handler, String path) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listFSAll(path);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    ArrayList listFSAll(IDSHandler handler, String path, boolean getFolders, boolean getElements, String extension) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listFSAll(path, getFolders, getElements, extension);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    HashMap[] listFSElements(IDSHandler handler, String folderPath) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.listFSElements(folderPath);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    void setMetaAttributes(IDSHandler handler, String path, HashMap attributes) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.setMetaAttributes(path, attributes);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    HashMap getMetaAttributes(IDSHandler handler, String path) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getMetaAttributes(path);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    IBlob getBlobByLogicalName(IDSHandler handler, String logicalName) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getBlobByLogicalName(logicalName);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    IDirElement getFSElement(IDSHandler handler, String elementPath, boolean forUpdate) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSElement(elementPath, forUpdate);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    IDirElement[] getFSElements(IDSHandler handler, String folderPath, boolean forUpdate) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSElements(folderPath, forUpdate);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    IDirElement getFSElement(IDSHandler handler, String elementPath, boolean forUpdate, boolean getSubclassingDelta) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSElement(elementPath, forUpdate, getSubclassingDelta);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    IElementIdentity getFSIdentity(IDSHandler handler, String elementPath) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSIdentity(elementPath);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    /**
     * VersionOutofSyncException is declared, but it reaches the caller only if it is a
     * DirectoryServiceException subtype, because convertException passes through only that type
     * unchanged.
     */
    IElementIdentity deleteFSElement(IDSHandler handler, String elementPath) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.deleteFSElement(elementPath);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    INextVersionToken createFSElement(IDSHandler handler, IDirElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.createFSElement(element);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    INextVersionToken updateFSElement(IDSHandler handler, IDeltaDirElement element) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.updateFSElement(element);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    void attachFSBlob(IDSHandler handler, IBasicElement element, InputStream blobStream) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.attachFSBlob(element, blobStream);
            handler.doNotify();
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }    
    
    void attachFSBlob(IDSHandler handler, IBasicElement element, byte[] blob) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.attachFSBlob(element, blob);
            handler.doNotify();
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }    

    /**
     * Chunked upload: the handler is notified only on the chunk marked last, so listeners see a
     * blob once, when it is complete.
     */
    void appendFSBlob(IDSHandler handler, IBasicElement element, byte[] blob, int offset, boolean last) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.appendFSBlob(element, blob, offset, last);
            if (last)
                handler.doNotify();
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }    
    
    IBlob getFSBlob(IDSHandler handler, String elementPath, boolean forUpdate) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSBlob(elementPath, forUpdate);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }
    
    IBlob getFSBlob(IDSHandler handler, String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            return handler.getFSBlob(elementPath, forUpdate, offset);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    void detachFSBlob(IDSHandler handler, IDeltaDirElement delta) throws DirectoryServiceException, VersionOutofSyncException
    {
        //set the thread context classloader to be the handler's classloader before
        //invoking the handler to represent it as the caller
        ClassLoader existingContextClassLoader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(handler.getClass().getClassLoader());
            
            handler.detachFSBlob(delta);
        } catch (Throwable t) {
            //if anything was thrown, convert to DirectoryServiceException
            //we don't want to throw anything else back to the caller
            throw convertException(t);
        } finally {
            Thread.currentThread().setContextClassLoader(existingContextClassLoader);
        }
    }

    /*---------------------------
     private helper methods below
    -----------------------------*/
    private DirectoryServiceException convertException(Throwable t) {
        if (t instanceof DirectoryServiceException) {
            return (DirectoryServiceException) t;
        } else {
            return new DirectoryServiceHandlerException(t.toString());
        }
    }

    /**
     * Returns null when the class or name attribute is missing, and the caller drops such entries.
     * An empty archive classpath is stored as null.
     */
    private HandlerInfo handlerInfoFromElement(IElement hadlerElement)
    {
        IAttributeSet handlerAttributes = hadlerElement.getAttributes();
        String handlerClass = (String) handlerAttributes.getAttribute("DS_HANDLER_CLASS");
        if (handlerClass == null)
        {
            return null;
        }

        String handlerName = (String) handlerAttributes.getAttribute("DS_HANDLER_NAME");
        if (handlerName == null)
        {
            return null;
        }
        
        String classpath = DirectoryService.listToClasspath((IAttributeList) handlerAttributes.getAttribute("DS_HANDLER_ARCHIVES"));
        return new HandlerInfo(handlerClass, classpath.length()>0?classpath:null,handlerName);
    }

    private HandlerInfo[] getAllHandlers()
    {
        IElementIdentity[] libraryElements = null;
        try
        {
            // Elements are read from the directory service itself, so this runs while the service
            // is still being set up.
            libraryElements = m_ds.listElements("/_MFLibrary/ds_handlers");
        }
        catch(DirectoryServiceException e)
        {
           return new HandlerInfo[0];
       }
        
        ArrayList list = new ArrayList();
        for(int i=0; i<libraryElements.length; i++)
        {    
            IElement handlerElement = null; 
            try
            {
                handlerElement = m_ds.getElement(libraryElements[i].getName(), false);
            }
            catch(DirectoryServiceException e)
            {
                // Unlike a failed listing, failing to read a listed element aborts construction of
                // the whole registry.
                throw new IllegalStateException(e.toString());
            }
        // Every listed element is fetched before its type is checked, so a read failure on an
        // element that is not a handler still aborts.
        if (libraryElements[i].getType().equals("MF_DS_HANDLER"))
            {
                HandlerInfo handlerInfo = handlerInfoFromElement(handlerElement);
                if (handlerInfo!=null)
                {
                    list.add(handlerInfo);
                }
            }
        }

        HandlerInfo[] handlerList = new HandlerInfo[list.size()];
        list.toArray(handlerList);
        return handlerList;
    }

    /**
     * Any Throwable that is not an Exception, such as a LinkageError from loading the class, is
     * not caught by the constructor's catch and aborts construction.
     */
    private IDSHandler createDSHandler(String className, String classpath)
                            throws Exception
    {
        Object handler = 
                m_ds.loadClass(className, classpath).newInstance();
        // The type is checked before the cast, so a wrong class gives a clear message instead of a
        // ClassCastException.
        if (!(handler instanceof IDSHandler))
            throw new Exception(className + " must implement the 'IDSHandler' interface.");

        ((IDSHandler)handler).setDSContext(m_dsContext);
        return (IDSHandler)handler;
    }

    private IDSHandler createDiskHandler()
                throws DirectoryServiceException, ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        IDSHandler handler = new DiskFileDSHandler(m_ds.getBlobCopiesDir());
        handler.setDSContext(m_dsContext);
        return handler;
    }
    
    /**
     * The checked ConfigException is wrapped as unchecked, because names here come from
     * configuration or constants and the callers have no way to handle it.
     */
    private EntityName getEntityName(String path)
    {
    	try
    	{
    		return new EntityName(path);
    	}
    	catch(ConfigException configE)
    	{
    		throw new RuntimeException(configE.toString());
    	}
    }

    /**
     * Registers the listener with every handler in the table, the disk handler included. Scanning
     * from "/" returns all entries, because every registered name lies under the root.
     */
    public void subscribe(INamingListener listener)
    {
        try
        {
            NameMapper.NamedPayLoad[] allHandlers = m_handlersTable.scan(new EntityName("/"));
            for (int i=0;i<allHandlers.length;i++)
            {
                IDSHandler handler = (IDSHandler)allHandlers[i].getPayload();
                handler.subscribe(listener);
            }
        }
        catch(ConfigException configE)
        {
            throw new RuntimeException(configE.toString());
        }
    }

    // helper 'open' class
    private class HandlerInfo
    {
        String m_className;
        String m_classpath;
        String m_handlerName;

        HandlerInfo(String className, String classpath, String handlerName)
        {
            m_className = className;
            m_classpath = classpath;
            m_handlerName = handlerName;
        }
    }
}
