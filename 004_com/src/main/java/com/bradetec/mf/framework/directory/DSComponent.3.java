package com.bradetec.mf.framework.directory;
import com.zenvenix.Storage;
import com.bradetec.mf.comm.IGlobalComponentListener;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IHandlerConstants;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.IValidationConstants;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.runtime.IFaultTolerantState;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.runtime.IStateController;
import com.bradetec.mf.common.runtime.IStateListener;
import com.bradetec.mf.common.runtime.IStateManager;
import com.bradetec.mf.common.runtime.NonRecoverableStateChangeException;
import com.bradetec.mf.common.runtime.RecoverableStateChangeException;
import com.bradetec.mf.common.view.INamingListener;
import com.bradetec.mf.framework.AbstractFrameworkComponent;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IGlobalFrameworkComponent;
import com.bradetec.mf.framework.agent.ContainerImpl;
import com.bradetec.mf.framework.agent.JMSConnectorServer;
import com.bradetec.mf.framework.elementversion.INotificationConsumer;
import com.bradetec.mf.framework.util.StateManager;
import com.bradetec.mx.util.IEmptyArray;
import com.bradetec.sdf.AbstractMFComponentTracing;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;

import javax.jms.JMSException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import progress.message.client.EUserAlreadyConnected;

public class DSComponent
  extends AbstractFrameworkComponent
  implements IGlobalFrameworkComponent, ILogger, IClassLoaderUtility, IValidationConstants, IHandlerConstants, IDebuggingMasks, IFaultTolerantDS, IGlobalComponentListener
{
  private short m_startState;
  
  private static boolean m_startActive;
  
  private ContainerImpl m_containerImpl;
  private String m_id;
  private String m_hostDir;
  private String m_domainName;
  private String m_encryptionPassword;
  private String m_hostDirDepricated;
  private DSStateHandler        m_replicationStateHandler;
  
  private String          m_faultToleranceRole = "";
  private String          m_partnerRole = "";
  private String          m_FTpartnerAddress;
  private boolean         m_backupFailoverReadOnly;
  
  private String m_uniqunessCallID;
  private boolean m_dsStarted;
  private boolean m_dsStartedAtLeasetOnce = false;
  private IDirectoryService m_ds;
  private Storage m_dsStorage;
  private Thread m_uniquenessCheckThread;
  private boolean m_uniquenessCallReceived;
  private boolean m_responseSent;
  private SubscriptionRegistry m_registry;
  private INotificationConsumer m_consumer;
  private DistributedLockManager m_lockManager;
  private IStateManager m_faultToleranceStateManager;
  private boolean m_isNotFaultTolerant;

  private boolean m_isBackup;
  
  private boolean m_allowFailover = true;
  
  private SdfMFTracingIntegration m_SdfMFTracingIntegration;

  private static final ArrayList ATTRIBUTE_INFOS;
  private static final ArrayList OPERATION_INFOS;
  private static final ArrayList NOTIFICATION_INFOS;
  
  private class SdfMFTracingIntegration
    extends AbstractMFComponentTracing
  {
    private boolean m_updateTraceLevelWasCalled = false;
    
    SdfMFTracingIntegration()
    {
      super("sonic.mf.ds", DSComponent.this.getTraceMaskValues());
      setTraceMask(new Integer(DSComponent.this.m_traceMask));
    }
    
    boolean wasUpdated()
    {
      return m_updateTraceLevelWasCalled;
    }
    
    public void updateTraceLevel(String doiIDNotUsed, HashMap parameters, StringBuffer buffer)
    {
      super.updateTraceLevel(doiIDNotUsed, parameters, buffer);
      
      // Set before forwarding, so every later configuration-driven setTraceMask call returns
      // early.
      m_updateTraceLevelWasCalled = true;
      DSComponent.this.setTraceMask(getCurrentMask(), true);
    }
  }
  
  public void setContainer(ContainerImpl containerImpl)
  {
    m_containerImpl = containerImpl;
  }
  
  public DSComponent()
  {
    clearDSState();
    clearDSAccessParameters();
    m_SdfMFTracingIntegration = new SdfMFTracingIntegration();
    m_SdfMFTracingIntegration.register();
    // m_startActive is static, so it is tested at most once per JVM until it becomes true, and it
    // then stays true for every later instance.
    if (!m_startActive)
    {
      m_startActive = testStartActive(true);
    }
  }
  
  private void clearDSAccessParameters()
  {
    m_id = null;
    m_hostDir = null;
    m_domainName = null;
    m_encryptionPassword = null;
    m_hostDirDepricated = null;
    
    m_dsStorage = null;
    m_replicationStateHandler = null;
  }
  
  /**
   * Holds the state of one running directory service and is cleared after every stop.
   * Configuration such as paths and password lives in clearDSAccessParameters and survives
   * failovers.
   */
  private void clearDSState()
  {
    m_uniquenessCheckThread = null;
    m_uniqunessCallID = null;
    m_consumer = null;
    m_ds = null;
    m_uniquenessCallReceived = false;
    m_responseSent = false;
    m_dsStarted = false;
    m_registry = null;
  }
  
  public String getTraceMaskValues()
  {
    // The directory service bits, from 16 upward, are appended after the base class mask
    // descriptions.
    return new StringBuilder().append(super.getTraceMaskValues()).append(",").append("16=startup,32=updates,64=pass,128=container access,256=configuration notifications,512=validation triggers,1024=all directory service access,2048=fault detection").toString();
  }
  
  public void setTraceMask(IAttributeSet dsAtts)
  {
    // A missing TRACE_MASK attribute counts as mask 0.
    Integer traceMaskObject = (Integer)dsAtts.getAttribute("TRACE_MASK");
    if (traceMaskObject == null) {
      traceMaskObject = new Integer(0);
    }
    setTraceMask(traceMaskObject);
  }
  
  public void setTraceMask(Integer traceMask)
  {
    setTraceMask(traceMask, false);
  }
  
  /**
   * Once SDF has changed the trace level, masks arriving from configuration (fromSDF false) are
   * ignored, so SDF keeps control. The SDF path skips pushing the mask back into SDF because SDF
   * already holds it.
   */
  private void setTraceMask(Integer traceMask, boolean fromSDF)
  {
    if (!fromSDF)
    {
      if (m_SdfMFTracingIntegration.wasUpdated()) {
        return;
      }
      m_SdfMFTracingIntegration.setTraceMask(traceMask);
    }
    super.setTraceMask(traceMask);
    if (m_ds != null) {
      m_ds.setTraceMask(traceMask);
    }
    setReplicationTracing(traceMask.intValue());
  }

  IStateManager getFaultToleranceStateManager()
  {
    return m_faultToleranceStateManager;
  }
  
  IFrameworkComponentContext getContext()
  {
    return m_frameworkContext;
  }
  
  void sendFTStateChange(boolean failover)
  {
    if (m_context == null) {
      return;
    }
    INotification notification = m_context.createNotification((short)0, INotification.SUBCATEGORY_TEXT[0], failover ? "Failover" : "RevertToStandby", 2);
    notification.setLogType((short)1);
    notification.setAttribute("FaultToleranceRole", m_faultToleranceRole);
    super.m_context.sendNotification(notification);
  }
  
  public String getFaultToleranceRole()
  {
    return m_faultToleranceRole;
  }
  
  public Short getFaultTolerantState()
  {
    return new Short(m_faultToleranceStateManager.getState(null));
  }
  
  public String getFaultTolerantStateString()
  {
    String storageState = null;
    if (m_replicationStateHandler != null) {
      storageState = m_replicationStateHandler.getStandbyStorageState();
    }
    // For example, the state text "Standby" with storage state "S" gives "Standby; S". Without a
    // replication handler or storage state only the state text is returned.
    storageState = storageState != null ? "; " + storageState : "";
    return IFaultTolerantState.STATE_TEXT[m_faultToleranceStateManager.getState(null)] + storageState;
  }
  
  public Boolean getAllowFailover()
  {
    // Returns null when the component is not fault tolerant, because the attribute does not apply.
    return m_isNotFaultTolerant ? null : new Boolean(m_allowFailover);
  }
  
  public void setAllowFailover(Boolean allowFailover)
  {
    if (m_isNotFaultTolerant) {
      throw new IllegalStateException("Setting of this attribute is not supported for a non-fault tolerant Directory Service");
    }
    boolean allow = allowFailover.booleanValue();
    if (allow != m_allowFailover)
    {
      // The change is logged only outside state 2, at level 3 when re-enabled and level 2 when
      // disabled.
      if (m_faultToleranceStateManager.getState(null) != 2) {
        super.m_context.logMessage("Failover " + (allow ? "reenabled" : "disabled"), allow ? 3 : 2);
      }
      m_allowFailover = allow;
    }
  }
  
  public String getGlobalID()
  {
    return "DIRECTORY SERVICE";
  }
  
  public MBeanAttributeInfo[] getAttributeInfos()
  {
    return (MBeanAttributeInfo[])ATTRIBUTE_INFOS.toArray(IEmptyArray.EMPTY_ATTRIBUTE_INFO_ARRAY);
  }
  
  public MBeanOperationInfo[] getOperationInfos()
  {
    return (MBeanOperationInfo[])OPERATION_INFOS.toArray(IEmptyArray.EMPTY_OPERATION_INFO_ARRAY);
  }
  
  public MBeanNotificationInfo[] getNotificationInfos()
  {
    return (MBeanNotificationInfo[])NOTIFICATION_INFOS.toArray(IEmptyArray.EMPTY_NOTIFICATION_INFO_ARRAY);
  }
  
  public void init(IComponentContext context)
  {
    super.init(context);
    readConfiguration(context);
    
    m_FTpartnerAddress = getPartnerAddress();
    try
    {
      if (m_isNotFaultTolerant)
      {
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, this);
        // Without fault tolerance the component takes both the role-less and the "PRIMARY"
        // registration at once. A fault-tolerant one registers only its role here and takes the
        // role-less registration when it moves to state 2.
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY", this);
      }
      else
      {
        StringBuffer sb = new StringBuffer();
        sb.append(IContainer.NEWLINE);
        sb.append(IContainer.NEWLINE);
        sb.append('\t');
        sb.append("Fault tolerant role \"").append(m_faultToleranceRole).append("\".");
        if (m_isBackup)
        {
          sb.append(IContainer.NEWLINE);
          sb.append('\t');
          sb.append("Start active is ").append(m_startActive ? "enabled." : "disabled.");
        }
        sb.append(IContainer.NEWLINE);
        super.m_context.logMessage(sb.toString(), 4);
        
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole, this);
      }
    }
    catch (Exception e)
    {
      Exception linkedException = null;
      if ((e instanceof JMSException)) {
        linkedException = ((JMSException)e).getLinkedException();
      }
      // Log messages are tagged with the fault-tolerance role only when fault tolerance is
      // configured.
      String msgPrefix = m_isNotFaultTolerant ? "" : '[' + m_faultToleranceRole + "] ";
      // An already-connected user on the linked JMS exception means another instance is running,
      // so the exit code is 5 rather than 9.
      if ((linkedException != null) && ((linkedException instanceof EUserAlreadyConnected)))
      {
        m_context.logMessage(msgPrefix + "Failed communications initialization (probably already running)", 1);
        
        m_container.shutdown(5);
      }
      else
      {
        m_context.logMessage(msgPrefix + "Failed communications initialization, trace follows...", e, 1);
        m_container.shutdown(9);
      }
    }
    if (m_isNotFaultTolerant)
    {
      m_container.setLocalDS(this);
      // The non-fault-tolerant manager starts in state 0 with no controllers, so the
      // fault-tolerance transitions never run for it.
      m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short)0);
    }
    else
    {
      super.m_context.logMessage(new StringBuilder().append("Initial state: \"").append(IFaultTolerantState.STATE_TEXT[1]).append('"').toString(), 3);
      
      m_faultToleranceStateManager = new StateManager(IFaultTolerantState.STATE_VALUES, (short)1);
      
      IStateController controller = null;
      
      controller = new ToStandbyStateController();
      // States 1 and 2 may move to 3 through ToStandbyStateController, and states 1 and 3 may move
      // to 2 through ToActiveStateController. So 2 is the state in which the directory service
      // runs and 3 the one in which it is stopped.
      m_faultToleranceStateManager.registerStateController(controller, (short)1, (short)3, null);
      m_faultToleranceStateManager.registerStateController(controller, (short)2, (short)3, null);
      
      controller = new ToActiveStateController();
      m_faultToleranceStateManager.registerStateController(controller, (short)1, (short)2, null);
      m_faultToleranceStateManager.registerStateController(controller, (short)3, (short)2, null);
      
      m_faultToleranceStateManager.registerStateListener(new StateListener(), null);
    }
    // The lock manager is created before the uniqueness call.
    m_lockManager = new DistributedLockManager(this, m_frameworkContext);
    
    makeGlobalComponentUniquenessCall();
  }
  
  private String getPartnerAddress()
  {
    StringBuffer partner = new StringBuffer();
    // Format "<domain>.<pseudo container ID for the partner role>:ID=DIRECTORY SERVICE".
    partner.append(getContext().getComponentName().getDomainName());
    partner.append('.');
    partner.append(JMSConnectorServer.getPseudoContainerID("DIRECTORY SERVICE", m_partnerRole));
    
    partner.append(':').append("ID=").append("DIRECTORY SERVICE");
    return partner.toString();
  }
  
  public synchronized void start()
  {
    if (super.m_state == 3) {
      return;
    }
    
    if (!m_isNotFaultTolerant)
    {
      try
      {
        openStorageForReplication();
      }
      catch (Throwable t)
      {
        // Records the failure so the wait loop below also triggers shutdown.
        m_startState = 3;
        shutdown(t.getMessage(), new Integer(4));
      }
      super.start();
      // A fault-tolerant start blocks, rechecking every second, until the state manager leaves
      // initial state 1. It gives up if the container is closing and shuts down if opening storage
      // failed.
      synchronized (m_faultToleranceStateManager)
      {
        while (m_faultToleranceStateManager.getState(null) == 1)
        {
          try
          {
            m_faultToleranceStateManager.wait(1000L);
          }
          catch (InterruptedException localInterruptedException) {}
          if (m_container.isClosing())
          {
            return;
          }
          if (m_startState == 3) {
            shutdown(null, new Integer(4));
          }
        }
      }
    }
    else
    {
      // The order is start, announce, then super.start, then subscriptions, so subscriptions are
      // made only against a running service.
      if (startDirectoryService(super.m_context) == 3) {
        shutdown(null, new Integer(4));
      }
      announceDirectoryServiceIsAvailable(m_startState == 2, false);
      
      super.start();
      
      makeConfigChangeSubscriptions();
    }
  }
  
  public synchronized void stop()
  {
    if (super.m_state == 1) {
      return;
    }
    if (m_isNotFaultTolerant)
    {
      stopDirectoryService(false);
    }
    else
    {
      if (m_replicationStateHandler != null) {
        m_replicationStateHandler.close();
      }
      // In standby no directory service or storage is open, so only the replication handler is
      // closed.
      if (m_faultToleranceStateManager.getState(null) == 2)
      {
        m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
        
        stopDirectoryService(false);
        if (m_dsStorage != null) {
          m_dsStorage.close();
        }
        m_dsStorage = null;
      }
    }
    super.stop();
  }
  
  public void destroy()
  {
    // The role-less registration is removed here even if it was never added.
    m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
    if (m_isNotFaultTolerant) {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", "PRIMARY");
    } else {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", m_faultToleranceRole);
      if (m_replicationStateHandler != null) {
        m_replicationStateHandler.close();
      }
    }
    stopDirectoryService(false);
    if (m_dsStorage != null) {
      m_dsStorage.close();
    }
    m_dsStorage = null;
    m_lockManager.cleanup();
    super.destroy();
  }
  
  public class ToActiveStateController
    implements IStateController
  {
    public boolean changeState()
      throws NonRecoverableStateChangeException, RecoverableStateChangeException
    {
      if (startDirectoryService(DSComponent.super.m_context) == 3) {
        throw new NonRecoverableStateChangeException("Directory Service startup failure");
      }
      try
      {
        // The role-less registration is held only while in state 2. It is dropped on the way to
        // standby and on stop.
        m_container.addGlobalComponentSupport("DIRECTORY SERVICE", null, DSComponent.this);
      }
      catch (Exception e)
      {
        m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
        m_context.logMessage("Failed communications initialization, trace follows...", e, 1);
        
        m_container.shutdown(9);
      }
      m_container.setLocalDS(DSComponent.this);
      announceDirectoryServiceIsAvailable(m_startState == 2, true);
      return true;
    }
  }
  
  public class ToStandbyStateController
    implements IStateController
  {
    public boolean changeState()
      throws NonRecoverableStateChangeException
    {
      m_container.removeGlobalComponentSupport("DIRECTORY SERVICE", null);
      
      // The local directory service reference is cleared before the service is closed, and the
      // close is forced with close(false).
      m_container.setLocalDS(null);
      
      stopDirectoryService(true);
      return true;
    }
  }
  
  public class StateListener
    implements IStateListener
  {
    public void stateChanging(short currentState, short intendedState) {}
    
    public void stateChanged(short previousState, short currentState)
    {
      switch (previousState)
      {
      case 2: 
        if (currentState == 3)
        {
          m_context.logMessage(new StringBuilder().append("Reverting to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 2);
          
          sendFTStateChange(false);
        }
        break;
      case 3: 
        if (currentState == 2)
        {
          String stateString = IFaultTolerantState.STATE_TEXT[currentState];
          if ((m_backupFailoverReadOnly) && (m_isBackup)) {
            stateString = new StringBuilder().append(stateString).append(" (Read Only)").toString();
          }
          m_context.logMessage(new StringBuilder().append("Failover to state: \"").append(stateString).append('"').toString(), 2);
          
          sendFTStateChange(true);
        }
        break;
      case 1: 
        switch (currentState)
        {
        case 3: 
          m_context.logMessage(new StringBuilder().append("Transition to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 3);
          
          break;
        case 2: 
          m_context.logMessage(new StringBuilder().append("Transition to state: \"").append(IFaultTolerantState.STATE_TEXT[currentState]).append('"').toString(), 3);
        }
        break;
      }
      // Subscriptions are renewed on every entry into state 2, whatever the previous state was.
      if (currentState == 2) {
        makeConfigChangeSubscriptions();
      }
    }
    
    public void stateChangeFailed(short currentState, short intendedState) {}
  }
  
  private short startDirectoryService(IComponentContext contex)
  {
    // m_startState is 0 while starting, 3 on failure, 1 on the first successful start and 2 when
    // the directory service has already run once in this component.
    m_startState = 0;
    // Captured before the start attempt, so a restart after a failover is told apart from the very
    // first start.
    boolean restarted = m_dsStartedAtLeasetOnce;
    try
    {
      Hashtable directoryEnv = new Hashtable();
      directoryEnv.put("STORAGE_TYPE_ATTRIBUTE", "PSE_STORAGE");
      if (m_hostDirDepricated != null) {
        directoryEnv.put("FS_HOST_DIRECTORY_ATTRIBUTE", m_hostDirDepricated);
      }
      if (m_hostDir != null) {
        directoryEnv.put("HOST_DIRECTORY_ATTRIBUTE", m_hostDir);
      }
      // An empty password is left out of the environment the same way as a null one.
      if ((m_encryptionPassword != null) && (m_encryptionPassword.length() != 0)) {
        directoryEnv.put("PASSWORD", m_encryptionPassword);
      }
      DirectoryServiceFactory factory = new DirectoryServiceFactory(directoryEnv);
      IFrameworkComponentContext context = (IFrameworkComponentContext)super.m_context;
      m_ds = factory.createDirectoryServiceInContainer(m_domainName, context, this, context);
      
      // 10800000 ms is 3 hours.
      m_registry = new SubscriptionRegistry(10800000L, (IPersistSubscribers)m_ds);
      m_consumer = m_ds.subscribeAll(new DSListener());
      m_ds.subscribeNaming(new DSNamingListener());
      // A backup configured for read-only failover serves read-only unless start-active is set.
      if ((m_isBackup) && (m_backupFailoverReadOnly) && (!m_startActive)) {
        m_ds.setReadOnly();
      }
      readHierarchicalTypes();
    }
    catch (Exception e)
    {
      m_context.logMessage("Directory Service failure, trace follows...", e, 1);
      
      m_startState = 3;
      return m_startState;
    }
    // Goes through setTraceMask, which hands the mask to the new m_ds and to replication tracing
    // unless SDF has already taken over the mask.
    setTraceMask(super.getTraceMask());
    
    m_dsStarted = true;
    m_dsStartedAtLeasetOnce = true;
    
    m_startState = (restarted ? (short)2 : (short)1);
    return m_startState;
  }
  
  private void readHierarchicalTypes()
    throws DirectoryServiceException
  {
    HashMap hierarchicalTypes = new HashMap();
    
    // The element names from every subdirectory are used as both key and value, so a name found in
    // two directories is kept once.
    IDirIdentity[] dirs = m_ds.listDirectories("/mx/hierarchicalTypes/");
    for (int i = 0; i < dirs.length; i++)
    {
      IElement[] types = m_ds.getAllElements(dirs[i].getName(), false);
      for (int j = 0; j < types.length; j++)
      {
        IElement type = types[j];
        String elName = type.getIdentity().getName();
        hierarchicalTypes.put(elName, elName);
      }
    }
    m_ds.setHierarchicalTypes(hierarchicalTypes);
  }
  
  private void stopDirectoryService(boolean force)
  {
    // Repeated calls are no-ops. m_dsStarted is cleared before closing, so a close that throws is
    // not retried, and clearDSState is then skipped.
    if (!m_dsStarted) {
      return;
    }
    if (m_uniquenessCheckThread != null) {
      // Stops a pending uniqueness check so it does not outlive the service it checks.
      m_uniquenessCheckThread.interrupt();
    }
    m_dsStarted = false;
    
    m_consumer.close();
    try
    {
      m_registry.close();
      if (force) {
        m_ds.close(false);
      } else {
        m_ds.close();
      }
    }
    catch (Exception e)
    {
      throw createMFRuntimeException(e);
    }
    clearDSState();
  }
  
  private class DSNamingListener
    implements INamingListener
  {
    public void onNotification(INamingNotification notification)
    {
      // A single notification is wrapped in a list so both paths share one handler.
      ArrayList notifications = new ArrayList();
      notifications.add(notification);
      onNotifications(notifications);
    }
    
    public void onNotifications(ArrayList notifications)
    {
      ArrayList renameNotifications = new ArrayList();
      // Fills renameNotifications and returns the containers that must receive the renamings.
      HashSet interestedContainers = DSComponent.this.updateLogicalRegistry(notifications, renameNotifications);
      
      DSComponent.this.sendLogicalRenamings(renameNotifications, (String[])interestedContainers.toArray(IEmptyArray.EMPTY_STRING_ARRAY));
      
      INotification fsNotification = DSComponent.this.m_context.createNotification((short)3, INotification.SUBCATEGORY_TEXT[3], "Naming", 4);
      
      fsNotification.setLogType((short)0);
      fsNotification.setAttribute("Elements", notifications);
      
      m_context.sendNotification(fsNotification);
    }
  }
}
