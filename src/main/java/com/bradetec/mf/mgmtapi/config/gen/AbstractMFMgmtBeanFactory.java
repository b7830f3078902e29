/*
 * Registers seventeen configuration-element types with the inherited MgmtBeanFactory when an
 * instance is built, then offers typed wrappers that list names and load, create, save and delete
 * elements of those types. Loading and creating build a new bean object bound to this factory and
 * pass it a name and a fixed type string. Saving and deleting hand the bean to the inherited
 * saveBean and deleteBean. Agent managers and directory services are linked to backup beans
 * through reference objects, so their save and delete paths read or edit those references before
 * touching the bean itself. The class declares no fields; the only shared state is what the
 * superclass keeps from registerBean.
 */
package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.IAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.IContainerBean;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.IDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.IDomainBean;
import com.bradetec.mf.mgmtapi.config.IGenericComponentBean;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.impl.AgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.CollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.impl.ComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerBean;
import com.bradetec.mf.mgmtapi.config.impl.ContainerCollectionBean;
import com.bradetec.mf.mgmtapi.config.impl.DirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.DomainBean;
import com.bradetec.mf.mgmtapi.config.impl.GenericComponentBean;
import com.bradetec.mf.mgmtapi.config.impl.HostManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.LoggerBean;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

import java.util.HashMap;
import java.util.List;

/**
 * The factory used to construct the MF management beans.
 * Each register... method passes the bean type information to the MgmtBeanFactory.
 * 
 * Deleting an AM bean deletes its backup first (if any), then the bean itself.
 * Deleting a backup AM bean removes the backup reference from its primary.
 * 
 * Deleting a directory service bean deletes its backup first (if any), then the bean itself and its folder.
 * Deleting a backup directory service bean deletes the primary's replication connection, removes the
 * backup and replication references and the replication parameters from the primary, then deletes
 * the backup bean and its folder.
 */
public class AbstractMFMgmtBeanFactory extends MgmtBeanFactory
{

    /**
     * All registrations run inside the constructor, after super(), so every type descriptor has
     * been handed to the base factory before any public method of the new instance can be called.
     * The order of the calls below is the order in which registerBean receives the types.
     */
    public AbstractMFMgmtBeanFactory ()
    {
        super();
        
        registerDomainBean();

        registerContainerBean();

        registerActivationDaemonBean();

        registerAgentManagerBean();

        registerBackupAgentManagerBean();

        registerDirectoryServiceBean();

        registerBackupDirectoryServiceBean();

        registerReplicationConnectionBean();

        registerComponentCollectionBean();

        registerContainerCollectionBean();

        registerCollectionsMonitorBean();

        registerAuthenticationDomainBean();

        registerAuthenticationUserBean();

        registerAuthenticationGroupBean();

        registerGenericComponentBean();

        registerHostManagerBean();
        
        registerLoggerBean();
    }


    //----------------------------------------------------------//
    //          Bean registration and retrieval methods         //
    //----------------------------------------------------------//

    
    private void registerDomainBean()
    {
    
        // Each registration builds its own raw HashMap and passes it to registerBean, filling the
        // same five keys for all seventeen types.
        HashMap properties = new HashMap();
        // This type literal is repeated in the list, load and create methods of the same type as
        // separate copies, so a rename has to touch each of them.
        properties.put("_TYPE", "MF_DOMAIN");
        // Every registration and every createBean call in this class uses this pair of version
        // strings, "105" and "8.5"; they are separate literals, so changing one place leaves the
        // others unchanged.
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", DomainBean.class);
        // Only the container, activation daemon, authentication domain, generic component and
        // logger types register Boolean.TRUE here; every other type registers Boolean.FALSE.
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    /**
     * Returns whatever listConfigElements gives for the domain type, without filtering or sorting.
     */
    public List getDomainBeanNames() throws MgmtException
    {
        return listConfigElements("MF_DOMAIN");

    }
    
    /**
     * For the domain type only listing, loading and saving are offered; the class has no create or
     * delete wrapper for it.
     */
    public IDomainBean getDomainBean (String domainBeanName) throws MgmtException {

        // A new bean object is built and bound to this factory on every call, so two loads of the
        // same name return two distinct objects.
        DomainBean domainBean = new DomainBean(this);
        
        // Any MgmtException from loadBean propagates, so the caller never receives a bean whose
        // load failed.
        domainBean.loadBean(domainBeanName, "MF_DOMAIN");

        return domainBean;
    }
    
        
    /**
     * Hands the bean to saveBean with no checks, unlike the two backup save methods.
     */
    public void saveDomainBean(IDomainBean domainBean) throws MgmtException
    {
        saveBean(domainBean);
    }

    private void registerContainerBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_CONTAINER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", ContainerBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.TRUE);
        registerBean(properties);
    }

    public List getContainerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_CONTAINER");

    }
    
    /**
     * Same load pattern as getDomainBean: a fresh ContainerBean bound to this factory, loaded by
     * name under the container type.
     */
    public IContainerBean getContainerBean (String containerBeanName) throws MgmtException {

        ContainerBean containerBean = new ContainerBean(this);
        
        containerBean.loadBean(containerBeanName, "MF_CONTAINER");

        return containerBean;
    }
    
        
    /**
     * Builds a new element from the given name, the container type and the shared version strings.
     */
    public IContainerBean createContainerBean (String containerBeanName) throws MgmtException {

        ContainerBean containerBean = new ContainerBean(this);
        
        // This method does not call saveBean; writing the new element goes through
        // saveContainerBean.
        containerBean.createBean(containerBeanName, "MF_CONTAINER", "105", "8.5");
        
        return containerBean;
    }
    
    public void saveContainerBean(IContainerBean containerBean) throws MgmtException
    {
        saveBean(containerBean);
    }
    
    /**
     * A single deleteBean call; no references to or from the container are followed.
     */
    public void deleteContainerBean(IContainerBean containerBean) throws MgmtException
    {
        deleteBean(containerBean);
    }

    private void registerActivationDaemonBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_ACTIVATION_DAEMON");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", ActivationDaemonBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.TRUE);
        registerBean(properties);
    }

    public List getActivationDaemonBeanNames() throws MgmtException
    {
        return listConfigElements("MF_ACTIVATION_DAEMON");

    }
    
    /**
     * Loads into a new ActivationDaemonBean; failures surface as the MgmtException thrown by
     * loadBean.
     */
    public IActivationDaemonBean getActivationDaemonBean (String activationDaemonBeanName) throws MgmtException {

        ActivationDaemonBean activationDaemonBean = new ActivationDaemonBean(this);
        
        activationDaemonBean.loadBean(activationDaemonBeanName, "MF_ACTIVATION_DAEMON");

        return activationDaemonBean;
    }
    
        
    /**
     * Returns the created bean without saving it; saving is a separate call to
     * saveActivationDaemonBean.
     */
    public IActivationDaemonBean createActivationDaemonBean (String activationDaemonBeanName) throws MgmtException {

        ActivationDaemonBean activationDaemonBean = new ActivationDaemonBean(this);
        
        activationDaemonBean.createBean(activationDaemonBeanName, "MF_ACTIVATION_DAEMON", "105", "8.5");
        
        return activationDaemonBean;
    }
    
    public void saveActivationDaemonBean(IActivationDaemonBean activationDaemonBean) throws MgmtException
    {
        saveBean(activationDaemonBean);
    }
    
    /**
     * A single deleteBean call with no reference handling.
     */
    public void deleteActivationDaemonBean(IActivationDaemonBean activationDaemonBean) throws MgmtException
    {
        deleteBean(activationDaemonBean);
    }

    private void registerAgentManagerBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_AGENT_MANAGER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", AgentManagerBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getAgentManagerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_AGENT_MANAGER");

    }
    
    public IAgentManagerBean getAgentManagerBean (String agentManagerBeanName) throws MgmtException {

        AgentManagerBean agentManagerBean = new AgentManagerBean(this);
        
        agentManagerBean.loadBean(agentManagerBeanName, "MF_AGENT_MANAGER");

        return agentManagerBean;
    }
    
        
    /**
     * Creates only a primary agent manager; a backup is created with createBackupAgentManagerBean
     * and cannot be saved until its primary reference attribute is readable.
     */
    public IAgentManagerBean createAgentManagerBean (String agentManagerBeanName) throws MgmtException {

        AgentManagerBean agentManagerBean = new AgentManagerBean(this);
        
        agentManagerBean.createBean(agentManagerBeanName, "MF_AGENT_MANAGER", "105", "8.5");
        
        return agentManagerBean;
    }
    
    public void saveAgentManagerBean(IAgentManagerBean agentManagerBean) throws MgmtException
    {
        saveBean(agentManagerBean);
    }
    
    /**
     * Trace with a linked backup: the backup is passed to deleteBackupAgentManagerBean, which
     * reads the primary back through the backup's own reference, removes
     * BACKUP_AM_CONFIG_ELEMENT_REF from it and deletes the backup; only then is the primary
     * deleted. With no backup, only that last step runs.
     */
    public void deleteAgentManagerBean(IAgentManagerBean agentManagerBean) throws MgmtException
    {
        IAgentManagerBean.IAMReferences amReferences = agentManagerBean.getConfigElementReferences();
        // With a null reference object the backup lookup is skipped and only the primary is
        // deleted.
        if(amReferences != null)
        {
            IMgmtBeanBase backupAM = null;
            try
            {
                // Any exception from resolving the backup reference is swallowed and leaves
                // backupAM null, so an unresolvable backup does not stop the primary from being
                // deleted.
                backupAM=amReferences.getBackupAmConfigElementRef();

            }
            catch(Exception e)
            {
                // ignore
            }
            // instanceof also rejects null, so this one test covers both the swallowed-exception
            // case and a reference that resolves to some other bean type.
            if(backupAM instanceof IBackupAgentManagerBean)
            {
                IBackupAgentManagerBean backupAgentManagerBean = (IBackupAgentManagerBean)backupAM;
                
                // A MgmtException from the backup deletion propagates out of this method, and the
                // primary is then left undeleted.
                deleteBackupAgentManagerBean(backupAgentManagerBean);

            }    
             
        }
        
        // The primary is deleted only after the backup path, which itself resolves and edits this
        // primary, has finished.
        deleteBean(agentManagerBean);

    }
    
    private void registerBackupAgentManagerBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_BACKUP_AGENT_MANAGER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", BackupAgentManagerBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getBackupAgentManagerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_BACKUP_AGENT_MANAGER");

    }
    
    /**
     * Same load pattern as for primaries, but under the backup type string.
     */
    public IBackupAgentManagerBean getBackupAgentManagerBean (String backupAgentManagerBeanName) throws MgmtException {

        BackupAgentManagerBean backupAgentManagerBean = new BackupAgentManagerBean(this);
        
        backupAgentManagerBean.loadBean(backupAgentManagerBeanName, "MF_BACKUP_AGENT_MANAGER");

        return backupAgentManagerBean;
    }
    
        
    /**
     * saveBackupAgentManagerBean rejects the returned bean until its PRIMARY_AM_CONFIG_ELEMENT_REF
     * attribute can be read.
     */
    public IBackupAgentManagerBean createBackupAgentManagerBean (String backupAgentManagerBeanName) throws MgmtException {

        BackupAgentManagerBean backupAgentManagerBean = new BackupAgentManagerBean(this);
        
        backupAgentManagerBean.createBean(backupAgentManagerBeanName, "MF_BACKUP_AGENT_MANAGER", "105", "8.5");
        
        return backupAgentManagerBean;
    }
    
    /**
     * Validates before saving: nothing reaches saveBean unless the primary reference attribute can
     * be read.
     */
    public void saveBackupAgentManagerBean(IBackupAgentManagerBean backupAgentManagerBean) throws MgmtException
    {
        // A null bean skips the check and is passed to saveBean as it is.
        if(backupAgentManagerBean != null)
        {
            IBackupAgentManagerBean.IAMReferences configElementReferences = backupAgentManagerBean.getConfigElementReferences();
            try
            {
                // Called only for the exception it may throw; the returned value is discarded.
                configElementReferences.getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
            }
            catch (MgmtException e)
            {
                // Only a MgmtException is rewrapped, with the original kept as the cause; other
                // exceptions leave the method unwrapped. In both cases saveBean is not reached.
                throw new MgmtException("The Primary Reference Attribute is not set for the Backup Agent Manager.", e);
            }
        }
        saveBean(backupAgentManagerBean);
    }
    
    /**
     * No null checks are made: the backup needs a reference object and a resolvable primary of
     * type IAgentManagerBean, or the method throws before anything is removed or deleted.
     */
    public void deleteBackupAgentManagerBean(IBackupAgentManagerBean backupAgentManagerBean) throws MgmtException
    {
        // Get the primary bean
        IBackupAgentManagerBean.IAMReferences amReferences = backupAgentManagerBean.getConfigElementReferences();
        // The primary is reached through the backup's own reference rather than passed in, so this
        // method works when called directly as well as from deleteAgentManagerBean.
        IAgentManagerBean primaryBean = (IAgentManagerBean) amReferences.getPrimaryAmConfigElementRef();
        // The removal below is made on the primary object returned here; this method does not call
        // saveAgentManagerBean on it.
        IAgentManagerBean.IAMReferences configElementReferences = primaryBean.getConfigElementReferences();
        // remove the reference in the primary
        configElementReferences.removeAttribute("BACKUP_AM_CONFIG_ELEMENT_REF");
        //delete the backup
        deleteBean(backupAgentManagerBean);
    }

    private void registerDirectoryServiceBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_DIRECTORY_SERVICE");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", DirectoryServiceBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getDirectoryServiceBeanNames() throws MgmtException
    {
        return listConfigElements("MF_DIRECTORY_SERVICE");

    }
    
    /**
     * A fresh DirectoryServiceBean per call, loaded by name under the directory service type.
     */
    public IDirectoryServiceBean getDirectoryServiceBean (String directoryServiceBeanName) throws MgmtException {

        DirectoryServiceBean directoryServiceBean = new DirectoryServiceBean(this);
        
        directoryServiceBean.loadBean(directoryServiceBeanName, "MF_DIRECTORY_SERVICE");

        return directoryServiceBean;
    }
    
        
    /**
     * Creates only a primary directory service; its backup and its replication connection are
     * separate beans with their own create methods.
     */
    public IDirectoryServiceBean createDirectoryServiceBean (String directoryServiceBeanName) throws MgmtException {

        DirectoryServiceBean directoryServiceBean = new DirectoryServiceBean(this);
        
        directoryServiceBean.createBean(directoryServiceBeanName, "MF_DIRECTORY_SERVICE", "105", "8.5");
        
        return directoryServiceBean;
    }
    
    public void saveDirectoryServiceBean(IDirectoryServiceBean directoryServiceBean) throws MgmtException
    {
        saveBean(directoryServiceBean);
    }
    
    /**
     * With a linked backup, deleteBackupDirectoryServiceBean runs first and edits the primary
     * before the primary bean and then its folder are removed; without one, only the name capture,
     * deleteBean and folder removal run.
     */
    public void deleteDirectoryServiceBean(IDirectoryServiceBean directoryServiceBean) throws MgmtException
    {
        // Delete the backup directory service, if any
        IDirectoryServiceBean.IDsReferencesType configElementReferences = directoryServiceBean.getConfigElementReferences();

        // A null reference object skips the backup lookup entirely.
        if(configElementReferences != null)
        {
            IMgmtBeanBase backupDS=null;
            
            try
            {
                // Exceptions from resolving the backup reference are swallowed, leaving backupDS
                // null so the instanceof test fails and the primary is still deleted.
                backupDS = configElementReferences.getBackupConfigElementRef();

            }
            catch(Exception e)
            {
                // ignore
            }
            // Null and references resolving to anything other than a backup directory service both
            // skip the cascade.
            if(backupDS instanceof IBackupDirectoryServiceBean)
            {
                IBackupDirectoryServiceBean backupDirectoryServiceBean = (IBackupDirectoryServiceBean)backupDS;
                
                deleteBackupDirectoryServiceBean(backupDirectoryServiceBean);

            }    
             
        }
        // The name is read before deleteBean so the folder path can still be derived from it
        // afterwards.
        String configBeanName = directoryServiceBean.getConfigBeanName();
        
        deleteBean(directoryServiceBean);
        
        // Keeps everything before the last '/': "dir/ds1/bean" becomes "dir/ds1". The name must
        // contain a '/'; with none, lastIndexOf returns -1 and substring throws
        // StringIndexOutOfBoundsException after the bean has already been deleted.
        configBeanName = configBeanName.substring(0,configBeanName.lastIndexOf('/'));
        
        // Runs only if deleteBean returned normally; an exception there leaves the folder in
        // place.
        deleteFolderPath(configBeanName);

    }
    
    private void registerBackupDirectoryServiceBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_BACKUP_DIRECTORY_SERVICE");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", BackupDirectoryServiceBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getBackupDirectoryServiceBeanNames() throws MgmtException
    {
        return listConfigElements("MF_BACKUP_DIRECTORY_SERVICE");

    }
    
    /**
     * Loads under the backup type literal, not the primary directory service one.
     */
    public IBackupDirectoryServiceBean getBackupDirectoryServiceBean (String backupDsBeanName) throws MgmtException {

        BackupDirectoryServiceBean backupDsBean = new BackupDirectoryServiceBean(this);
        
        backupDsBean.loadBean(backupDsBeanName, "MF_BACKUP_DIRECTORY_SERVICE");

        return backupDsBean;
    }
    
        
    /**
     * saveBackupDirectoryServiceBean rejects the returned bean until its
     * PRIMARY_CONFIG_ELEMENT_REF attribute can be read.
     */
    public IBackupDirectoryServiceBean createBackupDirectoryServiceBean (String backupDsBeanName) throws MgmtException {

        BackupDirectoryServiceBean backupDsBean = new BackupDirectoryServiceBean(this);
        
        backupDsBean.createBean(backupDsBeanName, "MF_BACKUP_DIRECTORY_SERVICE", "105", "8.5");
        
        return backupDsBean;
    }
    
    /**
     * Follows the same pattern as saveBackupAgentManagerBean: null skips the check, a
     * MgmtException from reading PRIMARY_CONFIG_ELEMENT_REF is rewrapped with it as the cause, and
     * saveBean runs only when the read succeeds.
     */
    public void saveBackupDirectoryServiceBean(IBackupDirectoryServiceBean backupDsBean) throws MgmtException
    {
        if(backupDsBean != null)
        {
            IBackupDirectoryServiceBean.IDsReferencesType configElementReferences = backupDsBean.getConfigElementReferences();
            try
            {
                configElementReferences.getReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            }
            catch (MgmtException e)
            {
                throw new MgmtException("The Primary Reference Attribute is not set for the Backup Directory Service.", e);
            }
        }
        saveBean(backupDsBean);
    }
    
    /**
     * Both lookups, the primary through this backup's reference and the replication connection
     * through the primary's references, happen before any attribute is removed or the backup
     * deleted. An exception at any step stops the method and leaves the later steps undone.
     */
    public void deleteBackupDirectoryServiceBean(IBackupDirectoryServiceBean backupDsBean) throws MgmtException
    {
        
        // Read up front so the folder path can be cut from it after the backup bean has been
        // deleted.
        String configBeanName = backupDsBean.getConfigBeanName();
        
        IBackupDirectoryServiceBean.IDsReferencesType configElementReferences = backupDsBean.getConfigElementReferences();

        // delete the primary's replication connection ( must do this before delete the config element reference )
        
        IDirectoryServiceBean primaryBean = (IDirectoryServiceBean) configElementReferences.getPrimaryConfigElementRef();
        
        // The primary must return a reference object; there is no null check before its attributes
        // are removed.
        IDirectoryServiceBean.IDsReferencesType primaryConfigElementReferences = primaryBean.getConfigElementReferences();

        // The cast requires the reference to resolve to a replication connection bean; any other
        // type throws ClassCastException before anything is deleted.
        IReplicationConnectionBean replicationConnectionBean = 
            (IReplicationConnectionBean) primaryConfigElementReferences.getReplicationConnectionsElementRef();
        
        // Goes through deleteReplicationConnectionBean, which is a plain deleteBean with no
        // reference handling of its own.
        deleteReplicationConnectionBean(replicationConnectionBean);
        
        // remove the reference in the primary
        primaryConfigElementReferences.removeAttribute("BACKUP_CONFIG_ELEMENT_REF");

        // remove the replication connection reference
        primaryConfigElementReferences.removeAttribute("REPLICATION_CONNECTIONS_ELEMENT_REF");
        
        // remove the replication parameters from the primary
        
        primaryBean.removeAttribute("REPLICATION_PARAMETERS");
        
        //delete the backup
        deleteBean(backupDsBean);

        // Same folder derivation as for primaries: "dir/backup/bean" becomes "dir/backup", and a
        // name without '/' throws after the bean is gone.
        configBeanName = configBeanName.substring(0,configBeanName.lastIndexOf('/'));
        
        // Removes only the backup's folder; when deleteDirectoryServiceBean is the caller, it
        // removes the primary's folder afterwards.
        deleteFolderPath(configBeanName);

    }
    
    private void registerReplicationConnectionBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_REPLICATION_CONNECTION");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", ReplicationConnectionBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getReplicationConnectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_REPLICATION_CONNECTION");

    }
    
    /**
     * Loads a replication connection by name; deleteBackupDirectoryServiceBean reaches one through
     * the primary's references instead.
     */
    public IReplicationConnectionBean getReplicationConnectionBean (String replicationConnectionBeanName) throws MgmtException {

        ReplicationConnectionBean replicationConnectionBean = new ReplicationConnectionBean(this);
        
        replicationConnectionBean.loadBean(replicationConnectionBeanName, "MF_REPLICATION_CONNECTION");

        return replicationConnectionBean;
    }
    
        
    /**
     * Returns an unsaved bean; linking it to a directory service through
     * REPLICATION_CONNECTIONS_ELEMENT_REF is not done here.
     */
    public IReplicationConnectionBean createReplicationConnectionBean (String replicationConnectionBeanName) throws MgmtException {

        ReplicationConnectionBean replicationConnectionBean = new ReplicationConnectionBean(this);
        
        replicationConnectionBean.createBean(replicationConnectionBeanName, "MF_REPLICATION_CONNECTION", "105", "8.5");
        
        return replicationConnectionBean;
    }
    
    public void saveReplicationConnectionBean(IReplicationConnectionBean replicationConnectionBean) throws MgmtException
    {
        saveBean(replicationConnectionBean);
    }
    
    /**
     * Used by deleteBackupDirectoryServiceBean as well as directly; it does not clear the
     * references a primary holds to the connection.
     */
    public void deleteReplicationConnectionBean(IReplicationConnectionBean replicationConnectionBean) throws MgmtException
    {
        deleteBean(replicationConnectionBean);
    }

    private void registerComponentCollectionBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_COMPONENT_COLLECTION");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", ComponentCollectionBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getComponentCollectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_COMPONENT_COLLECTION");

    }
    
    /**
     * A fresh ComponentCollectionBean per call, loaded under the component collection type.
     */
    public IComponentCollectionBean getComponentCollectionBean (String componentCollectionBeanName) throws MgmtException {

        ComponentCollectionBean componentCollectionBean = new ComponentCollectionBean(this);
        
        componentCollectionBean.loadBean(componentCollectionBeanName, "MF_COMPONENT_COLLECTION");

        return componentCollectionBean;
    }
    
        
    /**
     * Created but not saved; saveComponentCollectionBean writes it.
     */
    public IComponentCollectionBean createComponentCollectionBean (String componentCollectionBeanName) throws MgmtException {

        ComponentCollectionBean componentCollectionBean = new ComponentCollectionBean(this);
        
        componentCollectionBean.createBean(componentCollectionBeanName, "MF_COMPONENT_COLLECTION", "105", "8.5");
        
        return componentCollectionBean;
    }
    
    public void saveComponentCollectionBean(IComponentCollectionBean componentCollectionBean) throws MgmtException
    {
        saveBean(componentCollectionBean);
    }
    
    /**
     * A single deleteBean call with no references followed.
     */
    public void deleteComponentCollectionBean(IComponentCollectionBean componentCollectionBean) throws MgmtException
    {
        deleteBean(componentCollectionBean);
    }

    private void registerContainerCollectionBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_CONTAINER_COLLECTION");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", ContainerCollectionBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getContainerCollectionBeanNames() throws MgmtException
    {
        return listConfigElements("MF_CONTAINER_COLLECTION");

    }
    
    /**
     * Same load pattern, under the container collection type.
     */
    public IContainerCollectionBean getContainerCollectionBean (String containerCollectionBeanName) throws MgmtException {

        ContainerCollectionBean containerCollectionBean = new ContainerCollectionBean(this);
        
        containerCollectionBean.loadBean(containerCollectionBeanName, "MF_CONTAINER_COLLECTION");

        return containerCollectionBean;
    }
    
        
    /**
     * Not saved here; pass the result to saveContainerCollectionBean.
     */
    public IContainerCollectionBean createContainerCollectionBean (String containerCollectionBeanName) throws MgmtException {

        ContainerCollectionBean containerCollectionBean = new ContainerCollectionBean(this);
        
        containerCollectionBean.createBean(containerCollectionBeanName, "MF_CONTAINER_COLLECTION", "105", "8.5");
        
        return containerCollectionBean;
    }
    
    public void saveContainerCollectionBean(IContainerCollectionBean containerCollectionBean) throws MgmtException
    {
        saveBean(containerCollectionBean);
    }
    
    public void deleteContainerCollectionBean(IContainerCollectionBean containerCollectionBean) throws MgmtException
    {
        deleteBean(containerCollectionBean);
    }

    private void registerCollectionsMonitorBean()
    {
    
        HashMap properties = new HashMap();
        // The literal is MF_COLLECTION_MONITOR while the Java names say CollectionsMonitor; the
        // list, load and create methods below reuse this literal.
        properties.put("_TYPE", "MF_COLLECTION_MONITOR");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", CollectionsMonitorBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getCollectionsMonitorBeanNames() throws MgmtException
    {
        return listConfigElements("MF_COLLECTION_MONITOR");

    }
    
    /**
     * Loads under MF_COLLECTION_MONITOR into a new CollectionsMonitorBean.
     */
    public ICollectionsMonitorBean getCollectionsMonitorBean (String collectionsMonitorBeanName) throws MgmtException {

        CollectionsMonitorBean collectionsMonitorBean = new CollectionsMonitorBean(this);
        
        collectionsMonitorBean.loadBean(collectionsMonitorBeanName, "MF_COLLECTION_MONITOR");

        return collectionsMonitorBean;
    }
    
        
    /**
     * Creates under the same literal with the shared version strings; saving is a separate call.
     */
    public ICollectionsMonitorBean createCollectionsMonitorBean (String collectionsMonitorBeanName) throws MgmtException {

        CollectionsMonitorBean collectionsMonitorBean = new CollectionsMonitorBean(this);
        
        collectionsMonitorBean.createBean(collectionsMonitorBeanName, "MF_COLLECTION_MONITOR", "105", "8.5");
        
        return collectionsMonitorBean;
    }
    
    public void saveCollectionsMonitorBean(ICollectionsMonitorBean collectionsMonitorBean) throws MgmtException
    {
        saveBean(collectionsMonitorBean);
    }
    
    /**
     * A plain delete with no reference handling.
     */
    public void deleteCollectionsMonitorBean(ICollectionsMonitorBean collectionsMonitorBean) throws MgmtException
    {
        deleteBean(collectionsMonitorBean);
    }

    private void registerAuthenticationDomainBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_AUTHENTICATION_DOMAIN");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", AuthenticationDomainBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.TRUE);
        registerBean(properties);
    }

    public List getAuthenticationDomainBeanNames() throws MgmtException
    {
        return listConfigElements("MF_AUTHENTICATION_DOMAIN");

    }
    
    /**
     * Loads an authentication domain by name into a new bean bound to this factory.
     */
    public IAuthenticationDomainBean getAuthenticationDomainBean (String authenticationDomainBeanName) throws MgmtException {

        AuthenticationDomainBean authenticationDomainBean = new AuthenticationDomainBean(this);
        
        authenticationDomainBean.loadBean(authenticationDomainBeanName, "MF_AUTHENTICATION_DOMAIN");

        return authenticationDomainBean;
    }
    
        
    /**
     * Returns a new authentication domain that has not been saved.
     */
    public IAuthenticationDomainBean createAuthenticationDomainBean (String authenticationDomainBeanName) throws MgmtException {

        AuthenticationDomainBean authenticationDomainBean = new AuthenticationDomainBean(this);
        
        authenticationDomainBean.createBean(authenticationDomainBeanName, "MF_AUTHENTICATION_DOMAIN", "105", "8.5");
        
        return authenticationDomainBean;
    }
    
    public void saveAuthenticationDomainBean(IAuthenticationDomainBean authenticationDomainBean) throws MgmtException
    {
        saveBean(authenticationDomainBean);
    }
    
    /**
     * Deletes only the domain bean; the user and group types registered below get no handling
     * here.
     */
    public void deleteAuthenticationDomainBean(IAuthenticationDomainBean authenticationDomainBean) throws MgmtException
    {
        deleteBean(authenticationDomainBean);
    }

    /**
     * Authentication users are registered, but the class offers no list, load, create, save or
     * delete wrapper for them.
     */
    private void registerAuthenticationUserBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_AUTHENTICATION_USER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", AuthenticationUserBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    /**
     * Groups are likewise registered without any wrapper methods in this class.
     */
    private void registerAuthenticationGroupBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_AUTHENTICATION_GROUP");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", AuthenticationGroupBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    private void registerGenericComponentBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_GENERIC_COMPONENT");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", GenericComponentBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.TRUE);
        registerBean(properties);
    }

    public List getGenericComponentBeanNames() throws MgmtException
    {
        return listConfigElements("MF_GENERIC_COMPONENT");

    }
    
    /**
     * A fresh GenericComponentBean per call, loaded under the generic component type.
     */
    public IGenericComponentBean getGenericComponentBean (String genericComponentBeanName) throws MgmtException {

        GenericComponentBean genericComponentBean = new GenericComponentBean(this);
        
        genericComponentBean.loadBean(genericComponentBeanName, "MF_GENERIC_COMPONENT");

        return genericComponentBean;
    }
    
        
    /**
     * Created with the shared version strings and returned unsaved.
     */
    public IGenericComponentBean createGenericComponentBean (String genericComponentBeanName) throws MgmtException {

        GenericComponentBean genericComponentBean = new GenericComponentBean(this);
        
        genericComponentBean.createBean(genericComponentBeanName, "MF_GENERIC_COMPONENT", "105", "8.5");
        
        return genericComponentBean;
    }
    
    public void saveGenericComponentBean(IGenericComponentBean genericComponentBean) throws MgmtException
    {
        saveBean(genericComponentBean);
    }
    
    /**
     * A single deleteBean call.
     */
    public void deleteGenericComponentBean(IGenericComponentBean genericComponentBean) throws MgmtException
    {
        deleteBean(genericComponentBean);
    }

    private void registerHostManagerBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_HOST_MANAGER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", HostManagerBean.class);
        properties.put("_CAN_TEMPLATE", Boolean.FALSE);
        registerBean(properties);
    }

    public List getHostManagerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_HOST_MANAGER");

    }
    
    /**
     * Loads a host manager by name; any MgmtException from loadBean propagates.
     */
    public IHostManagerBean getHostManagerBean (String hostManagerBeanName) throws MgmtException {

        HostManagerBean hostManagerBean = new HostManagerBean(this);
        
        hostManagerBean.loadBean(hostManagerBeanName, "MF_HOST_MANAGER");

        return hostManagerBean;
    }
    
        
    /**
     * Returns an unsaved host manager bean; saveHostManagerBean writes it.
     */
    public IHostManagerBean createHostManagerBean (String hostManagerBeanName) throws MgmtException {

        HostManagerBean hostManagerBean = new HostManagerBean(this);
        
        hostManagerBean.createBean(hostManagerBeanName, "MF_HOST_MANAGER", "105", "8.5");
        
        return hostManagerBean;
    }
    
    public void saveHostManagerBean(IHostManagerBean hostManagerBean) throws MgmtException
    {
        saveBean(hostManagerBean);
    }
    
    /**
     * A plain delete with no references followed.
     */
    public void deleteHostManagerBean(IHostManagerBean hostManagerBean) throws MgmtException
    {
        deleteBean(hostManagerBean);
    }

    private void registerLoggerBean()
    {
    
        HashMap properties = new HashMap();
        properties.put("_TYPE", "MF_LOGGER");
        properties.put("_C_VERSION", "105");
        properties.put("_P_VERSION", "8.5");
        properties.put("_CLASS", LoggerBean.class);
        // The logger type is the last of the five in this class that register with the template
        // flag set.
        properties.put("_CAN_TEMPLATE", Boolean.TRUE);
        registerBean(properties);
    }

    public List getLoggerBeanNames() throws MgmtException
    {
        return listConfigElements("MF_LOGGER");

    }
    
    /**
     * A fresh LoggerBean per call, loaded under the logger type.
     */
    public ILoggerBean getLoggerBean (String loggerBeanName) throws MgmtException {

        LoggerBean loggerBean = new LoggerBean(this);
        
        loggerBean.loadBean(loggerBeanName, "MF_LOGGER");

        return loggerBean;
    }
    
        
    /**
     * Created with the shared version strings and not saved here.
     */
    public ILoggerBean createLoggerBean (String loggerBeanName) throws MgmtException {

        LoggerBean loggerBean = new LoggerBean(this);
        
        loggerBean.createBean(loggerBeanName, "MF_LOGGER", "105", "8.5");
        
        return loggerBean;
    }
    
    public void saveLoggerBean(ILoggerBean loggerBean) throws MgmtException
    {
        saveBean(loggerBean);
    }
    
    /**
     * A single deleteBean call with no reference handling.
     */
    public void deleteLoggerBean(ILoggerBean loggerBean) throws MgmtException
    {
        deleteBean(loggerBean);
    }


}
