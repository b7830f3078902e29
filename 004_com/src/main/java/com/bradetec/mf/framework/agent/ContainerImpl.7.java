package com.bradetec.mf.framework.agent;

import com.bradetec.mf.comm.IConnectionListener;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.MFServiceNotActiveException;
import com.bradetec.mf.common.Version;
import com.bradetec.mf.common.config.IAttributeSet;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.impl.Element;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IContainerIdentity;
import com.bradetec.mf.framework.agent.cache.CacheClosedException;
import com.bradetec.mf.framework.agent.cache.IConfigCache;
import com.bradetec.mf.framework.agent.cache.IConfigCacheView;
import com.bradetec.mf.framework.agent.cache.PersistentCacheException;
import com.bradetec.mx.util.ServiceMaintainer;
import com.bradetec.sdf.IShutdown;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Random;

public final class ContainerImpl implements IConnectionListener, IShutdown {
    private IConfigCache m_configCache;
    private IConfigCacheView m_configCacheView;

    private IContainerIdentity m_containerIdentity;

    private JMSConnectorServer m_connector;
    
    private boolean m_configureFromCache;

    private Thread m_designatedReconcileThread = null;
    private Object m_reconcileLock = new Object();
    private boolean m_dsNotInitiallyAccessible;

    private ServiceMaintainer m_dsTemporaryMonitor;
    
    private Object m_dsTemporaryMonitorLock = new Object();

    private long m_lastTimeWeSubscribed = 0L;

    private boolean m_recentReconcileSucessful = false;
    private Random m_random;

    Agent m_agent;
    LocalFileManager m_fileManager;

    private ContainerDS m_directory;
    private boolean m_isBooted = false;
    private boolean m_isClosing = false;
    
    private boolean m_skippedDSReconciliation = false;

    private boolean m_useLocalCacheLogged = false;

    /**
     * Several threads may call this, but only the most recent caller is the designated one. An
     * earlier caller that finds it has been replaced stops without subscribing. Any outcome other
     * than a subscription ends in the finally block, which restarts the temporary monitor.
     */
    private void reconcileCache() {
    	
    	if (m_isClosing) {
    		return;
    	}
    	
    	if (m_configCache == null) {
    		return;
    	}
    	
    	ServiceMaintainer oldTemporaryMonitor = null;
    	synchronized (m_reconcileLock) {
            // Taking the designation makes an older reconcile still in progress drop its results
            // at its next ownership check.
            m_designatedReconcileThread = Thread.currentThread();
        }

        // logTrace shows when reconcile is started ...
        if (((m_agent.m_traceMask & 0x200) > 0)) {
        	logMessage(null, "Reconcile local configuration cache with Directory Service...", 7);
        }

        boolean boolSubscribed = false;

        m_recentReconcileSucessful = false;
        
        try {
        	if (!m_skippedDSReconciliation && m_configureFromCache) {
        		// configured to start from the cache: skip the first reconcile and
        		// continue as if the Directory Service timed out
        		m_skippedDSReconciliation = true;
                throw new InvokeTimeoutException("bradetec.mf.configureFromCache is set ");
        	}

        	if (m_configCacheView.getDSBackupVersion()==null) {
        		// seed the backup value when the cache has none stored
        		m_configCache.setDSBackupVersion(getBackupTimestampFromDS());
        	}

        	if (m_isBooted) {
        		// Only reconciles after boot are delayed; the first one at startup runs at once.
        		Thread.sleep(1500L);
        	}

        	reconcileCacheWithDS();

        	// reconcileCacheWithDS may have returned early because another thread took over.
        	// Returning here leaves boolSubscribed false, so the finally block takes the failure
        	// path.
        	synchronized (m_reconcileLock) {
        		if (m_designatedReconcileThread!=Thread.currentThread()) {
        			return; // we are not the one.
        		}
        	}

        	setupInterestInLogicalName();

            boolSubscribed = true;
            m_recentReconcileSucessful = true;
            // reconcile was successful, remember time of subscribe ...
            m_lastTimeWeSubscribed = System.currentTimeMillis();
        }
        catch(VersionOutofSyncException ve) {
        	logMessage(null, ve, 1);
        	// An out-of-sync version or a persistent cache failure is fatal: it is logged and the
        	// container shuts down.
        	shutdown(4);
        }
        catch(PersistentCacheException cve) {
        	logMessage(null, cve, 1);
        	shutdown(4);
		}
        catch(CacheClosedException ce) {
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	else {
        		logMessage(null, ce, 1);
        		// Outside of closing, this becomes an Error so it is not caught by callers that
        		// catch Exception; the finally block still runs first.
        		throw new Error(ce.toString());
        	}
		}
        catch (Exception e) {
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	else if (containsTimeout(e) || e instanceof MFServiceNotActiveException){
        		// Timeouts, including the forced one for configureFromCache, and an inactive DS
        		// leave the container running from its local cache.
        		m_dsNotInitiallyAccessible = true;
        		configuringFromCache();
        		
        		// the Directory Service is unavailable; wait a bit before going on
        		long frequency = m_connector.getRequestTimeout();
        		if (frequency > 60000) {
        			// if request timeout is very large, don't wait that long
        			frequency = 1000 * 60;
        		}
        		
        		if (m_random == null) {
        			// seeded per container so that containers don't all call
    	            // the DS at the same time
        			m_random = new Random(m_containerIdentity.getContainerName().hashCode());
    	        }
        		
        		// now for some math to figure out how long to wait...
                double random = m_random.nextGaussian() + 1;

                if (random>0) {
                	try {
                		Thread.sleep( (long)(random * ((frequency)/4)) );
                	}
                	catch (InterruptedException ie) {}
                }
        	}
        	else {
        		logMessage(null, e, 1);
        		throw new Error(e.toString());
        	}
        }
        finally {
            if( ((m_agent.m_traceMask & 0x200) > 0) ) {
                if( boolSubscribed )
                	logMessage(null, "...reconcile complete", 7);
                else
                	logMessage(null, "...reconcile failed", 7);
            }
        	
            if (boolSubscribed) {
            	if (m_useLocalCacheLogged) {        		
            		m_useLocalCacheLogged = false;
            		
            		logMessage(null, "Directory Service available, reconciled local cache", 3);
            	}
            }
        	else {
        		// on failure, start a new thread that tries to reestablish
        		// DS connectivity and restore normal operations

        		// make sure only 1 monitoring thread runs
        		synchronized (m_dsTemporaryMonitorLock) {
        			if (m_dsTemporaryMonitor != null) {
        				// kill it
        				oldTemporaryMonitor = m_dsTemporaryMonitor;
        				m_dsTemporaryMonitor = null;
        			}
				}
        		if (oldTemporaryMonitor != null) {
        			oldTemporaryMonitor.close();
        		}
        		synchronized (m_dsTemporaryMonitorLock) {
        			// Check again: another thread may have started a monitor between the two
        			// locked blocks.
        			if (m_dsTemporaryMonitor == null) {
        				startDSTemporaryMonitoringThread();
        			}
				}
        	}

            synchronized (m_reconcileLock) {
            	// Clear the designation only if it is still ours, so a newer thread's claim stays
            	// intact.
            	if (m_designatedReconcileThread==Thread.currentThread()) {
            		m_designatedReconcileThread = null;
            	}
			}

        }
    }

    /**
     * Runs rounds until neither existing nor new elements need another pass. Names handled in a
     * round go into processedIds, which getAllIdentities uses when building the identities sent in
     * later rounds. The logical map is sent only until one round's corrections are applied.
     */
    private void reconcileCacheWithDS()
        throws VersionOutofSyncException, PersistentCacheException, CacheClosedException {

        String container = m_containerIdentity.getCanonicalName();
        Long dsBackupVersion = m_configCacheView.getDSBackupVersion();

        boolean retry = false;

        boolean reconcileExistingElements = true;
        boolean reconcileNewElements = true;
        boolean reconcileLogicalMap = true;

        ArrayList processedIds = new ArrayList();

        while (reconcileExistingElements || reconcileNewElements) {

            if (retry && ((m_agent.m_traceMask & 0x200) > 0)) {
                logMessage(null, "Calling reconcileCache() again...", 7);
            }

            IElementIdentity[] identities = m_configCacheView.getAllIdentities(processedIds);
            ArrayList includeIds = new ArrayList();
            ArrayList nonDSFiles = new ArrayList();
            for (int i=0;i<identities.length;i++) {
            	IElementIdentity id = identities[i];
            	
            	IElement el = m_configCacheView.getElement(id.getName());
            	// Non-DS files are never sent as identities, and their names are also removed from
            	// the logical map.
            	if (m_fileManager.isNonDSFile(el)){
            		nonDSFiles.add(id);
            	} else {
	            	String[] nameComponents = identities[i].getNameComponents();
	            	if (! identities[i].getType().equals("_MF_CI_CONFIG_ID_TYPE")) {
	            		// Skips an element only when its name starts with _MFRuntime and ends with
	            		// one of the two subscription names; every other element is sent.
	            		if ( (! nameComponents[0].equals("_MFRuntime")) 
	            				|| ((! nameComponents[nameComponents.length-1].equals("externalNotificationSubscriptions"))
	        				     && (! nameComponents[nameComponents.length-1].equals("internalNotificationSubscriptions")))){
	            			// don't read in subscription information from directory; internal to the container
	            			includeIds.add(identities[i]);
	            		}
	            	}
            	}
            }
            identities = (IElementIdentity[])includeIds.toArray(new IElementIdentity[includeIds.size()]);
            
            String[] directories = m_configCacheView.getAllInterestDirs();
            
            HashMap allAcceptedChanges = null;
            if (reconcileExistingElements) {
                // While existing elements are reconciled, an empty map is sent; otherwise null.
                allAcceptedChanges = new HashMap();
            }
            // No directories to send is passed as null, never as an empty array.
            if (!reconcileNewElements || directories.length==0) {
                directories = null;
            }

            HashMap logicalMap = null;
            if (reconcileLogicalMap) {
            	
                logicalMap = m_configCacheView.getStorageToLogicalMap();
                
                for (int i=0;i<nonDSFiles.size();i++){
                	IElementIdentity id = (IElementIdentity)nonDSFiles.get(i);
                	String elName = id.getName();
                	if (logicalMap.get(elName) != null) {
                		// non-DS file names are not sent to the Directory Service
                		logicalMap.remove(elName);
                	}
                }
            }

            // Ownership and closing are checked again just before the remote call, because
            // building the request may take time.
            synchronized (m_reconcileLock) {
            	if (m_designatedReconcileThread!=Thread.currentThread()) {
            		return; // we are not the one.
            	}
			}
            
        	if (m_isClosing) {
        		return; // we are closing
        	}

            if (((m_agent.m_traceMask & 0x200) > 0) && (((m_agent.m_traceMask & 1) > 0))) {
                logMessage(null, "Calling reconcileCache() with "
                                  + (identities==null?"<null>":Integer.toString(identities.length))
                                  	+ " identities, "
                                  + (allAcceptedChanges==null?"<null>":Integer.toString(allAcceptedChanges.size()))
                                  	+ " deletedConfigurations, "
                                  + (directories==null?"<null>":Integer.toString(directories.length))
                                  	+ " directories, "
                                  + (logicalMap==null?"<null>":Integer.toString(logicalMap.size()))
                                  	+ " map entries", 
                                  7);
            }

            // result[0] holds modified elements, result[1] added elements (possibly wrapped in
            // envelopes), and result[2] the logical map corrections. A null in [0] or [1] ends
            // that kind of reconciliation.
            Object[] result = m_directory.reconcileCache(
                                      container,
                                      Version.VERSION_INFO,
                                      dsBackupVersion,
									  identities,
									  allAcceptedChanges,
									  directories,
									  logicalMap);

            if (((m_agent.m_traceMask & 0x200) > 0) && ((m_agent.m_traceMask & 1) > 0)) {
                logMessage(null, "reconcileCache() returned "
                                  + (result[0]==null?"<null>":Integer.toString(((Object[])result[0]).length))
                                  	+ " modified elements, "
                                  + (result[1]==null?"<null>":Integer.toString(((Object[])result[1]).length))
                                  	+ " added elements, "
                                  + (result[2]==null?"<null>":Integer.toString(((HashMap)result[2]).size()))
                                  	+ " map updates" , 
                                  7);
            }
            
        	if (m_isClosing) {
        		return; // we are closing
        	}
        	
            // retry only controls the trace message at the top of the next round.
            retry = true;
            
            
            synchronized (m_reconcileLock) {
            	if (m_designatedReconcileThread==Thread.currentThread()) {
        
		            boolean callAgain = false;
		            if (reconcileExistingElements) {
		                if (result[0]==null) {
		                    reconcileExistingElements = false;
		                }
		                else {
		                    callAgain = false;

		                    // Modified elements are applied one parent directory at a time. If any
		                    // group's update returns true, another round of existing elements
		                    // follows.
		                    HashMap groups = Element.groupByParentDir((IDirElement[])result[0]);
		                    Iterator iterator = groups.values().iterator();

		                    while (iterator.hasNext()) {
		                        ArrayList group = (ArrayList)iterator.next();
		                        IDirElement[] elementGroup = new IDirElement[group.size()];
		                        Iterator each = group.iterator();
		                        while (each.hasNext()) {
		                            IDirElement el = (IDirElement)each.next();
		                            processedIds.add(el.getIdentity().getName());
		                        }
		                        group.toArray(elementGroup);
		                        if (updateConfigElements(elementGroup)) {
		                            callAgain = true;
		                        }
		                    }
		                    reconcileExistingElements = callAgain;
		                }
		            }

		            if (reconcileNewElements) {
		                if (result[1]==null) {
		                    reconcileNewElements = false;
		                }
		                else if (((Object[])result[1]).length==0) {
		                    // no new elements
		                    continue;
		                }
		                else {
		                    callAgain = false;
		                    
		                    for (int i=0; i<((Object[])result[1]).length; i++) {
		                        IDirElement currentElement = (IDirElement)((Object[])result[1])[i];
		                        if (currentElement instanceof IEnvelope) {
		                            IEnvelope envelope = (IEnvelope)currentElement;
		                            // An RNF property on an envelope asks for another round of new
		                            // elements. The inner element is unwrapped before it is
		                            // cached.
		                            if (envelope.getProperty("RNF")!=null) {
		                                callAgain = true;
		                            }
		                            currentElement = (IDirElement)envelope.getEnvelopedElement();
		                        }
		                        
		                        cacheAndReportElement(currentElement, true, false);
		                        processedIds.add(currentElement.getIdentity().getName());
		                    }

		                    if (callAgain) {
		                        reconcileNewElements = true;
		                    }
		                    else {
		                        reconcileNewElements = false;
		                    }
		                }
		            }

		            if (reconcileLogicalMap) {
		                // Corrections are applied once; later rounds send no logical map.
		                m_configCacheView.applyCorrections((HashMap)result[2]);
		                reconcileLogicalMap = false;
		            }
            	}
            	else {
            		return; // we are not the one.
            	}
			}
        }
    }

    /**
     * Archives are loaded for all components before any component is loaded, extensions before
     * regular ones. The shared failure set carries archive failures into the later steps.
     */
    private void loadAllConfiguredComponents(IAttributeSet containerAttrs) {
    	HashSet componentsWithArchiveFailures = new HashSet();

    	Object[] extensionComponents = null;
        Object[] regularComponents = null;
        
        IAttributeSet extensionComponentsAttrs = (IAttributeSet)containerAttrs.getAttribute("EXTENSIONS");
        if (extensionComponentsAttrs!=null) {
            // Each array entry is a Map.Entry from the attribute map.
            extensionComponents = extensionComponentsAttrs.getAttributes().entrySet().toArray();
            loadComponentArchives(extensionComponents, true, componentsWithArchiveFailures);
        }
        
        IAttributeSet regularComponentsAttrs = (IAttributeSet)containerAttrs.getAttribute("COMPONENTS");
        if (regularComponentsAttrs!=null) {
            regularComponents = regularComponentsAttrs.getAttributes().entrySet().toArray();
            loadComponentArchives(regularComponents, false, componentsWithArchiveFailures);
        }

        if (extensionComponentsAttrs!=null) {
            // Each component set is passed twice, first with true and then with false as the third
            // argument.
            loadConfiguredComponents(extensionComponents, true, true, componentsWithArchiveFailures);
            loadConfiguredComponents(extensionComponents, true, false, componentsWithArchiveFailures);
        }

        if (regularComponentsAttrs!=null) {
            loadConfiguredComponents(regularComponents, false, true, componentsWithArchiveFailures);
            loadConfiguredComponents(regularComponents, false, false, componentsWithArchiveFailures);
        }
    }
}
