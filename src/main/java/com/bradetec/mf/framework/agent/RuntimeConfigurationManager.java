/*
 * Keeps runtime configuration elements for one container, each keyed by a path built from the
 * container's canonical name plus an id and a type. Reads try an in-memory table first, then the
 * config cache, then the Directory Service, and fall back to a new empty element. Writes and
 * deletes update the table and cache at once. Unless the caller asks for cache only, they also
 * queue a task on a shared list. A DSUpdater thread, started by the constructor, takes tasks off
 * that list one at a time in arrival order. Each task retries until it reaches the Directory
 * Service or the container starts closing.
 */
package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.MFRuntimeException;
import com.bradetec.mf.common.config.AttributeSetTypeException;
import com.bradetec.mf.common.config.ConfigException;
import com.bradetec.mf.common.config.IAttributeList;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.ReadOnlyException;
import com.bradetec.mf.common.dirconfig.DirectoryDoesNotExistException;
import com.bradetec.mf.common.dirconfig.ElementFactory;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mf.framework.directory.storage.ParentDirDoesNotExistException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

final class RuntimeConfigurationManager
{
  private ContainerImpl             m_container;
  private IConfigCache              m_configCache;
  private ContainerDS               m_directory;
  
  /**
   * In-memory copies keyed by config ID (the element identity name); consulted before the cache on
   * every read.
   */
  private Hashtable                 m_runtimeConfigurations = new Hashtable();
  /**
   * Pending Directory Service tasks in FIFO order; the list is also the monitor shared by the
   * enqueuing methods and DSUpdater.
   */
  private ArrayList                 m_queuedDSUpdateTasks = new ArrayList();
    
  private static final String       DS_RUNTIME_TYPE = "MF_RUNTIME";
  private static final String       DS_RUNTIME_TYPE_VERSION = "2.0";
  
  RuntimeConfigurationManager(ContainerImpl container, IConfigCache configCache, ContainerDS directory)
  {
    m_container = container;
    m_configCache = configCache;
    m_directory = directory;
    
    // The thread starts as soon as the manager is built, and its name reads m_container, so the
    // fields must be assigned first.
    DSUpdater dsUpdater = new DSUpdater();
    dsUpdater.start();
  }
  
  IDirElement getRuntimeConfiguration(String id, String type, boolean useCacheOnly)
  {
    // For example canonical name "C", id "x" and type "y" give "/_MFRuntime/C/x/y".
    String configID = "/_MFRuntime/" + m_container.getContainerIdentity().getCanonicalName() + '/' + id + '/' + type;
    IDirElement runtimeConfiguration =  (IDirElement)m_runtimeConfigurations.get(configID);
    if(runtimeConfiguration == null)
    {
      try
      {
        runtimeConfiguration = (IDirElement)m_configCache.getCacheView().getElement(configID);
      }
      catch (CacheClosedException ex)
      {
        // A closed cache yields an empty element that is not stored anywhere; being non-null, it
        // also skips the directory lookup below.
        runtimeConfiguration = ElementFactory.createElement(configID,DS_RUNTIME_TYPE,DS_RUNTIME_TYPE_VERSION);
      }
    }
              
    if(runtimeConfiguration == null)
    {
      if(useCacheOnly)
      {
        // Cache-only callers never reach the directory: the empty element goes to the table and
        // cache only.
        runtimeConfiguration = ElementFactory.createElement(configID,DS_RUNTIME_TYPE,DS_RUNTIME_TYPE_VERSION);
        
        setRuntimeConfiguration(runtimeConfiguration, useCacheOnly);
      }
      else if(m_container.getConnectorServer().isConnected())
      {
        // The thread's user ID is saved here and restored in the finally block, because the
        // directory read runs as "Administrator" on execution threads.
        String currentUserID = TaskScheduler.getCurrentUserID();
        try
        {
          if(TaskScheduler.isExecutionThread())
            ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID("Administrator");
          
          runtimeConfiguration = (IDirElement)m_directory.getElementForUpdate(configID);
        }
        catch(MFRuntimeException ex)
        {
          Throwable cause = ex.getCause();
          // A missing directory or a timeout is treated as "no element" without logging; other
          // failures are logged unless the container is closing.
          if(cause == null || (!(cause instanceof DirectoryDoesNotExistException) && !ContainerUtil.isCausedByTimeout(cause)))
          {
            if(!m_container.isClosing())
              m_container.logMessage(id, "Unexpected failure while obtaining any enabled " + type + " from the Directory Service, trace follows...", cause != null ? cause : ex, 2);
          }
        }
        catch(Exception ex)
        {
          if(!m_container.isClosing())
            m_container.logMessage(id, "Unexpected failure while obtaining any enabled " + type + " from the Directory Service, trace follows...", ex, 2);
        }
        finally
        {
          if(TaskScheduler.isExecutionThread())
            ((TaskScheduler.ExecutionThread)Thread.currentThread()).setUserID(currentUserID);
        }
      }
    }
    
    // Reached when nothing was found or the read failed. The new empty element is stored locally
    // only, so it is not queued for the directory.
    if(runtimeConfiguration == null)
    {
      runtimeConfiguration = ElementFactory.createElement(configID,DS_RUNTIME_TYPE,DS_RUNTIME_TYPE_VERSION);
      setRuntimeConfiguration(runtimeConfiguration, true);
    }
      
    runtimeConfiguration.getAttributes().getAttributes();
    
    // Callers get a writable clone, so their edits do not touch the stored instance until they
    // pass it to setRuntimeConfiguration.
    return (IDirElement)runtimeConfiguration.createWritableClone();
  }
  
  void setRuntimeConfiguration(IDirElement element, boolean useCacheOnly)
  {
    // The cache is updated synchronously; the directory write happens later on the DSUpdater
    // thread.
    setRuntimeConfigurationInCache(element);
    if(!useCacheOnly)
      queueSetRuntimeConfigurationInDS(element);
  }
  
  private void setRuntimeConfigurationInCache(IDirElement runtimeConfiguration) 
  {
    try
    {                          
      m_runtimeConfigurations.put(runtimeConfiguration.getIdentity().getName(), runtimeConfiguration);
      
      try
      {
        // The old element is deleted before the new one is set. A missing parent directory is
        // ignored, and other delete failures are logged but the set is still attempted.
        m_configCache.deleteElement(runtimeConfiguration.getIdentity().getName());
      }
      catch(Throwable t)
      {
        if(t.getCause() != null && t.getCause() instanceof ParentDirDoesNotExistException)
          ;
        else
          m_container.logMessage(null, "Cache failure, trace follows...", t, 2);
      }
      
      // Failures of setElement are dropped silently; the table already holds the new element.
      m_configCache.setElement(runtimeConfiguration);
    }
    catch(VersionOutofSyncException ex)
    {
    }
    catch(CacheClosedException ex)
    {
    }
    catch(PersistentCacheException ex)
    {
    }
  }
  
  private void queueSetRuntimeConfigurationInDS(IDirElement runtimeConfiguration) 
  {
    String configID = runtimeConfiguration.getIdentity().getName();
    // The task carries its own clone, so later changes the caller makes to the element do not
    // alter what is written.
    RuntimeConfigurationManager.SetRuntimeConfigurationInDSTask setRuntimeConfigurationInDSTask = new RuntimeConfigurationManager.SetRuntimeConfigurationInDSTask(configID, (IDirElement)runtimeConfiguration.createWritableClone());    
    synchronized(m_queuedDSUpdateTasks)
    {  
      Iterator dsUpdateTasks = m_queuedDSUpdateTasks.iterator();
      while(dsUpdateTasks.hasNext())
      {
        RuntimeConfigurationManager.DSUpdateTask dsUpdateTask = (RuntimeConfigurationManager.DSUpdateTask)dsUpdateTasks.next();
        // An earlier queued set for the same ID is dropped; delete tasks stay. Queue [Set A,
        // Delete A] plus a new Set A becomes [Delete A, Set A].
        if((dsUpdateTask instanceof SetRuntimeConfigurationInDSTask) && dsUpdateTask.configID.equals(configID))
          dsUpdateTasks.remove();
      }

      m_queuedDSUpdateTasks.add(setRuntimeConfigurationInDSTask);
      // Wakes DSUpdater if it is waiting on the list.
      m_queuedDSUpdateTasks.notify();
    }
  }
  
  void deleteRuntimeConfiguration(String configID, boolean useCacheOnly)
  {
    deleteRuntimeConfigurationInCache(configID);
    if(!useCacheOnly)
      queueDeleteRuntimeConfigurationInDS(configID);
  }
  
  private void deleteRuntimeConfigurationInCache(String configID) 
  {
    // The table entry goes first, so reads stop returning it even if the cache delete fails.
    m_runtimeConfigurations.remove(configID);
    
    try
    {
      m_configCache.deleteElement(configID);
    }
    catch(Throwable t)
    {
      if(t.getCause() != null && t.getCause() instanceof ParentDirDoesNotExistException)
        ;
      else
        m_container.logMessage(null, "Cache failure, trace follows...", t, 2);
    }
  }
  
  private void queueDeleteRuntimeConfigurationInDS(String configID) 
  {
    RuntimeConfigurationManager.DeleteRuntimeConfigurationInDSTask deleteRuntimeConfigurationInDSTask = new RuntimeConfigurationManager.DeleteRuntimeConfigurationInDSTask(configID);
    synchronized(m_queuedDSUpdateTasks)
    {  
      Iterator dsUpdateTasks = m_queuedDSUpdateTasks.iterator();
      while(dsUpdateTasks.hasNext())
      {
        RuntimeConfigurationManager.DSUpdateTask dsUpdateTask = (RuntimeConfigurationManager.DSUpdateTask)dsUpdateTasks.next();
        // Only an earlier delete for the same ID is dropped, keeping the order relative to queued
        // sets.
        if((dsUpdateTask instanceof DeleteRuntimeConfigurationInDSTask) && dsUpdateTask.configID.equals(configID))
          dsUpdateTasks.remove();
      }

      m_queuedDSUpdateTasks.add(deleteRuntimeConfigurationInDSTask);
      m_queuedDSUpdateTasks.notify();
    }
  }
  
  private final class SetRuntimeConfigurationInDSTask extends DSUpdateTask
  {
    IDirElement localRuntimeConfiguration;
    
    private SetRuntimeConfigurationInDSTask(String configID, IDirElement localRuntimeConfiguration)
    {
      super(configID);
      this.localRuntimeConfiguration = localRuntimeConfiguration;
    }
    
    public void run()
    {
      // Polls every 500 ms while disconnected. A timeout retries at once without sleeping. Other
      // exceptions outside MFRuntimeException fall through to the sleep and retry; any other
      // MFRuntimeException is printed and the task ends.
      while(!m_container.isClosing())
      {
        if(m_container.getConnectorServer().isConnected())
        {
          try
          {
            try
            {
              // try to get the Runtime Configuration from the Directory Service
              IDirElement runtimeConfigurationFromDS = (IDirElement)m_directory.getElementForUpdate(localRuntimeConfiguration.getIdentity().getName());

              // If the directory has no element, the local clone is written as is. Otherwise the
              // directory copy's attributes are replaced and the copy is written back through
              // doneUpdate.
              if(runtimeConfigurationFromDS == null)
                m_directory.setElement(localRuntimeConfiguration);
              else
              {
                cloneRuntimeonfiguration(runtimeConfigurationFromDS, localRuntimeConfiguration);
                m_directory.setElement(runtimeConfigurationFromDS.doneUpdate());
              }
            }
            catch(MFRuntimeException ex)
            {
              Throwable cause = ex.getCause();
              if(cause instanceof DirectoryDoesNotExistException)
                m_directory.setElement(localRuntimeConfiguration);
              else if(ContainerUtil.isCausedByTimeout(cause))
                continue;
              else
                ex.printStackTrace();
            }

            return;
          }catch(Exception e){}
        }
        
        try
        {
          Thread.sleep(500);
        }
        catch(Exception ex)
        {
        }
      }
    }
    
    /**
     * Every attribute of the directory element is deleted first, so attributes removed locally do
     * not survive. The local attributes are then copied in.
     */
    private void cloneRuntimeonfiguration(IDirElement runtimeConfigurationFromDS, IElement localRuntimeConfiguration) 
    {
      IAttributeSet fromDS = runtimeConfigurationFromDS.getAttributes();
      IAttributeSet toDS = localRuntimeConfiguration.getAttributes();
      
      try
      {
        Iterator attributeNames = fromDS.getAttributes().keySet().iterator();
        while(attributeNames.hasNext())
          fromDS.deleteAttribute((String)attributeNames.next());
          
        // cloneAttributeSet takes the target first, so fromDS receives the local values here.
        cloneAttributeSet(fromDS, toDS);
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
      }
    }
    
    /**
     * Recursive deep copy: nested sets and lists are created afresh in the target, and every other
     * value is set by key.
     */
    private void cloneAttributeSet(IAttributeSet to, IAttributeSet from) throws ReadOnlyException, AttributeSetTypeException, ConfigException
    {
      Iterator copyAttributes = from.getAttributes().entrySet().iterator();
      while(copyAttributes.hasNext())
      {
        Map.Entry entry = (Map.Entry)copyAttributes.next();
        Object value = entry.getValue();
        
        
        if(value instanceof IAttributeSet)
        {
          IAttributeSet set = to.createAttributeSet((String)entry.getKey());
          cloneAttributeSet(set, (IAttributeSet)value);
        }
        else if(value instanceof IAttributeList)
        {
          IAttributeList list = to.createAttributeList((String)entry.getKey());
          cloneAttributeList(list, (IAttributeList)value);        
        }
        else
          to.setObjectAttribute((String)entry.getKey(), value);
      }        
    }
    
    /**
     * Items are appended in source order, with nested sets and lists recreated through the same
     * recursion.
     */
    private void cloneAttributeList(IAttributeList to, IAttributeList from) throws ReadOnlyException, AttributeSetTypeException, ConfigException
    {
      Iterator copyItems = from.getItems().iterator();
      while(copyItems.hasNext())
      {
        Object value = copyItems.next();
        
        if(value instanceof IAttributeSet)
        {
          IAttributeSet set = to.addNewAttributeSetItem();
          cloneAttributeSet(set, (IAttributeSet)value);
        }
        else if(value instanceof IAttributeList)
        {
          IAttributeList list = to.addNewAttributeListItem();
          cloneAttributeList(list, (IAttributeList)value);        
        }
        else
          to.addObjectItem(value);
      }        
    }
  }
  
  private final class DeleteRuntimeConfigurationInDSTask extends DSUpdateTask
  {
    private DeleteRuntimeConfigurationInDSTask(String configID)
    {
      super(configID);
    }
    
    public void run()
    {
      while(!m_container.isClosing())
      {
        if(m_container.getConnectorServer().isConnected())
        {
          try
          {
            try
            {
              // Success, or any non-timeout MFRuntimeException (printed), ends the task through
              // the return below.
              m_directory.deleteElement(super.configID);

            }
            catch(MFRuntimeException ex)
            {
              Throwable cause = ex.getCause();
              if(ContainerUtil.isCausedByTimeout(cause))
                continue;
              else
                ex.printStackTrace();
            }

            return;
          }catch(Exception e){}
        }
        
        try
        {
          Thread.sleep(500);
        }
        catch(Exception ex){}
      }
    }
  }
  
  private abstract class DSUpdateTask implements Runnable
  {
    /**
     * Read by the enqueuing methods to drop superseded tasks for the same ID.
     */
    private String configID;
    
    private DSUpdateTask(String configID)
    {
      this.configID = configID;
    }
  }
  
  private final class DSUpdater extends Thread
  {
    private DSUpdater()
    {
      super("Runtime configuration updater [" + m_container.getContainerIdentity().getCanonicalName() + ']');
      // A non-daemon thread keeps the JVM alive until the container reports it is closing.
      super.setDaemon(false);
    }
    
    public void run()
    {
      while(!m_container.isClosing())
      {
        DSUpdateTask dsUpdateTask = null;
        synchronized(m_queuedDSUpdateTasks)
        {
          if(m_queuedDSUpdateTasks.size() == 0)
          {
            try
            {
              // The 250 ms timeout rechecks isClosing even if no notify arrives.
              m_queuedDSUpdateTasks.wait(250);  
            }
            catch(InterruptedException ex) 
            {
            }
          }
          else
            dsUpdateTask = (DSUpdateTask)m_queuedDSUpdateTasks.remove(0);
        }
        
        if(dsUpdateTask != null)
        {
          // Runs outside the lock so new tasks can be queued meanwhile. Tasks run one at a time,
          // so a task that keeps retrying delays every later one.
          dsUpdateTask.run();
        }
      }
    }
  }
}
