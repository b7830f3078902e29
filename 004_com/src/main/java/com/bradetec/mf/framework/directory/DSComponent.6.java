package com.bradetec.mf.framework.directory;

import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ClassLoaderFactory;
import com.bradetec.mf.framework.util.ContainerCompatibility;
import com.bradetec.mf.framework.util.URLUtility;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A DS (Directory Service) is a key component of a DSA (Directory Service Agent) Container.
 *
 */
public class DSComponent  
    extends AbstractFrameworkComponent
    implements IGlobalFrameworkComponent,
                ILogger,
                IClassLoaderUtility,
                IValidationConstants,
                IHandlerConstants,
                IDebuggingMasks,
                IFaultTolerantDS,
                IGlobalComponentListener
{

    private static final String[] LEASE_LOCK_SIGNATURE;
    public static final String MF_DIR_SEPARATOR_STRING;

    /**
     * Address of the fault tolerant partner DS.
     */
    private String m_FTpartnerAddress;

    private IDirectoryService m_ds;

    private SubscriptionRegistry m_registry;
    
    private URLClassLoader m_sharedLoader = (URLClassLoader) DSComponent.class.getClassLoader().getParent();
    
    /**
     * DS manages distributed locks.
     */
    private DistributedLockManager m_lockManager;   

    /**
     * State manager for a DS component
     */
    private IStateManager m_faultToleranceStateManager;

    private boolean m_isNotFaultTolerant;

    /**
     * list privileged directories for a node by version and name.
     * @param name requested name.
     * @return array of directory identities.
     */
    public IDirIdentity[] listDirectories(String name) throws MFException
    {
        validateStarted();
        validateActive();
                
        IDirIdentity[] ids = m_ds.listDirectories(name);

        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, false );

        return ids;

    }

    /**
     * Retrieves a list of all of the elements below the given directory
     * that the caller is permitted to read.
     */
    public IElementIdentity[] listElements(String directoryName) throws MFException {
        validateStarted();
        validateActive();

        IElementIdentity[] identities = m_ds.listElements( directoryName );
        
        ArrayList identList = new ArrayList();
        
        for (int i =0; i < identities.length; i++ ) {
            String name = identities[i].getName();
            String logical = m_ds.storageToLogical( name );
            String parent = null;
            
            if (logical != null) {
                try {
                    EntityName lname = new EntityName(logical);
                    parent = lname.getParent();
                } catch (Exception e) {
                    throw new DirectoryServiceException
                                ("Unable to check permissions while executing listAll " + e.toString() );
                }
            
            }
            
            try {
                if (parent != null ) {
                    if (parent.equals(MF_DIR_SEPARATOR_STRING) ) {
                        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, true);
                    } else {
                        configurePermissionReadCheck( parent + MF_DIR_SEPARATOR_STRING, name, true );
                    }
                } else {
                     configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, name, false );
                }
            } catch (ConfigurePermissionDeniedException cpd) {
                // pretend the element is not there ...
                continue;
            } 
            
            
            identList.add(identities[i]);
        }
        
        IElementIdentity [] newIdentities = new IElementIdentity[identList.size()];
        
        identList.toArray( newIdentities );
        
        return newIdentities;
        
    }
        
    /**
     * detach large blob(s) of data from an element.
     * @param element is IDeltaElement of the parent element of data.
     * @param view is the view.
     */
    public void detachBlob(IDeltaDirElement element, IDeltaView view)
        throws MFException
    {
        validateStarted();
        validateActive();

        String storageName = element.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionDeleteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }


        m_ds.detachBlob(element,view);
    }
    
    
    /**
     * Delete an {@link IDirElement}, including associated Blobs.
     * @param elementName name of the element to delete.
     * @param view IDeltaView.
     */
    public void deleteElement(String elementName, IDeltaView view)
        throws MFException   
    {
        validateStarted();
        validateActive();
        
        
        String logicalElementName = m_ds.storageToLogical( elementName );
        if  (logicalElementName != null) {
            configurePermissionDeleteCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        m_ds.deleteElement(elementName, view);
    }
    
    /**
     * Removes the subclass relation of an element after checking write permission
     * on the element and its super element.
     */
    public void unSubclassElement(String elementName, IDeltaView view) 
        throws MFException {
            
        validateStarted();
        validateActive();
            
        
               
        String logicalElementName = m_ds.storageToLogical( elementName );
        
        IDirElement curElem = m_ds.getElement(elementName, false);

        // verify permission to operate on element and its parent
        
        if  (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        }
        
        if (curElem != null) {
            String superElementName = curElem.getSuperElementName();
            if (superElementName != null) {
                String superName = m_ds.storageToLogical( superElementName );
                if  (superName != null) {
                    configurePermissionWriteCheck( superName, superElementName, true);
                } else {
                    configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
                }
            }
        }

        m_ds.unSubclassElement(elementName, view);
    }

    
    /**
     * Create a privileged directory for a node by version and name.
     */
    public void createDirectory(String name)
        throws MFException   
    {
        validateStarted();
        validateActive();
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, name, false);
        m_ds.createDirectory(name);
    }
    
    
    
    /**
     * Delete the privileged directory for a node by version and name.
     */
    public void deleteDirectory(String name)
        throws MFException   
    {
        validateStarted();
        validateActive();
        configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, name, false);        
        m_ds.deleteDirectory(name);
    }
    
    
    /**
     * Delete the privileged directory for a node by version and name.
     */
    public void deleteDirectory(String name, IDeltaView deltaView)
        throws MFException   
    {
        validateStarted();
        validateActive();
        configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, name, false);        
        m_ds.deleteDirectory(name, deltaView);	        
    }
    
    
    
    /**
     * attach large blob(s) of data to an element.
     * @param delta the parent element of data.
     * @param data is the payload in byte[] format.
     * @param view is the view.
     */
    public void attachBlob(IBasicElement delta,byte[] data,IDeltaView view)
        throws MFException
    {
        validateStarted();
        validateActive();

        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        m_ds.attachBlob(delta,data,view);
    }
    
    /**
     * append blob(s) of data to an element.
     * @param delta the parent element of data.
     * @param data is the payload in byte[] format.
     * @param view is the view.
     */
    public void appendBlob(IBasicElement delta,byte[] data,Integer version, Boolean bFinal, IDeltaView view )
        throws MFException
    {
        validateStarted();
        validateActive();

        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );
        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        m_ds.appendBlob(delta,data,version,bFinal,view);
    }
    
    /**
     * Persist a {@link IBasicElement} into the registry for subsequent retrieval.
     */
    public INextVersionToken setElement(IBasicElement delta, IDeltaView view)
        throws MFException
    {   
        validateStarted();
        validateActive();
        
        String storageName = delta.getIdentity().getName();
        String logicalElementName = m_ds.storageToLogical( storageName  );

        if (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, storageName, true);
        } else {
             configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }

        return m_ds.setElement(delta, view);
        
        
    }
    
    public void upgrade5to6(String elementToUpgrade, String newElementRoot) 
        throws MFException {    
        validateStarted();
        validateActive();
        m_ds.upgrade5to6(elementToUpgrade, newElementRoot );      
    }

    public void setElementReleaseVersion(String elementToUpdate, String newReleaseVersion)
        throws MFException {    
        validateStarted();
        validateActive();
    
        String logicalElementName = m_ds.storageToLogical( elementToUpdate );
        if  (logicalElementName != null) {
            configurePermissionWriteCheck( logicalElementName, elementToUpdate, true);
        } else {
            configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, elementToUpdate, false);
        }
        m_ds.setElementReleaseVersion(elementToUpdate, newReleaseVersion);
    }
    

    /**
     * shared end of setXXX.
     */
    public INextVersionToken setElements(IBasicElement [] delta, String [] deleted, IDeltaView view )
        throws MFException
    {
        validateStarted();
        validateActive();

        if (delta != null)
        {
          for (int i = 0; i < delta.length; i++)
          {
            if ( delta[i] != null )
            {
              String storageName = delta[i].getIdentity().getName();
              String logicalElementName = m_ds.storageToLogical( storageName  );
              if (logicalElementName != null) {
                  configurePermissionWriteCheck( logicalElementName, storageName, true);
              } else {
                  configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
              }
            }
          }
        }

        if (deleted != null)
        {
          for (int i = 0; i < deleted.length; i++)
          {
            if ( deleted[i] != null ) {
              String delName = m_ds.storageToLogical( deleted[i]  );
              if (delName != null) {
                  configurePermissionDeleteCheck( delName, deleted[i], true);
              } else {
                  configurePermissionDeleteCheck( MF_DIR_SEPARATOR_STRING, deleted[i], false);
              }            
            }
          }
        }

        return m_ds.setElements(delta, deleted, view);
    }



    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromName name of element to copy.
     * @param toName name to be used for the new element.
     */
    public IDirElement cloneElement(
        String fromName, 
        String toName, 
        IDeltaView view)
            throws MFException
    {
        validateStarted();  
        validateActive();
        
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String oldName = m_ds.storageToLogical( fromName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, fromName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, fromName, false);
        }        
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);

        
        return m_ds.cloneElement(fromName, toName, view);
    }
    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     */
    public IDirElement cloneElement(IBasicElement fromDelta, String toName, IDeltaView view)
            throws MFException
    {
        validateStarted();  
        validateActive();
        
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);
        
        return m_ds.cloneElement(fromDelta, toName, view);
    }
    
    
    public IDirElement cloneElement(
        String fromName, 
        String toName, 
        Boolean doConfig,
        IDeltaView view)
            throws MFException
    {
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String oldName = m_ds.storageToLogical( fromName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, fromName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, fromName, false);
        }        
        
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);

        
        return m_ds.cloneElement(fromName, toName, doConfig.booleanValue(), view);
    }

    
    /**
     * Clones a {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     * @param doDeployConfig passed on as the template flag of the clone.
     */
    public IDirElement cloneElement(
        IBasicElement fromDelta, 
        String toName, 
        Boolean doDeployConfig,
        IDeltaView view)
            throws MFException
    {
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, storageName, false);
        }

        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, toName, false);
        
        return m_ds.cloneElement(fromDelta, toName, doDeployConfig.booleanValue(), view);
    }
    
    /**
     * Subclasses an {@link IBasicElement} for later reuse.
     * @param fromDelta IDeltaElement containing blobs.
     * @param toName name to be used for the new element.
     */
    public IDirElement subclassElement(IBasicElement fromDelta, String toName, IDeltaView view)
            throws MFException
    {
        validateStarted();  
        validateActive();
        
        // if there is no source it seems no harm is done
        // let DS do the normal stuff
        
        String storageName = fromDelta.getIdentity().getName();
        String oldName = m_ds.storageToLogical( storageName  );
        if (oldName != null) {
            configurePermissionReadCheck( oldName, storageName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, null, false);
        }

        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        
        return m_ds.subclassElement(fromDelta, toName, view);
    }
    /**
     * heartbeat.
     */
    public String ping(String ping) throws MFException {
        validateStarted();                      
        validateActive();
        return ping;
    }

    
    public String ping(String containerName, Short[] versionInfo ) throws MFException {
        validateStarted();
        validateActive();
        // version info: major, minor, point, patch
        ContainerCompatibility.addContainer( containerName, 
            versionInfo[0],
            versionInfo[1],
            versionInfo[2],
            versionInfo[3]);
        return "PONG";
    }
    
    /**
     * get association between IElementIdentity s and IStoredKeys.
     * @param containerName subscribing container
     * @param identities element identities with all versions possible
     * @param deletedConfs element names written all versions from the DM
     */
    public IDirElement[] getUpdatedList(String containerName, IElementIdentity[] identities, HashMap deletedConfs, Long backupVersion) throws MFException {    
        logDebugMessage(128, containerName +": " + "getUpdatedList " );

        validateStarted();
        validateActive();
        registerElementSubscriptions(containerName, identities, deletedConfs);
        
        long lBackupVersion = 0L;
        if (backupVersion != null)   {
            lBackupVersion = backupVersion.longValue();
        }
        
        return m_ds.getUpdatedList(identities, deletedConfs, lBackupVersion); 
    }

    public IDirElement[] getNewElements(String containerName, String moduleName, IElementIdentity[] identities) throws MFException {    
        logDebugMessage(128, containerName +": " + "getNewElements");

        validateStarted();
        validateActive();
        m_registry.subscribe(containerName, moduleName);
        return m_ds.getNewElements(moduleName, identities); 
    }

    public IDirElement[][] getCacheElements(String containerName, Long backupVersion, IElementIdentity[] identities, HashMap deletedConfs, String[] subscriptions) throws MFException {    
        logDebugMessage(128, containerName +": " + "getCacheElements");

        validateStarted();
        validateActive();
        if(deletedConfs != null) {
            registerElementSubscriptions(containerName, identities, deletedConfs);
        }
        if(subscriptions != null) {
            for(int i = 0; i < subscriptions.length; ++i) {
                m_registry.subscribe(containerName, subscriptions[i]);
            }
        }

        long lBackupVersion = 0L;
        if (backupVersion != null)   {
            lBackupVersion = backupVersion.longValue();
        }
        
        return m_ds.getCacheElements(lBackupVersion, identities, deletedConfs, subscriptions); 
    }

    /**
     * reconcile cached state at once.
     * @param deletedConfs map String versions timestamps exchanged as well
     * @return the two arrays of IDirElement and the logical name corrections
     */
    public Object[] reconcileCache(String containerID, Short[] versionInfo, Long backupVersion,
                                    IElementIdentity[] intentional, HashMap deletedConfs, String[] subscriptions,
                                    HashMap logicalNames) throws MFException {
        ContainerCompatibility.addContainer(containerID,
            versionInfo[0],
            versionInfo[1],
            versionInfo[2],
            versionInfo[3]);

        // suspended notifications are only resumed for a container of the same version
        if(m_ds.areNotificationsSuspended(containerID)) {
            if(versionInfo[0] != Version.getMajorVersion() ||
                versionInfo[1] != Version.getMinorVersion()  ||
                versionInfo[2] != Version.getPointVersion())
                {
                return new Object[] { null, null, null };
                }
            m_ds.resumeChangeNotifications(containerID);
            }

        logDebugMessage(128, containerID + ": reconcile");

        IDirElement[][] changeSet = getCacheElements(containerID, backupVersion, intentional, deletedConfs, subscriptions);

        HashMap logicalNameCorrections = null;

        if(logicalNames != null) {
            logicalNameCorrections = m_ds.getUpdatedLogicalNames(logicalNames);
            }

        return new Object[] { changeSet[0], changeSet[1], logicalNameCorrections };
        }

    private void registerElementSubscriptions(String containerID, IElementIdentity[] intentional, HashMap deletedConfs) {
        String[] intentionalList = new String[intentional.length];

        for(int i = 0; i < intentional.length; ++i) {
            intentionalList[i] = intentional[i].getName();
            }

        m_registry.subscribe(containerID, intentionalList);

        Iterator i = deletedConfs.keySet().iterator();

        while(i.hasNext()) {
            m_registry.subscribe(containerID, (String) i.next());
            }
        }

    /** essentially a second phase of getUpdatedList */
    public HashMap getUpdatedLogicalNames(HashMap entityNames ) throws MFException {
        logDebugMessage(128,  "getUpdatedLogicalNames" );
        
        validateStarted();
        validateActive();
        
        return m_ds.getUpdatedLogicalNames(entityNames); 
    }
    

    /** register dependencies of this container and return the backup timestamp */
    public Long subscribe(String containerName, String [] entityNames) throws MFException {
        logDebugMessage(128, containerName +": " + "subscribe" );
                
        if( (m_traceMask & 1) > 0 ) {
            for( int k = 0; k < entityNames.length; k++) {
            	logDebugMessage(1024, entityNames[k] );
            }
        }
        validateStarted();                      
        validateActive();

        m_registry.subscribe(containerName,entityNames);

        return new Long(m_ds.getBackupTimestamp());
    }


    /**
     * getter.
     */
    public Integer getDirectoryServiceVersion()
    {           
        return new Integer(4);
    }       

    public String getDirectoryServiceReleaseVersion()
    {       
        return m_ds.getDirectoryServiceReleaseVersion();
    }       

    /**
     * Retrieve the view.
     * @return the view or <code>null</code> if the view is not found.
     */
    public IView getView() throws MFException
    {
        validateStarted();
        validateActive();

        IView iView = m_ds.getView();

        configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, null, false);

        return iView;
    }  
    

    
    /**
     * Apply a delta view to the view.
     * @param delta delta view to be applied
     * @return the view or <code>null</code> if the view is not found.
     */
    public IView setView(IDeltaView delta) 
        throws MFException {

        validateStarted();
        validateActive();

        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);
        return m_ds.setView(delta);
    }  
    
    public INextVersionToken setViewGetToken(IDeltaView delta)
        throws MFException
    {
        validateStarted();
        validateActive();
        configurePermissionWriteCheck( MF_DIR_SEPARATOR_STRING, null, false);       
        return m_ds.setViewGetToken(delta);
    }  


    public String exportElementToXML(String elementName) 
        throws MFException
    {
        validateStarted();
        validateActive();
        
        String xml = m_ds.exportElementToXML( elementName );
        String logicalElementName = m_ds.storageToLogical( elementName );
        if (logicalElementName != null) {
            configurePermissionReadCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        return xml;
    }

    /**
     * same as exportElementToXML, but add an xml header
     * suitable for placement in a boot file
     */
    public String exportDSBootFileString(String elementName) 
        throws MFException
    {
        validateStarted();
        validateActive();
        
        String xml = m_ds.exportDSBootFileString( elementName );
        
        String logicalElementName = m_ds.storageToLogical( elementName );
        if (logicalElementName != null) {
            configurePermissionReadCheck( logicalElementName, elementName, true);
        } else {
            configurePermissionReadCheck( MF_DIR_SEPARATOR_STRING, elementName, false);
        }
        
        return xml;
    }
    
    
    
    public String exportDirectoryToXML(String directoryName) 
        throws MFException 
    {
        validateStarted();
        validateActive();
        return m_ds.exportDirectoryToXML( directoryName );
    }
    
    
    public void dumpContentsToXML() 
    {
        validateStarted();
        validateActive();
        m_ds.dumpContentsToXML();
    }
    
    public void importFromXML(String xmlDoc)
        throws MFException 
    {
        validateStarted();
        validateActive();
        m_ds.importFromXML( xmlDoc );
    }  
    
    /**
     * acquire lock; return true on success, false on failure. 
     * A negative duration marks a call replicated from the fault tolerant partner.
     * @param lockName name of the lock
     * @param requestorKey key of the requestor
     * @param lockDuration lease duration in seconds
     */
    public Boolean leaseLock(String lockName, String requestorKey, Integer lockDuration) throws MFException {
        if(lockDuration.intValue() == 0) {
            throw new IllegalArgumentException("Lease duration must be > 0");
            }

        validateStarted();

        if(lockDuration.intValue() < 0) {
            lockDuration = new Integer(0 - lockDuration.intValue());
            }
        else {
            validateActive();
            }

        Boolean leaseGranted = new Boolean(m_lockManager.leaseLock(lockName, requestorKey, lockDuration.intValue() * 1000));

        if (!m_isNotFaultTolerant 
                && m_faultToleranceStateManager.getState(null) == 2
                && leaseGranted.booleanValue()) {
                try {
                    m_frameworkContext.invoke(m_FTpartnerAddress, "leaseLock", 
                            new Object[] {lockName, requestorKey, new Integer(0-lockDuration.intValue())}, 
                            LEASE_LOCK_SIGNATURE, false, 0);
                } catch (Exception e) {
                   // failure to pass the lock on to the partner is ignored
                }
        }
        return leaseGranted;
    }  

    public void releaseLock(String lockName, String requestorKey) throws MFException {
        validateStarted();
        m_lockManager.releaseLock(lockName, requestorKey); 
    }       
    
    
    /**
     * get class from foreign classloader.
     * @param aClassName name of the class to load
     * @param classPath list of classPath elements delimited by ';'
     * @return the requested class
     */
    public Class loadClass(String aClassName, String classPath) 
        throws Exception 
    {
        URL[] applicationURLs = URLUtility.classpathToURLArray( classPath, ";" );
        String containerName = m_frameworkContext.getContainer().getContainerIdentity().getCanonicalName();
        ClassLoader loader = ClassLoaderFactory.createDelegatingLoader( containerName,  
            aClassName, 
            applicationURLs, 
            m_sharedLoader, 
            new String[] { "$MQclient" }
        );

        return Class.forName( aClassName, /* initialize */ false, loader );
    }       

    /**
     * Log a notice message.
     * @param message the message
     */

    public void logInformativeMessage(String message)
    {       
        if( m_context != null )
            super.m_context.logMessage(message, 3);
    }       
            
    /**
     * trace log.
     * @param message the message
     */
    public void logDebugMessage(int mask, String message)
    {
        if(( (m_traceMask & mask ) > 0 ) && m_context != null ) {
            super.m_context.logMessage(message, 7);         
        }
    }
    /**
     * trace log.
     * @param message the message
     */
    public void logDebugMessage(String message)
    {
        if( m_context != null )
            super.m_context.logMessage(message, 7);         
    }       

    }
