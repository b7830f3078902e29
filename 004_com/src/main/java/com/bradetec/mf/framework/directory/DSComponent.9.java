package com.bradetec.mf.framework.directory;

import com.zenvenix.ReplicationController;
import com.zenvenix.ReplicationStateHandler;
import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.MFException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.config.impl.EntityName;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.directory.impl.DiskFileDSHandler;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.MFMgmtBeanFactory;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

public class DSComponent 
    extends AbstractFrameworkComponent
    implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility, IValidationConstants, 
               IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{
    public static final String MF_DIR_SEPARATOR_STRING;
    private static boolean m_startActive;
    private String m_hostDir;
    private String m_domainName;
    private DSStateHandler m_replicationStateHandler;
    private String m_faultToleranceRole = "";
    private String m_partnerRole = "";
    private int m_replicationRetryInterval;
    private int m_replicationPingInterval;
    private int m_replicationFailureDetectionTimeout;
    private int m_maxReplicationLogSize;
    private int m_replicationTimeout;
    private boolean m_dualActiveResolution;
    private HashMap[] m_replConnections;
    private HashMap m_replSSLParams;
    private IDirectoryService m_ds;
    private Storage m_dsStorage;
    private IStateManager m_faultToleranceStateManager;
    private boolean m_isNotFaultTolerant;
    private boolean m_isBackup;

    //
    // ISettableDomain implementation
    //

    public void setDomainElement(IDeltaDirElement element) throws MFException
    {   
        validateStarted();
        validateActive();
        
        //check permission
        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);
        
        m_ds.setDomainElement(element);
    }

    public String[] listExternalDomainWithManagementSPI() throws MFException
    {
        validateStarted();
        validateActive();
        
        String[] domainList = m_ds.listExternalDomainWithManagementSPI();
        ArrayList prunedDomainList=new ArrayList();
        for(int i=0; i<domainList.length; i++) {
            //check permissions to at least see folder the it's configured in so that if non-admints
            //can see folders but not external authentication domains
            String logicalName=m_ds.storageToLogical(domainList[i]);
            try {
                if(logicalName!=null) {
                    String parentName=new EntityName(logicalName).getParent();
                    if (parentName.equals(MF_DIR_SEPARATOR_STRING)) {
                        configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, true);
                    }
                    else {
                        configurePermissionReadCheck(parentName+DSComponent.MF_DIR_SEPARATOR_STRING, null, true);
                    }
                }
                else {
                    configurePermissionReadCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);                    
                }
                prunedDomainList.add(domainList[i]);
            }
            catch(ConfigException configE) {
                throw new DirectoryServiceException("Unable to check permissions in listExternalDomainWithManagementSPI: "+configE.toString());                
            }                
            catch (ConfigurePermissionDeniedException pe) {
                //skip
            }
        }

        String[] prunedDomainArray=new String[prunedDomainList.size()];
        prunedDomainList.toArray(prunedDomainArray);        
        return prunedDomainArray;  
    }
    
    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) throws MFException
    {
        validateStarted();
        validateActive();
        
        return m_ds.reloadExternalAuthenticationDomain(mfDomainDescriptor);
    }

    private void createContainerWithADandHM(String containerPath, String activationPath,
                                            String daemonName, String hostManagerPath, 
                                            String hostManagerName) throws Exception
    {
        MFMgmtBeanFactory factory = new MFMgmtBeanFactory();
        factory.connect(m_ds);
        
        ensureFolderExists(containerPath, factory);
        ensureFolderExists(activationPath, factory);
        ensureFolderExists(hostManagerPath, factory);

        
        IContainerBean container = factory.createContainerBean(containerPath);
        
        configurePermissionWriteCheck(containerPath, null, true);
        
        if (hostManagerPath != null) {
            IHostManagerBean hm = null;
            try{
                hm = factory.getHostManagerBean(hostManagerPath);
                //if instance exists, just check read permissions
                configurePermissionReadCheck(hostManagerPath, null, true);
            }
            catch (ConfigurePermissionDeniedException pe){
                //rethrow exception
                throw pe;
            }
            catch (Exception e){
                //ignore and create
            }
            if (hm == null){
                configurePermissionWriteCheck(hostManagerPath, null, true);
                hm = factory.createHostManagerBean(hostManagerPath);             
                factory.saveHostManagerBean(hm);
            }
            
            IContainerBean.IComponentsType components = container.getComponents();
            IContainerBean.IStartupParams entry = components.createEntry();
            entry.setAutoStart(true);
            entry.setConfigRef(hm);
            components.addEntry(hostManagerName, entry);
        }
        
        if (activationPath != null) {
            IActivationDaemonBean daemon = null;

            try{
                daemon = factory.getActivationDaemonBean(activationPath);                          
                //if instance exists, just check read permissions
                configurePermissionReadCheck(activationPath, null, true);
            }
            catch (ConfigurePermissionDeniedException pe){
                //rethrow exception
                throw pe;
            }
            catch (Exception e){
                //ignore and create
            }           
            if (daemon == null){
                configurePermissionWriteCheck(activationPath, null, true);                
                daemon = factory.createActivationDaemonBean(activationPath);
                factory.saveActivationDaemonBean(daemon);
            }
            
            IContainerBean.IComponentsType components = container.getComponents();
            IContainerBean.IStartupParams entry = components.createEntry();
            entry.setAutoStart(true);
            entry.setConfigRef(daemon);
            components.addEntry(daemonName, entry);        
        }
        
        // - save
        factory.saveContainerBean(container);
        
        factory.commit();
    }
    
    private void ensureFolderExists(String path, MFMgmtBeanFactory factory)
    {
        try {
            factory.createFolder(new EntityName(path).getParent());
        } catch (Exception e) {} 
    }
    
    /**
     * Get the directory service for this component.  Use with due caution!
     */    
    public IDirectoryAdminService getDS()
    {
        return m_ds;
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // IDirectoryAdminService implementations
	// ///////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////
    public void startBackup(String backupDir, Boolean overwrite) throws MFException
    {	
        validateStarted();
        validateActive();
        
        m_ds.startBackup(backupDir, overwrite);    
    }

    ///////////////////////////////////////////////////////////////////////////
    public IBackupStatus getBackupStatus() throws MFException{	
        
        validateStarted();
        validateActive();
        
        return m_ds.getBackupStatus();
    }
    
    // ///////////////////////////////////////////////////////////////////////
    // IGlobalComponentListener implementations
	// ///////////////////////////////////////////////////////////////////////
	public void globalComponentAlreadyExists(String name)
	{    
	    if (m_isNotFaultTolerant) {
	        m_context.logMessage("A non-fault tolerant or \"PRIMARY\" Directory Service " +
                    "appears to be running elsewhere; it must be shutdown prior to " +
                    "starting this container hosting the \"PRIMARY\" Directory Service",
	                1);
	        abortContainer(5);
	    }
	    else if (name.startsWith('[' + m_faultToleranceRole + ']')) {
	        m_context.logMessage("A \"" + m_faultToleranceRole + "\" Directory Service " +
	                "appears to be running elsewhere; it must be shutdown prior to " +
	                "starting this container hosting the \"" + m_faultToleranceRole + "\" " +
	                "Directory Service",
	                1);
	        abortContainer(5);
	    }
	}
	
	private static void setReplicationTracing(int traceMask)
	{
	    Storage.setReplicationTracing((traceMask & 0x800) > 0 , false);
	}

    void openStorageForReplication()
    {
        //data.odb
        File domainDir = new File(new File(m_hostDir), m_domainName);
        File storageDir = new File(domainDir, "data.odb");
        HashMap storageParameters = new HashMap();
        storageParameters.put("NO_READ_LOCK", Boolean.TRUE); 
        storageParameters.put("REPLICATION_RETRY_INTERVAL", new Integer(m_replicationRetryInterval));
        storageParameters.put("REPLICATION_PING_INTERVAL", new Integer(m_replicationPingInterval));
        storageParameters.put("REPLICATION_FAILURE_DETECTION_TIMEOUT", new Integer(m_replicationFailureDetectionTimeout));
        storageParameters.put("MAX_REPLICATION_LOG_SIZE" , new Integer(m_maxReplicationLogSize));
        storageParameters.put("REPLICATION_TIMEOUT" , new Integer(m_replicationTimeout));        
        if (m_replSSLParams != null) {
            storageParameters.put("REPLICATION_SSL", m_replSSLParams);
        }
        setReplicationTracing(m_traceMask);
        
        m_replicationStateHandler = new DSStateHandler(m_faultToleranceStateManager);
        
        m_dsStorage = Storage.openStorage(new DSReplicationConroller(), m_replicationStateHandler, storageDir.getAbsolutePath(), 
                                          storageParameters, !m_isBackup, m_startActive, m_dualActiveResolution, m_replConnections);
    }

    private static boolean testStartActive(boolean deleteFile) 
    {
        String testFileName = System.getProperty("_TEST_DSReplication_startActive");
        if (testFileName == null) {
            return false;
        }
        File testFile = new File(testFileName); 
        if (!testFile.exists()) {
            return false;
        }
        if (deleteFile) {
            testFile.delete();
        }
        return true;
    }
   
    private class DSStateHandler extends ReplicationStateHandler
    {
        private static final int NO_NEW_STATE = 0;
        private static final int TO_ACTIVE = 1;
        private static final int TO_STANDBY = 2;
        
        private IStateManager m_stateManager;
        private int m_currentState = NO_NEW_STATE;
        private int m_inStateActivation = NO_NEW_STATE;
        private int m_newState = NO_NEW_STATE;
        private int m_storageState = 0;
        
        private boolean m_closing = false;
        private boolean m_firstPhaseOfDeepSyncDone = false;
           
        DSStateHandler(IStateManager stateManager)
        {
            m_stateManager = stateManager;
            
            Thread stateModifier = new Thread ("DSComponent.DSStateHandler replication state activator ")
            {
                public void run()
                {
                    while (true) {
                        boolean toActive = waitForNewState();
                        if (m_closing || m_container.isClosing()) {
                            return;
                        }
                        activateNewState(toActive);
                        finishedActivation();
                    }
                }
            };
            stateModifier.setDaemon(true);
            stateModifier.start();
        }
        
        String getStandbyStorageState()
        {
            switch (m_storageState) {
                case 4:
                    return "Synchronizing";
                case 5:
                    return "Copying data (deep synchronization)";
                default:
                    return null;
            }
        }
        
        public void newState(short state)
        {
            if (m_context != null && 
                    ((m_firstPhaseOfDeepSyncDone && state == 3) ||
                     (m_storageState == 5 && state == 3))) {
                m_context.logMessage("...completed copying data from " + m_partnerRole, 3);
            }
            m_firstPhaseOfDeepSyncDone = m_storageState == 5 && state == 4;
            m_storageState = state;
            if (m_closing || m_container.isClosing()) {
                return;
            }
            
            if((m_traceMask & 0x800) > 0) {
                m_context.logMessage("Storage replication state chaned to: " + stateToString(state), 7);
            }
            
            stateChanged(state == 2 || state == 1);                
        }
        
        public void newMessage(String message, boolean warning)
        {
            if (m_context != null) {
                m_context.logMessage(message, warning ? 2 : 3);
            }
        }
        
        public void shutdownState(String shutdownReason, Exception e)
        {
            if (e != null) {
                m_context.logMessage(shutdownReason, e, 1);
            }
            else {
                m_context.logMessage(shutdownReason, 1);
            }
            int exitCode = 4;
            if (shutdownReason != null && shutdownReason.indexOf("Both") != -1 && shutdownReason.indexOf("unreplicated") != -1) {
                exitCode = 11;
            } 
            abortContainer(exitCode);
        }
        
        synchronized void close()
        {
            m_closing = true;
            notifyAll();
        }
        
        private void activateNewState(boolean toActive)
        {
            short oldState = m_stateManager.getState(null);
            try {
                m_stateManager.requestStateChange(m_stateManager.getState(null), 
                        (toActive ? (short) 2 : (short) 3), null);
                if (!toActive && m_storageState == 5) {
                    m_context.logMessage("Copying data from " + m_partnerRole + " (deep synchronization)...", 3);
                }
            }
            catch (Exception e) {
                boolean tryRestart = false;
                if (oldState == 3 && !(e instanceof IOException)) {
                    Throwable cause = e.getCause();
                    if (cause == null || !(cause instanceof IOException)) {
                        tryRestart = true;
                    }
                }
                if (tryRestart) {
                    m_context.logMessage("The transition to active state failed, recovering by restarting the container...", e, 2);
                    abortContainer(14);
                }
                else {
                    m_context.logMessage("The transition to active state failed...", e, 1);
                    abortContainer(4);
                }
            }
        }
        
        //return true if active else false
        private synchronized boolean waitForNewState()
        {
            while (m_newState == NO_NEW_STATE && !m_closing) {
                try {
                    wait();
                }
                catch (InterruptedException e) { }
            }
            if (m_closing || m_container.isClosing()) {
                return false;
            }
            m_inStateActivation = m_newState;
            m_newState = NO_NEW_STATE;
            return (m_inStateActivation == TO_ACTIVE);
        }
        
        private synchronized void finishedActivation()
        {
            m_currentState = m_inStateActivation;
            m_inStateActivation = NO_NEW_STATE;
        }

        
        private synchronized void stateChanged(boolean active)
        {
            int inCommingState = (active) ? TO_ACTIVE : TO_STANDBY;
            if (m_inStateActivation == NO_NEW_STATE && inCommingState != m_currentState) {
                m_newState = inCommingState;
            }
            else if (m_newState == NO_NEW_STATE && m_inStateActivation != inCommingState) {
                m_newState = inCommingState;
            }
            else if (m_newState != inCommingState) {
                m_newState = NO_NEW_STATE;
            }
            notifyAll();
        }
    }

    private class DSReplicationConroller extends ReplicationController
    {
        public boolean allowedToGetActive()
        {
            return getAllowFailover().booleanValue();
        }
    }
    
    private class SdfMFTracingIntegration extends AbstractMFComponentTracing
    {
        private boolean m_updateTraceLevelWasCalled = false;
        
        SdfMFTracingIntegration()
        {
            super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
            setTraceMask(new Integer(m_traceMask));
        }

        boolean wasUpdated()
        {
            return m_updateTraceLevelWasCalled;
        }
        
        public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
        {
            // call super updateTraceLevel method
            super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
            
            m_updateTraceLevelWasCalled = true;
            
            // reflect the SDF change in the component's own trace mask
            DSComponent.this.setTraceMask(getCurrentMask(), true);
        }
    }

    private void abortContainer(final int exitCode)
    {
        m_context.logMessage("Aborting container", 1);
        new Thread("DIRECTORY SERVICE - Shutdown Handler") {
            public void run()
            {
                DSComponent.this.m_frameworkContext.getContainer().shutdown(exitCode);
            }
        }.start();
    }
    


    public void setManagementPermissions(String[] paths, String principalsType, IManagementPermission[][] permissions) throws MFException
    {
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }

        validateStarted();
        validateActive();

        m_ds.setManagementPermissions(paths, principalsType, permissions, getContext());
    }
   
    public void removeManagementPermissions(String[] paths, String principalsType, String [][] principalsSets) throws MFException
    {
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
        
        validateStarted();
        validateActive();
        
        m_ds.removeManagementPermissions(paths, principalsType, principalsSets, getContext(), true);        
    }

    public void removeManagementPermissions(String[] paths, String principalsType) throws MFException
    {
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
        
        validateStarted();
        validateActive();
        
        m_ds.removeManagementPermissions(paths, principalsType, getContext(), true);
    }
    
    public IManagementPermission[][] getManagementPermissions(String[] paths, String principalsType) throws MFException
    {
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return new IManagementPermission[0][0];    
        }

        validateStarted();
        validateActive();
        
        return m_ds.getManagementPermissions(paths, principalsType, getContext(), true);
    }

    public void removeAllManagementPermissions() throws MFException
    {
        if (!m_ds.isPermissionsCheckingEnabled()) {
            return;    
        }
    
        validateStarted();
        validateActive();

        m_ds.removeAllManagementPermissions(); 
    }
 
    public void suspendChangeNotifications(String destinationName, String[] filterTypes) throws MFException
    {
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(destinationName, destinationName, true);

        m_ds.suspendChangeNotifications(destinationName, filterTypes);       
    }
    
    public void resumeChangeNotifications(String destinationName) throws MFException
    {
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(destinationName, destinationName, true);

        m_ds.resumeChangeNotifications(destinationName);
    }

    public void resumeAllChangeNotifications() throws MFException
    {
        validateStarted();
        validateActive();
    
        //check permission
        configurePermissionWriteCheck(DSComponent.MF_DIR_SEPARATOR_STRING, null, false);

        m_ds.resumeAllChangeNotifications();
    }
    
    public void setDefaultManagementPermissions() throws MFException
    {
        validateStarted();
        validateActive();
        
        m_ds.setDefaultManagementPermissions(); 
    }


    ///////////////////////////////////////////////////////////////////////////
    // Permission checking
    ///////////////////////////////////////////////////////////////////////////
    
    private void configurePermissionReadCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {
        configurePermissionCheck(elementOrDirName, previousDirName, 1, isElementOrDirName);
    }
    
    private void configurePermissionWriteCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {   
        configurePermissionCheck(elementOrDirName, previousDirName, 4, isElementOrDirName);    
    }
    
    private void configurePermissionDeleteCheck(String elementOrDirName, String previousDirName, boolean isElementOrDirName) throws DirectoryServiceException
    {
        configurePermissionCheck(elementOrDirName, previousDirName, 16, isElementOrDirName);    
    }
    
    private void configurePermissionCheck(String elementOrDirName, String previousDirName, int permissionType, boolean isElementOrDirName) throws DirectoryServiceException
    {
        //Do no check permissions when passin internal context names
        if (previousDirName != null && previousDirName.startsWith("/_MFContext")){
            return;
        }
        
        // Read of plain files handler
        if (elementOrDirName != null && elementOrDirName.startsWith(DiskFileDSHandler.getHandlerName())) {
            return;
        }
        
        if(getContext().getPermissionsManager().isPermissionsCheckingEnabled()) {
            getContext().getPermissionsManager().configurePermissionCheck(getContext(), m_ds.getPermissionsPath(elementOrDirName), isElementOrDirName, permissionType);
        }
    }
    
    private boolean checkPermissions(String elementOrDirName)
    {
        //thse are internal calls and should not be prevented
        // by permission checks
        // if checking is not enabled, then don't check
        return (getContext().getPermissionsManager().isPermissionsCheckingEnabled()) && !elementOrDirName.startsWith("/_MFContext");
    }

}
