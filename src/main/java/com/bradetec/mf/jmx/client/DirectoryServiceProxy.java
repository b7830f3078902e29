/*
 * Forwards directory-service requests to a remote MBean. Each operation packs its arguments into
 * an Object array, names their classes in a matching String array, and calls invoke on the
 * IRemoteMBeanServer for the ObjectName given at construction. Failures pass through mapException,
 * which peels nested target exceptions by reflection. They are then rethrown as recognised
 * directory or permission exceptions, or wrapped in ProxyRuntimeException. Up to three JMX
 * listeners feed change, file-system and naming notifications to registered handlers. Stream blobs
 * travel in pieces of up to 1000000 bytes, and the retry variants loop until a failure is not a
 * timeout.
 */
package com.bradetec.mf.jmx.client;

import com.bradetec.mf.comm.ConnectTimeoutException;
import com.bradetec.mf.comm.InvokeTimeoutCommsException;
import com.bradetec.mf.comm.InvokeTimeoutException;
import com.bradetec.mf.common.IBlobSource;
import com.bradetec.mf.common.IDSTransaction;
import com.bradetec.mf.common.IDirectoryAdminService;
import com.bradetec.mf.common.IDirectoryFileSystemService;
import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.config.IBlob;
import com.bradetec.mf.common.config.IChunkedBlobStreamer;
import com.bradetec.mf.common.config.IDeltaElement;
import com.bradetec.mf.common.config.IElement;
import com.bradetec.mf.common.config.IElementChange;
import com.bradetec.mf.common.config.IElementChangeHandler;
import com.bradetec.mf.common.config.IElementDeleteNotification;
import com.bradetec.mf.common.config.IElementIdentity;
import com.bradetec.mf.common.config.IEnvelope;
import com.bradetec.mf.common.config.IFolderDeleteNotification;
import com.bradetec.mf.common.config.IIdentity;
import com.bradetec.mf.common.config.INameChangeHandler;
import com.bradetec.mf.common.config.INamingNotification;
import com.bradetec.mf.common.config.INextVersionToken;
import com.bradetec.mf.common.config.IRenameNotification;
import com.bradetec.mf.common.config.LogicalStorageNameMapper;
import com.bradetec.mf.common.config.impl.Blob;
import com.bradetec.mf.common.config.impl.DSTransaction;
import com.bradetec.mf.common.config.query.AttributeName;
import com.bradetec.mf.common.config.query.Query;
import com.bradetec.mf.common.config.query.QueryBatch;
import com.bradetec.mf.common.dirconfig.DirectoryServiceException;
import com.bradetec.mf.common.dirconfig.IDeltaDirElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mf.common.dirconfig.IDirIdentity;
import com.bradetec.mf.common.dirconfig.InvalidXMLException;
import com.bradetec.mf.common.dirconfig.VersionOutofSyncException;
import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.common.security.ConfigurePermissionDeniedException;
import com.bradetec.mf.common.security.IManagementPermission;
import com.bradetec.mf.common.security.IManagementSecurityConfigurator;
import com.bradetec.mf.common.security.InvalidManagementPermissionException;
import com.bradetec.mf.common.security.ManagementPermissionDeniedException;
import com.bradetec.mf.common.util.ZipUtils;
import com.bradetec.mf.common.view.IDeltaView;
import com.bradetec.mf.common.view.IView;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;
import com.bradetec.mx.util.IEmptyArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.management.InstanceNotFoundException;
import javax.management.ListenerNotFoundException;
import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * One instance serves as admin service, file-system service, chunked blob streamer, blob source
 * and security configurator. The blob-returning methods pass this same instance to each Blob they
 * build, so those objects refer back to this proxy. Apart from the server reference and MBean
 * name, the only state is the listeners, the handler collections and the name cache.
 */
public final class DirectoryServiceProxy
	implements IDirectoryAdminService, IDirectoryFileSystemService, IChunkedBlobStreamer, IBlobSource,IManagementSecurityConfigurator
{
	/**
	 * Remote MBean server through which every remote call travels. It is also probed by reflection
	 * for getTraceMask and logMessage, and the code tolerates either one being absent.
	 */
	private IRemoteMBeanServer m_server;
	/**
	 * Name of the directory-service MBean. Every invoke and every listener registration targets
	 * it, and getDomain derives its answer from its domain part.
	 */
	private ObjectName m_dsName;
	
	/**
	 * Listener for storage change notifications, or null when none is registered. The create and
	 * destroy methods use that null test as their guard, and both are synchronized on this.
	 */
	private NotificationListener m_changeNotificationListener;
	/**
	 * File-system change listener, managed the same way as m_changeNotificationListener but driven
	 * by the FS handler collections.
	 */
	private NotificationListener m_FSChangeNotificationListener;
	/**
	 * Naming listener. It is created by the first registerNameChangeHandler call and removed when
	 * the naming handler set becomes empty.
	 */
	private NotificationListener m_namingListener;
			
	/**
	 * Handlers that receive every storage change regardless of element name. The register and
	 * unregister methods lock this set's monitor before touching it or the listener.
	 */
	private HashSet m_globalChangeHandlers   = new HashSet();
	/**
	 * Global file-system change handlers. They are locked and managed like m_globalChangeHandlers
	 * but feed handleFSElementChange.
	 */
	private HashSet m_globalFSChangeHandlers = new HashSet();
	
	/**
	 * Naming handlers. Once the name cache exists, this set includes the StorageLogicalMapHandler
	 * added by setupNamingCache. Its monitor also guards m_logicalStorageMap in every method that
	 * reads or changes the cache.
	 */
	private HashSet m_nameChangeHandlers     = new HashSet();
	
	/**
	 * Maps an element name to the HashSet of handlers interested only in that element. Entries are
	 * removed once their set empties, so a map size of zero means no named handlers remain.
	 */
	private HashMap m_elementChangeHandlers   = new HashMap();
	/**
	 * Per-path file-system handlers, keyed by the elementPath passed at registration. Empty sets
	 * are removed the same way as in m_elementChangeHandlers.
	 */
	private HashMap m_FSElementChangeHandlers = new HashMap();
	
	/* change notification type used for configuration management */
	private static final String CONFIG_CHANGE_NOTIFICATION_TYPE   = "configuration.storage.Change";
	/**
	 * These type strings do two jobs. They filter each listener registration, and each listener
	 * rechecks them on delivery. They must equal what the server emits, or no handler is ever
	 * called.
	 */
	private static final String CONFIG_FSCHANGE_NOTIFICATION_TYPE = "configuration.storage.FSChange";
	private static final String CONFIG_NAMING_NOTIFICATION_TYPE   = "configuration.storage.Naming";			
			
	/**
	 * Cache of logical and storage name pairs. It stays null until the first logicalToStorage or
	 * storageToLogical call builds it through setupNamingCache.
	 */
	private LogicalStorageNameMapper m_logicalStorageMap = null;

	/**
	 * Only stores the two references. No listener is registered and nothing is fetched until a
	 * handler registers or a naming lookup runs.
	 */
	public DirectoryServiceProxy(IRemoteMBeanServer server, ObjectName dsName)
	{
		m_server = server;
		m_dsName = dsName;
	}

	/**
	 * Idempotent: it returns at once when a listener exists, so any number of handler
	 * registrations share one JMX registration. Being synchronized on this pairs it with the
	 * synchronized(this) blocks in the unregister methods.
	 */
	private synchronized void createChangeNotificationListener()
	{
		if (m_changeNotificationListener != null)
		{
			return;
		}

		// The anonymous listener rechecks the type even though the filter admits only this one. It
		// then reads the element array stored under the "Elements" attribute and hands it to
		// handleElementChange on whatever thread delivers the notification.
		m_changeNotificationListener = new NotificationListener() 
		{
			public void handleNotification(Notification notification, Object handback)
			{
				if (notification.getType().equals(CONFIG_CHANGE_NOTIFICATION_TYPE))
				{
					// The cast assumes the server delivers its own INotification type. A plain JMX
					// Notification would raise ClassCastException inside the listener, and no
					// handler would run.
					INotification mfNotification = (INotification)notification;
					IBasicElement[] elements = (IBasicElement[])mfNotification.getAttributes().get(
					    "Elements");
					
					DirectoryServiceProxy.this.handleElementChange(elements);
				}
			}
		};

		// With only this type enabled, file-system and naming notifications from the same MBean
		// are not passed to this listener.
		NotificationFilterSupport filter = new NotificationFilterSupport();
		filter.enableType(CONFIG_CHANGE_NOTIFICATION_TYPE);

		// register as a listener
		try 
		{
			// The handback is null because the listener never reads it. If the MBean is not
			// registered, the exception is swallowed and the field keeps the new listener, so
			// later calls return early without trying to register again.
			m_server.addNotificationListener(m_dsName, m_changeNotificationListener, filter, null);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
	}

	/**
	 * Same pattern as createChangeNotificationListener for file-system changes. The listener hands
	 * "Elements" arrays of FSChange notifications to handleFSElementChange.
	 */
	private synchronized void createFSChangeNotificationListener()
	{
		if (m_FSChangeNotificationListener != null)
		{
			return;
		}

		m_FSChangeNotificationListener = new NotificationListener() 
		{
			public void handleNotification(Notification notification, Object handback)
			{
				// The type is compared again inside the listener, so a notification that gets past
				// the filter with another type is ignored.
				if (notification.getType().equals(CONFIG_FSCHANGE_NOTIFICATION_TYPE))
				{
					INotification mfNotification = (INotification)notification;
					IBasicElement[] elements = (IBasicElement[])mfNotification.getAttributes().get(
					    "Elements");
					
					DirectoryServiceProxy.this.handleFSElementChange(elements);
				}
			}
		};

		NotificationFilterSupport filter = new NotificationFilterSupport();
		filter.enableType(CONFIG_FSCHANGE_NOTIFICATION_TYPE);

		// register as a listener
		try 
		{
			// A missing MBean is swallowed here too, leaving the field set.
			m_server.addNotificationListener(m_dsName, m_FSChangeNotificationListener, filter, null);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
	}
	
	/**
	 * Creates the single naming listener if absent. Naming notifications carry an ArrayList of
	 * INamingNotification objects under "Elements", not an element array, which is why they need
	 * their own dispatcher.
	 */
	private synchronized void createNamingNotificationListener()
	{
		if (m_namingListener != null)
		{
			return;
		}

		m_namingListener = new NotificationListener() 
		{
			public void handleNotification(Notification notification, Object handback)
			{
				if (notification.getType().equals(CONFIG_NAMING_NOTIFICATION_TYPE))
				{
					INotification mfNotification = (INotification)notification;
					ArrayList notifications = (ArrayList)mfNotification.getAttributes().get(
					    "Elements");
					
					DirectoryServiceProxy.this.handleNamingChange(notifications);
				}
			}
		};

		NotificationFilterSupport filter = new NotificationFilterSupport();
		filter.enableType(CONFIG_NAMING_NOTIFICATION_TYPE);

		// register as a listener
		try 
		{
			// Registration failure for a missing MBean is ignored, as in the other two create
			// methods.
			m_server.addNotificationListener(m_dsName, m_namingListener, filter, null);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
	}
	
	/**
	 * Removes the listener from the MBean and clears the field even when the server reports the
	 * MBean or listener missing. That way a later registration builds and registers a fresh
	 * listener.
	 */
	private synchronized void destroyChangeNotificationListener()
	{
		if (m_changeNotificationListener == null)
		{
			return;
		}

		try 
		{
			m_server.removeNotificationListener(m_dsName, m_changeNotificationListener);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
		catch (ListenerNotFoundException lnfe) 
		{
		}
		m_changeNotificationListener = null;
	}

	/**
	 * File-system variant of destroyChangeNotificationListener. The field is cleared whether or
	 * not the removal succeeded.
	 */
	private synchronized void destroyFSChangeNotificationListener()
	{
		if (m_FSChangeNotificationListener == null)
		{
			return;
		}

		try 
		{
			m_server.removeNotificationListener(m_dsName, m_FSChangeNotificationListener);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
		catch (ListenerNotFoundException lnfe) 
		{
		}
		m_FSChangeNotificationListener = null;
	}
	
	/**
	 * Naming variant. It runs only from unregisterNameChangeHandler, once the naming handler set
	 * is empty.
	 */
	private synchronized void destroyNameChangeNotificationListener()
	{
		if (m_namingListener == null)
		{
			return;
		}

		try 
		{
			m_server.removeNotificationListener(m_dsName, m_namingListener);
		}
		catch (InstanceNotFoundException infe) 
		{
		}
		catch (ListenerNotFoundException lnfe) 
		{
		}
		m_namingListener = null;
	}
	
	/**
	 * Adds to the global set and makes sure the change listener exists. It takes the set's monitor
	 * first and then, through the synchronized create method, the monitor of this, the same order
	 * the unregister path uses. Adding a handler that is already present leaves the set unchanged.
	 */
	public void registerElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalChangeHandlers)
		{
			m_globalChangeHandlers.add(handler);
			createChangeNotificationListener();
		}
	}

	public void registerElementChangeHandler(String elementName, IElementChangeHandler handler)
	{
		synchronized (m_elementChangeHandlers)
		{
			// A name seen for the first time gets a new set. For an existing set, the put
			// afterwards just stores the same object again.
			HashSet handlers = (HashSet)m_elementChangeHandlers.get(elementName);
			if (handlers == null)
			{
				handlers = new HashSet();
			}
			handlers.add(handler);

			m_elementChangeHandlers.put(elementName, handlers);
			createChangeNotificationListener();
		}
	}

	/**
	 * Removes the handler, then drops the change listener only if neither global nor per-name
	 * handlers remain. Example: with one global handler and one handler on element X, removing the
	 * global one keeps the listener alive for X.
	 */
	public void unregisterElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalChangeHandlers)
		{
			m_globalChangeHandlers.remove(handler);
			
			// only synchronize here to assure we aren't creating another 
			// listener while destroying one
			synchronized (this)
			{
				if (m_globalChangeHandlers.size() == 0 && 
				    m_elementChangeHandlers.size() == 0) 
		    	{
					destroyChangeNotificationListener();
			    }
		    }
	    }
	}

	public void unregisterElementChangeHandler(String elementName, IElementChangeHandler handler)
	{
		synchronized (m_elementChangeHandlers)
		{
			// An unknown name returns at once and never touches the listener.
			HashSet handlers = (HashSet)m_elementChangeHandlers.get(elementName);
			if (handlers == null)
			{
				return;
			}
			handlers.remove(handler);

			// Deleting an emptied set keeps the map size equal to the number of names with live
			// handlers, which the listener check below depends on.
			if (handlers.size() == 0)
			{
				m_elementChangeHandlers.remove(elementName);
			}
			else
			{
				m_elementChangeHandlers.put(elementName, handlers);
			}
			
			// only synchronize here to assure we aren't creating another 
			// listener while destroying one
			synchronized (this)
			{
				if (m_globalChangeHandlers.size() == 0 && 
				    m_elementChangeHandlers.size() == 0) 
		    	{
					destroyChangeNotificationListener();
			    }
		    }
		}
	}

	/**
	 * Dispatches a batch from the change listener. Each element, unwrapped when it arrives inside
	 * an IEnvelope, becomes one ElementChange handed to the union of global handlers and handlers
	 * registered for that element's name. A null array throws NullPointerException at the length
	 * test. A handler that throws stops delivery of the rest of the batch.
	 */
	public void handleElementChange(IBasicElement[] elements)
	{
		for (int i = 0; i < elements.length; i++) 
		{
			boolean reportChange = true;
			boolean replacement = false;
			IBasicElement currentElement = elements[i];
			
			// A "DRE" property on the envelope suppresses the report entirely. An "R" property
			// sets the replacement flag, which ElementChange.getChangeType reports only when no
			// earlier case applies.
			if (currentElement instanceof IEnvelope)
			{
				IEnvelope envelope = (IEnvelope)currentElement;
				
				// make sure we aren't suppressing this change
				reportChange = (envelope.getProperty("DRE") == null);
				
				// make sure this isn't a replacement
				replacement = (envelope.getProperty("R") != null);
				// From here on, the inner element is what is named, looked up and reported, not
				// the envelope around it.
				currentElement = envelope.getEnvelopedElement();
			}
			
			if (reportChange)
			{			
				// One ElementChange is built per element and shared by every handler that receives
				// it.
				IElementChange elementChange = new ElementChange(currentElement, replacement);
				
				// Copying the global set lets handlers register or unregister during dispatch
				// without disturbing this iteration. Because the named handlers are merged into
				// the copy, a handler registered both globally and for this name is called once.
				HashSet handlers = (HashSet)m_globalChangeHandlers.clone();
				// The identity name is the lookup key, so it must match the elementName passed to
				// registerElementChangeHandler.
				String elementName = currentElement.getIdentity().getName();
				HashSet elementHandlers = (HashSet)m_elementChangeHandlers.get(elementName);
				if (elementHandlers != null)
				{
					Iterator iterator = elementHandlers.iterator();
					while (iterator.hasNext())
					{
						handlers.add(iterator.next());
					}
				}
				
				// Calls follow HashSet iteration order, not registration order.
				Iterator iterator = handlers.iterator();
				while (iterator.hasNext())
				{
					IElementChangeHandler handler = (IElementChangeHandler)iterator.next();
					
					handler.handleElementChange(elementChange);
				}
			}
		}
	}

	/**
	 * Same envelope handling and dispatch as handleElementChange, over the file-system handler
	 * collections. The per-element lookup uses the identity name, so a handler registered by path
	 * is reached when that name equals the registered path string.
	 */
	public void handleFSElementChange(IBasicElement[] elements)
	{
		for (int i = 0; i < elements.length; i++) 
		{
			boolean reportChange = true;
			boolean replacement = false;
			IBasicElement currentElement = elements[i];
			
			if (currentElement instanceof IEnvelope)
			{
				IEnvelope envelope = (IEnvelope)currentElement;
				
				// make sure we aren't suppressing this change
				reportChange = (envelope.getProperty("DRE") == null);
				
				// make sure this isn't a replacement
				replacement = (envelope.getProperty("R") != null);
				currentElement = envelope.getEnvelopedElement();
			}
			
			if (reportChange)
			{			
				IElementChange elementChange = new ElementChange(currentElement, replacement);
				
				// The clone protects this iteration from registrations made by handlers during
				// dispatch, exactly as in handleElementChange.
				HashSet handlers = (HashSet)m_globalFSChangeHandlers.clone();
				String elementName = currentElement.getIdentity().getName();
				HashSet elementHandlers = (HashSet)m_FSElementChangeHandlers.get(elementName);
				if (elementHandlers != null)
				{
					Iterator iterator = elementHandlers.iterator();
					while (iterator.hasNext())
					{
						handlers.add(iterator.next());
					}
				}
				
				Iterator iterator = handlers.iterator();
				while (iterator.hasNext())
				{
					IElementChangeHandler handler = (IElementChangeHandler)iterator.next();
					
					handler.handleElementChange(elementChange);
				}
			}
		}
	}
	
	/**
	 * Delivers each naming notification, in list order, to a fresh copy of the naming handlers. A
	 * handler that registers or removes another during delivery therefore affects only later
	 * notifications in the list. A null list throws NullPointerException at the size test.
	 */
	public void handleNamingChange(ArrayList notifications)
	{
		for (int i = 0; i < notifications.size(); i++) 
		{
			INamingNotification currentNotification = (INamingNotification)notifications.get(i);
			HashSet handlers = (HashSet)m_nameChangeHandlers.clone();
			Iterator iterator = handlers.iterator();
			while (iterator.hasNext())
			{
				INameChangeHandler handler = (INameChangeHandler)iterator.next();
				
				handler.onNamingNotification(currentNotification);
			}
		}
	}
	
	/**
	 * Returns the text before the first dot of the MBean name's domain. For "Domain1.DS" that is
	 * "Domain1", and a domain without dots comes back whole. An empty domain makes nextToken throw
	 * NoSuchElementException, which the catch turns into a ProxyRuntimeException.
	 */
	public String getDomain() 
	{
		try
		{
			StringTokenizer st = new StringTokenizer(m_dsName.getDomain(), ".");
			return st.nextToken();
		}
		catch (Exception ex)
		{
			// Only ManagementPermissionDeniedException is passed through unwrapped. It is thrown
			// without a declaration, so it must be unchecked.
			Exception mappedException = mapException(ex);
			if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getDomain failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Same server operation as getDirectoryServiceVersion, but timeouts are retried without limit
	 * through invokeContinuously. Other failures surface as DirectoryServiceException,
	 * ConfigurePermissionDeniedException or ProxyRuntimeException. A null reply would throw
	 * NullPointerException at intValue.
	 */
	public int retryGetDirectoryServiceVersion()
	    throws DirectoryServiceException 
	{
		// Empty type and value arrays select the server operation that takes no arguments.
		String[] parameterTypes = new String[] {};
		Object[] parameters = new Object[] {};
		Integer version = (Integer)invokeContinuously("getDirectoryServiceVersion", 
			parameters, parameterTypes);
		return version.intValue();
	}
	
	/**
	 * Single attempt with no checked exception. Any failure becomes a ProxyRuntimeException whose
	 * cause is the mapped exception, while its message quotes the unmapped one.
	 */
	public int getDirectoryServiceVersion() 
	{
		String[] parameterTypes = new String[] {};
		Object[] parameters = new Object[] {};
		try
		{
			Integer version = (Integer)m_server.invoke(m_dsName, "getDirectoryServiceVersion", 
				parameters, parameterTypes);
			return version.intValue();
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(mapException(ex), 
			    "DirectoryServiceProxy.getDirectoryServiceVersion failed: " + ex.toString());
		}
	}
	
	/**
	 * Single attempt like getDirectoryServiceVersion. The reply is returned as a String, and every
	 * failure is wrapped in ProxyRuntimeException.
	 */
	public String getDirectoryServiceReleaseVersion() 
	{
		String[] parameterTypes = new String[] {};
		Object[] parameters = new Object[] {};
		try
		{
			return (String)m_server.invoke(m_dsName, "getDirectoryServiceReleaseVersion", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException(mapException(ex), 
			    "DirectoryServiceProxy.getDirectoryServiceReleaseVersion failed: " + ex.toString());
		}
	}
	
	/**
	 * Fetches the current view with no arguments. DirectoryServiceException and
	 * ConfigurePermissionDeniedException found at the end of the target-exception chain are
	 * rethrown as they are, and anything else is wrapped.
	 */
	public IView getView() 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = new String[] {};
		Object[] parameters = new Object[] {};
		try
		{
			return (IView)m_server.invoke(m_dsName, "getView", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			// mapException unwraps JMX wrappers such as MBeanException, whose getTargetException
			// returns the exception the service threw, so the instanceof tests below see the
			// service's own exception.
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				// ConfigurePermissionDeniedException can be rethrown without being declared only
				// because it is unchecked. The same holds for ProxyRuntimeException.
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getView failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * The server matches these class names against its operation signature, so they must list the
	 * parameter types in the same order as the parameters array. setViewGetToken reuses this
	 * array.
	 */
	private static final String[] SET_VIEW_SIGNATURE = { IDeltaView.class.getName() };
	/**
	 * Submits a delta view and returns the resulting view. VersionOutofSyncException reaches the
	 * caller alongside the directory and permission exceptions.
	 */
	public IView setView(IDeltaView view) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = SET_VIEW_SIGNATURE;
		Object[] parameters = new Object[] { view };
		try
		{
			return (IView)m_server.invoke(m_dsName, "setView", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setView failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Same submission and exception handling as setView, but against a separate operation that
	 * answers with an INextVersionToken instead of a view.
	 */
	public INextVersionToken setViewGetToken(IDeltaView view) 
    throws DirectoryServiceException, VersionOutofSyncException 
{
	String[] parameterTypes = SET_VIEW_SIGNATURE;
	Object[] parameters = new Object[] { view };
	try
	{
		return (INextVersionToken)m_server.invoke(m_dsName, "setViewGetToken", parameters, parameterTypes);
	}
	catch (Exception ex)
	{
		Exception mappedException = mapException(ex);
		if (mappedException instanceof DirectoryServiceException)
		{
			throw (DirectoryServiceException)mappedException;
		}
		else if (mappedException instanceof VersionOutofSyncException)
		{
			throw (VersionOutofSyncException)mappedException;
		}
		else if (mappedException instanceof ConfigurePermissionDeniedException)
		{
			throw (ConfigurePermissionDeniedException)mappedException;
		}
		else
		{
	    	throw new ProxyRuntimeException(mappedException, 
	    	  "DirectoryServiceProxy.setViewGetToken failed: " + mappedException.toString());
	    }
	}
}
	
	/**
	 * String then Boolean. The forUpdate flag is sent boxed, so the signature names
	 * java.lang.Boolean. getBlob(String, boolean) reuses this array for its own operation.
	 */
	private static final String[] GET_ELEMENT_SIGNATURE1 = {String.class.getName(), 
	    Boolean.class.getName() };
	/**
	 * Two-argument getElement. DirectoryServiceException and ConfigurePermissionDeniedException
	 * come through unwrapped, and other failures are wrapped in ProxyRuntimeException.
	 */
	public IDirElement getElement(String elementName, boolean forUpdate) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_ELEMENT_SIGNATURE1;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { elementName, updateMode };
        
        try 
        {
		    return (IDirElement)m_server.invoke(m_dsName, "getElement", 
			    parameters, parameterTypes); 
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElement failed: " + mappedException.toString());
		    }
		}
	}

	/**
	 * The long backup version travels as java.lang.Long, matching the Long built in both
	 * getElementIfUpdated variants.
	 */
	private static final String[] GET_ELEMENT_IFUPDATED_SIGNATURE1 = {
	    Long.class.getName(), String.class.getName(),
	    	IElementIdentity.class.getName()};
	/**
	 * Retrying form of getElementIfUpdated. Timeouts are repeated without limit, and the reply
	 * array is returned as the server sent it, null included.
	 */
	public IDirElement[]  retryGetElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id)
		throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ELEMENT_IFUPDATED_SIGNATURE1;
		Object[] parameters = new Object[] { new Long(callerBackupVersion), elementName, id };
		IDirElement[] results = (IDirElement[])invokeContinuously("getElementIfUpdated", 
			parameters, parameterTypes);
	
	    return results;
	}
	
	/**
	 * Sends the caller's backup version, the element name and its identity in one call. The reply
	 * is cast to IDirElement[], and a null reply stays null.
	 */
	public IDirElement[]  getElementIfUpdated(long callerBackupVersion, String elementName, IElementIdentity id)
		throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ELEMENT_IFUPDATED_SIGNATURE1;
		Object[] parameters = new Object[] { new Long(callerBackupVersion), elementName, id };
	
	    try 
	    {
	        Object result = m_server.invoke(m_dsName, "getElementIfUpdated", 
			    parameters, parameterTypes); 

            return (IDirElement[])result;
	            
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElementIfUpdated failed: " + mappedException.toString());
		    }
		}
	}

    
	/**
	 * Three-argument form of the getElement operation. The extra Boolean carries
	 * getSubclassingDelta, and the array length distinguishes this overload on the server.
	 */
	private static final String[] GET_ELEMENT_SIGNATURE3 = {String.class.getName(), Boolean.class.getName(), 
	    Boolean.class.getName() };
	/**
	 * Like getElement(String, boolean) with an extra flag asking for the subclassing delta. The
	 * failure handling is identical.
	 */
	public IDirElement getElement(String elementName, boolean forUpdate, boolean getSubclassingDelta) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_ELEMENT_SIGNATURE3;
		Boolean updateMode = new Boolean(forUpdate);
		Boolean returnDelta = new Boolean(getSubclassingDelta);
		Object[] parameters = new Object[] { elementName, updateMode, returnDelta };

        try 
        {
	   	    return (IDirElement)m_server.invoke(m_dsName, "getElement", 
		        parameters, parameterTypes); 
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElement failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Query then Boolean. The three-type GET_ELEMENTS1_SIGNATURE below selects the other
	 * getElements overload under the same operation name.
	 */
	private static final String[] GET_ELEMENTS_SIGNATURE = { Query.class.getName(), 
	    Boolean.class.getName() };
	/**
	 * Runs a Query on the server and returns the matching elements. forUpdate is boxed into the
	 * Boolean the signature names.
	 */
	public IDirElement[] getElements(Query query, boolean forUpdate) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ELEMENTS_SIGNATURE;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { query, updateMode };
		try 
		{
		    return (IDirElement[])m_server.invoke(m_dsName, "getElements", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElements failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Query, Boolean, Boolean: the second flag is getSubclassingDelta.
	 */
	private static final String[] GET_ELEMENTS1_SIGNATURE = { Query.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName() };
	
	/**
	 * Query form that also asks for subclassing deltas. The failure mapping is the same as in the
	 * two-argument overload.
	 */
	public IDirElement[] getElements(Query query, boolean forUpdate, boolean getSubclassingDelta)
	    throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ELEMENTS1_SIGNATURE;
		Boolean updateMode = new Boolean(forUpdate);
		Boolean returnDelta = new Boolean(getSubclassingDelta);		
		Object[] parameters = new Object[] { query, updateMode, returnDelta };
		try 
		{
		    return (IDirElement[])m_server.invoke(m_dsName, "getElements", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElements failed: " + mappedException.toString());
		    }
		}
	}
    
	private static final String[] LOGICAL_TO_STORAGE_SIGNATURE = {String.class.getName()};
	/**
	 * Answers from the name cache when it can and asks the server only on a miss, storing the
	 * returned pair for next time. The whole lookup, including the remote call on a miss, holds
	 * the m_nameChangeHandlers lock, so naming notifications that rename or delete cache entries
	 * wait for it to finish.
	 */
	public String logicalToStorage(String logicalPath) 
	    throws DirectoryServiceException
	{
		try 
		{
            synchronized (m_nameChangeHandlers)
            {
                // A failure while building the cache becomes a RuntimeException that the catch
                // below wraps in ProxyRuntimeException.
                setupNamingCache();
                
                String storageName = m_logicalStorageMap.logicalToStorage(logicalPath);
                // Null means the name is not cached yet, not that the server does not know it.
                if (storageName == null)
                {
                    storageName = (String)m_server.invoke(m_dsName, "logicalToStorage", 
                        new Object[] {logicalPath}, LOGICAL_TO_STORAGE_SIGNATURE);
                    m_logicalStorageMap.set(logicalPath, storageName);
                }
                return storageName;
            }
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.logicalToStorage failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] STORAGE_TO_LOGICAL_SIGNATURE = {String.class.getName()};
	/**
	 * Mirror of logicalToStorage, keyed by storage name and holding the same lock. A server answer
	 * is cached through set with the logical name first, the argument order set always takes.
	 */
	public String storageToLogical(String storageName) 
	    throws DirectoryServiceException
	{
		try 
		{
            synchronized (m_nameChangeHandlers)
            {
                setupNamingCache();

                String logicalPath = m_logicalStorageMap.storageToLogical(storageName);
                if (logicalPath == null)
                {
                    logicalPath = (String)m_server.invoke(m_dsName, "storageToLogical", 
                        new Object[] {storageName}, STORAGE_TO_LOGICAL_SIGNATURE);
                    m_logicalStorageMap.set(logicalPath, storageName);
                }
                return logicalPath;
            }
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.storageToLogical failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Used by getBlob(String, boolean, int). The Integer carries the offset argument.
	 */
	private static final String[] GET_PARTIAL_BLOB_SIGNATURE = {String.class.getName(), 
	    Boolean.class.getName(), Integer.class.getName() };
	
	/**
	 * Fetches an element's blob using the two-argument signature shared with getElement. The
	 * operation name "getBlob" tells the server which method is meant.
	 */
	public IBlob getBlob(String elementName, boolean forUpdate) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_ELEMENT_SIGNATURE1;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { elementName, updateMode };
        
        try 
        {
		    IBlob blob = (IBlob)m_server.invoke(m_dsName, "getBlob", 
			    parameters, parameterTypes); 
			    
			if (blob == null)
			{
				return null;
			}
		    // The reply is rebuilt as a client Blob from its element and bytes, with this proxy
		    // passed in. Unlike getFSBlob's result, it is not marked logical.
		    return new Blob(blob.getElement(), blob.getBlobBytes(), this);
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getBlob failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] SET_BACKUP_SIGNATURE = { Boolean.class.getName() };
	/**
	 * A single Boolean switches the server's backup state.
	 */
	public void setBackupState(boolean setBackup) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = SET_BACKUP_SIGNATURE;
		Boolean setBackupState = new Boolean(setBackup);
		Object[] parameters = new Object[] { setBackupState };
		try
		{
			m_server.invoke(m_dsName, "setBackupState", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			// Only DirectoryServiceException is rethrown as such. A permission exception from the
			// server is wrapped in ProxyRuntimeException like any other failure.
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setBackupState failed: " + mappedException.toString());
		    }
		}
	}
	

	/**
	 * A delta element and the view it belongs to, in that order.
	 */
	private static final String[] DETACH_BLOB_SIGNATURE = { IDeltaDirElement.class.getName(), 
	    IDeltaView.class.getName()};
	/**
	 * Detaches the blob described by a delta within a view. Nothing is streamed, so a single call
	 * suffices.
	 */
	public void detachBlob(IDeltaDirElement delta, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = DETACH_BLOB_SIGNATURE;
		Object[] parameters = new Object[] { delta, view };
        
        try 
        {
		    m_server.invoke(m_dsName, "detachBlob", 
			    parameters, parameterTypes); 
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.detachBlob failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_ELEMENT_SIGNATURE2 = { String.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName()};
	/**
	 * Shared by getAllElements and getAllElementsCompressed, which differ only in the operation
	 * name and the reply type.
	 */
	private static final String[] GET_ALL_ELEMENTS_SIGNATURE1 = { String.class.getName(), 
	    Boolean.class.getName()};
	/**
	 * Returns every element in a directory as one array. forUpdate is sent boxed.
	 */
	public IDirElement[] getAllElements(String dirName, boolean forUpdate)
	    throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ALL_ELEMENTS_SIGNATURE1;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { dirName, updateMode };
		try 
		{
		    return (IDirElement[])m_server.invoke(m_dsName, "getAllElements", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getAllElements failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Asks for the same listing as zipped bytes and unpacks them locally with ZipUtils. A failure
	 * while unzipping falls into the same catch and is wrapped in ProxyRuntimeException unless it
	 * unwraps to one of the two rethrown types.
	 */
	public IDirElement[] getAllElementsCompressed(String dirName, boolean forUpdate)
	    throws DirectoryServiceException
	{
		String[] parameterTypes = GET_ALL_ELEMENTS_SIGNATURE1;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { dirName, updateMode };
		try 
		{
		    byte[] bytes = (byte[])m_server.invoke(m_dsName, "getAllElementsCompressed", 
			    parameters, parameterTypes);
			return ZipUtils.fromZippedBytes(bytes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getAllElementsCompressed failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_ALL_ELEMENTS_SIGNATURE2 = { String.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName()};
	
	
	
	/**
	 * IBasicElement then IDeltaView. Both parameters are typed by interface name.
	 */
	private static final String[] SET_ELEMENT_SIGNATURE = { IBasicElement.class.getName(), 
	    IDeltaView.class.getName() };
	/**
	 * Writes one element within a delta view and returns the version token the server issues.
	 */
	public INextVersionToken setElement(IBasicElement element, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = SET_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { element, view };
		try
		{
			return (INextVersionToken)m_server.invoke(m_dsName, "setElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setElement failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Sets the release version of the indicated element to the version
	 * supplied in <I>newVersion</I>.<BR>
	 * <BR>  
	 * 
	 * <B>Note: </B>Exercise caution when calling this method.<BR>
	 * 
	 * @param  elementName
	 * @param  newVersion
	 */
	private static final String[] SET_ELEMENT_RELVERS_SIGNATURE = { String.class.getName(), 
	    String.class.getName() };
	/**
	 * Changes only the release version string of one element. The failure mapping is the usual
	 * directory and configure-permission pair.
	 */
	public void setElementReleaseVersion(String elementName, String newVersion) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = SET_ELEMENT_RELVERS_SIGNATURE;
		Object[] parameters = new Object[] { elementName, newVersion };
		try
		{
			m_server.invoke(m_dsName, "setElementReleaseVersion", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setElementReleaseVersion failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Array parameters are named by their runtime class names, for example "[Ljava.lang.String;"
	 * for String[], and the server compares against exactly those strings.
	 */
	private static final String[] SET_ELEMENTS_SIGNATURE = { IBasicElement[].class.getName(), 
	    String[].class.getName(), IDeltaView.class.getName() };
	/**
	 * Sends the elements to write and the names in deleteList in one server call, and returns a
	 * single version token.
	 */
	public INextVersionToken setElements(IBasicElement[] elements, String[] deleteList, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = SET_ELEMENTS_SIGNATURE;
		Object[] parameters = new Object[] { elements, deleteList, view };
		try
		{
			return (INextVersionToken)m_server.invoke(m_dsName, "setElements", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setElements failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] UPGRADE56_SIGNATURE = { String.class.getName(), 
		String.class.getName() };
	/**
	 * Passes the config type and logical path through unchanged to the server's upgrade5to6
	 * operation.
	 */
	public void upgrade5to6(String configType,String configLogicalPath)
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = UPGRADE56_SIGNATURE;
		Object[] parameters = new Object[] { configType, configLogicalPath };
		try
		{
			m_server.invoke(m_dsName, "upgrade5to6", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.upgrade5to6 failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Element, whole byte array and view. It is used by attachBlob(IBasicElement, byte[],
	 * IDeltaView).
	 */
	private static final String[] ATTACH_BLOB_SIGNATURE = { IBasicElement.class.getName(), 
	    byte[].class.getName() , IDeltaView.class.getName()};
	/**
	 * Streams a blob as a series of appendBlob calls of at most 1000000 bytes each. Each call
	 * carries the starting offset of its piece and a flag that is true only on the final piece. A
	 * null stream is rejected before any call, and an exception part-way stops after the pieces
	 * already sent.
	 */
	public void attachBlob(IBasicElement element, InputStream blobStream, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		if (blobStream == null)
		{
			throw new DirectoryServiceException("The blob stream object cannot be null.");
		}
		else
		{
		    try
		    {
			     // Break into separate requests of up to 1000000 bytes each
			     BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
			     
			     // src is the offset of the next piece. A 2500000-byte stream yields calls at
			     // offsets 0, 1000000 and 2000000 with sizes 1000000, 1000000 and 500000, and only
			     // the third carries true.
			     int src            = 0;
			     int readIn         = 0;
			     
			     while (readIn != -1)
			     {
				     // Each outer pass collects one piece. The buffered stream keeps the
				     // single-byte reads below from each hitting the underlying stream.
				     int chunkIndex  = 0;
				     ByteArrayOutputStream oStream = new ByteArrayOutputStream();
				     
				     // The inner loop stops at 1000000 bytes or at end of stream. An empty stream,
				     // or one whose length is an exact multiple of 1000000, ends with an extra
				     // empty piece flagged final, so the server always receives a final call.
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
			         
			         // the last flag marks the final piece
			         m_server.invoke(m_dsName, "appendBlob", 
                         new Object[] {element, blobPiece, new Integer(src), new Boolean(readIn == -1), view}, 
                         APPEND_BLOB_SIGNATURE);
                         
                     // Advancing by the piece's actual length keeps src equal to the total bytes
                     // sent so far.
                     src += blobPiece.length; 
			    }
			}
            catch (Exception ex)
            {
                Exception mappedException = mapException(ex);
                if (mappedException instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mappedException;
                }
                else if (mappedException instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mappedException;
                }
                else
                {
                    throw new ProxyRuntimeException(mappedException, 
                      "DirectoryServiceProxy.attachBlob failed: " + mappedException.toString());
                }
            }
		}
	}
	
	/**
	 * Element, piece, Integer offset, Boolean final-piece flag and view, in the order
	 * attachBlob(InputStream) builds its parameter array.
	 */
	private static final String[] APPEND_BLOB_SIGNATURE = { IBasicElement.class.getName(), 
	    byte[].class.getName(), Integer.class.getName(), Boolean.class.getName(), IDeltaView.class.getName()};
	/**
	 * Sends the whole array in one attachBlob call, with no chunking and no offset. A null array
	 * is rejected with DirectoryServiceException before any call.
	 */
	public void attachBlob(IBasicElement element, byte[] blob, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		if (blob == null)
		{
			throw new DirectoryServiceException("The blob object cannot be null.");
		}
		    
		try
		{
		    m_server.invoke(m_dsName, "attachBlob", 
			  new Object[] {element, blob, view}, ATTACH_BLOB_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.attachBlob failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Also reused by unSubclassElement, whose arguments have the same two types.
	 */
	private static final String[] DELETE_ELEMENT_SIGNATURE = { String.class.getName(), 
	    IDeltaView.class.getName() };
	/**
	 * Deletes an element within a view and returns the identity of the deleted element as the
	 * server reports it. VersionOutofSyncException is passed through.
	 */
	public IElementIdentity deleteElement(String elementName, IDeltaView view) 
	   	throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = DELETE_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { elementName, view };
		try
		{
			return (IElementIdentity)m_server.invoke(m_dsName, "deleteElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.deleteElement failed: " + mappedException.toString());
		    }
		}
	}

	/**
	 * Shares DELETE_ELEMENT_SIGNATURE with deleteElement but calls a different operation and
	 * returns nothing.
	 */
	public void unSubclassElement(String elementName, IDeltaView view) 
		throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = DELETE_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { elementName, view };
		try
		{
			m_server.invoke(m_dsName, "unSubclassElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.unsubclassElement failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Source name, new name and view for the simplest cloneElement overload.
	 */
	private static final String[] CLONE_ELEMENT_SIGNATURE = { String.class.getName(), 
	    String.class.getName(), IDeltaView.class.getName() };
	/**
	 * Four cloneElement overloads call the same server operation. Only the signature array tells
	 * the server which one is meant, so each array must match its parameter list exactly.
	 */
	public IDirElement cloneElement(String elementName, String newName, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = CLONE_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { elementName, newName, view };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_ELEMENT1_SIGNATURE = { IBasicElement.class.getName(), 
	    String.class.getName(), IDeltaView.class.getName() };
	/**
	 * Clones starting from a delta element rather than a stored element name. The signature names
	 * IBasicElement as its first type to select this overload.
	 */
	public IDirElement cloneElement(IBasicElement delta, String newName, IDeltaView view)
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_ELEMENT1_SIGNATURE;
		Object[] parameters = new Object[] { delta, newName, view };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_ELEMENT2_SIGNATURE = { String.class.getName(), 
	    String.class.getName(), Boolean.class.getName(), IDeltaView.class.getName() };
	/**
	 * The createTemplate flag travels as a Boolean in third position, ahead of the view, and this
	 * four-type array separates it from the three-argument String overload.
	 */
	public IDirElement cloneElement(String elementName, String newName, boolean createTemplate,
	    IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = CLONE_ELEMENT2_SIGNATURE;
		Object[] parameters = new Object[] { elementName, newName, new Boolean(createTemplate), view };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_ELEMENT3_SIGNATURE = { IBasicElement.class.getName(), 
	    String.class.getName(), Boolean.class.getName(), IDeltaView.class.getName() };
	/**
	 * Delta form with the createTemplate flag. Only the first class name differs from
	 * CLONE_ELEMENT2_SIGNATURE.
	 */
	public IDirElement cloneElement(IBasicElement delta, String newName, boolean createTemplate,
	    IDeltaView view)
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_ELEMENT3_SIGNATURE;
		Object[] parameters = new Object[] { delta, newName, new Boolean(createTemplate), view };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneElement failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Reuses CLONE_ELEMENT1_SIGNATURE because its arguments have the same types, but calls the
	 * subclassElement operation.
	 */
	public IDirElement subclassElement(IBasicElement delta, String newName, IDeltaView view)
		throws DirectoryServiceException, VersionOutofSyncException 
    {
	    String[] parameterTypes = CLONE_ELEMENT1_SIGNATURE;
	    Object[] parameters = new Object[] { delta, newName, view };
	    try
    	{
    		return (IDirElement)m_server.invoke(m_dsName, "subclassElement", parameters, parameterTypes);
	    }
    	catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.subclassElement failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_IDENTITY_SIGNATURE = { String.class.getName() };
	/**
	 * Returns the identity the server holds for a name.
	 */
	public IIdentity getIdentity(String name) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = GET_IDENTITY_SIGNATURE;
		Object[] parameters = new Object[] { name };
		try 
		{
		    return (IIdentity)m_server.invoke(m_dsName, "getIdentity", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getIdentity failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] LIST_ALL_SIGNATURE = { String.class.getName() };
	/**
	 * Lists every identity under a directory name. The reply array is cast to IIdentity[] as sent.
	 */
	public IIdentity[] listAll(String dirName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = LIST_ALL_SIGNATURE;
		Object[] parameters = new Object[] { dirName };
		try 
		{
		    return (IIdentity[])m_server.invoke(m_dsName, "listAll", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listAll failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] LIST_DIRECTORIES_SIGNATURE = { String.class.getName() };
	/**
	 * Same shape as listAll, but the reply is cast to IDirIdentity[].
	 */
	public IDirIdentity[] listDirectories(String dirName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = LIST_DIRECTORIES_SIGNATURE;
		Object[] parameters = new Object[] { dirName };
		try 
		{
		    return (IDirIdentity[])m_server.invoke(m_dsName, "listDirectories", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listDirectories failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] LIST_ELEMENTS_SIGNATURE = { String.class.getName() };
	/**
	 * Same shape again, with the reply cast to IElementIdentity[].
	 */
	public IElementIdentity[] listElements(String dirName) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = LIST_ELEMENTS_SIGNATURE;
		Object[] parameters = new Object[] { dirName };
		try 
		{
		    return (IElementIdentity[])m_server.invoke(m_dsName, "listElements", 
			    parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listElements failed: " + mappedException.toString());
		    }
		}
	}

	private static final String[] CREATE_DIRECTORY_SIGNATURE1 = { String.class.getName() };
	/**
	 * Creates a directory from one name. The server decides what happens if it already exists.
	 */
	public void createDirectory(String dirName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = CREATE_DIRECTORY_SIGNATURE1;
		Object[] parameters = new Object[] { dirName };
		try
		{
			m_server.invoke(m_dsName, "createDirectory", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.createDirectory failed: " + mappedException.toString());
		    }
		}
	}

	private static final String[] DELETE_DIRECTORY_SIGNATURE = { String.class.getName() };
	/**
	 * This overload and the one taking a view share the operation name. The one- and two-element
	 * signature arrays select between them.
	 */
	public void deleteDirectory(String dirName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = DELETE_DIRECTORY_SIGNATURE;
		Object[] parameters = new Object[] { dirName };
		try
		{
			m_server.invoke(m_dsName, "deleteDirectory", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.deleteDirectory failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] DELETE_DIRECTORY1_SIGNATURE = { String.class.getName(), 
	    IDeltaView.class.getName() };
	/**
	 * Delta-view form of deleteDirectory. The view travels second, as DELETE_DIRECTORY1_SIGNATURE
	 * lists.
	 */
	public void deleteDirectory(String dirName, IDeltaView view) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = DELETE_DIRECTORY1_SIGNATURE;
		Object[] parameters = new Object[] { dirName, view };
		try
		{
			m_server.invoke(m_dsName, "deleteDirectory", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.deleteDirectory failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Also used by exportDSBootFileString, which takes a single String as well.
	 */
	private static final String[] EXPORT_ELEMENT_TO_XML_SIGNATURE = { String.class.getName() };
	/**
	 * Returns the server's XML text for one element. The failure mapping is the usual pair.
	 */
	public String exportElementToXML(String elementName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = EXPORT_ELEMENT_TO_XML_SIGNATURE;
		Object[] parameters = new Object[] { elementName };
		try
		{
			return (String)m_server.invoke(m_dsName, "exportElementToXML", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.exportElementToXML failed: " + mappedException.toString());
		    }
		}
	}
	
    /**
     * Reuses the single-String export signature for a different operation and returns its String
     * reply.
     */
    public String exportDSBootFileString(String elementName) 
        throws DirectoryServiceException 
    {
        String[] parameterTypes = EXPORT_ELEMENT_TO_XML_SIGNATURE;
        Object[] parameters = new Object[] { elementName };
        try
        {
            return (String)m_server.invoke(m_dsName, "exportDSBootFileString", parameters, parameterTypes);
        }
        catch (Exception ex)
        {
            Exception mappedException = mapException(ex);
            if (mappedException instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mappedException;
            }
            else if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mappedException;
            }
            else
            {
                throw new ProxyRuntimeException(mappedException, 
                  "DirectoryServiceProxy.exportDSBootFileString failed: " + mappedException.toString());
            }
        }
    }

	private static final String[] EXPORT_DIRECTORY_TO_XML_SIGNATURE = { String.class.getName() };
	/**
	 * Unlike most operations here, the permission failure rethrown is
	 * ManagementPermissionDeniedException rather than ConfigurePermissionDeniedException.
	 */
	public String exportDirectoryToXML(String directoryName) 
	    throws DirectoryServiceException
	{
		String[] parameterTypes = EXPORT_DIRECTORY_TO_XML_SIGNATURE;
		Object[] parameters = new Object[] { directoryName };
		try
		{
			return (String)m_server.invoke(m_dsName, "exportDirectoryToXML", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.exportDirectoryToXML failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Takes no arguments and declares no checked exception. Only
	 * ManagementPermissionDeniedException propagates unwrapped, and any other failure, including a
	 * DirectoryServiceException, becomes ProxyRuntimeException.
	 */
	public void dumpContentsToXML() 
	{
		try
		{
			m_server.invoke(m_dsName, "dumpContentsToXML", IEmptyArray.EMPTY_OBJECT_ARRAY,
				IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.dumpContentsToXML failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] IMPORT_FROM_XML_SIGNATURE = { String.class.getName() };
	/**
	 * Sends a whole XML document as one String. An InvalidXMLException found in the target chain
	 * reaches the caller unwrapped.
	 */
	public void importFromXML(String XMLDocument) 
	    throws DirectoryServiceException, InvalidXMLException
	{
		String[] parameterTypes = IMPORT_FROM_XML_SIGNATURE;
		Object[] parameters = new Object[] { XMLDocument };
		try
		{
			m_server.invoke(m_dsName, "importFromXML", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof InvalidXMLException)
			{
				throw (InvalidXMLException)mappedException;
			}
			else if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.importFromXML failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	* Unwraps exceptions that expose a getTargetException() method until
	* the underlying exception is reached.
	*/
	private Exception mapException(Exception exception)
	{
		// Follows getTargetException links by reflection. An exception without a public
		// getTargetException is returned as is, a null target returns the current exception, and a
		// non-null target is mapped again. Example: an MBeanException wrapping a
		// DirectoryServiceException returns the DirectoryServiceException. Chains built only
		// through getCause are not followed, and if the accessor call fails, a new
		// RuntimeException is thrown instead.
		Class exceptionClass = exception.getClass();
		Method getTargetExceptionMethod = null;
		Object exceptionObject;
		try
		{
			getTargetExceptionMethod = 
			    exceptionClass.getMethod("getTargetException");
			exceptionObject = null;
		}
		catch (NoSuchMethodException nsme)
		{
			/* so we have the original subclass, return */
			return exception;
		}

		try
		{
			exceptionObject = 
			    getTargetExceptionMethod.invoke((Object)exception);
		}
		catch (Exception ex)
		{
			throw new RuntimeException("Error extracting target exception");
		}

		if (exceptionObject == null)
		{
			/* return what we got */
			return exception;
		}
		else
		{
			/* keep going */
			return mapException((Exception)exceptionObject);
		}
	}
	
	/**
	 * Value pair given to IElementChangeHandler.handleElementChange. One instance is shared by
	 * every handler notified about the same element.
	 */
	private final class ElementChange implements IElementChange 
	{
		IBasicElement m_element;
		boolean m_replacement;
		
		ElementChange(IBasicElement element, boolean replacement)
		{
			m_element = element;
			m_replacement = replacement;
		}
		
		public IBasicElement getElement()
		{
			return m_element;
		}
		
		/**
		 * Cases are checked in a fixed order: a delta element gives 1, otherwise a deleted element
		 * gives 2, otherwise the replacement flag gives 3, otherwise 0. Because the delta test
		 * comes first, the IElement cast is reached only for non-delta elements. A deleted element
		 * inside a replacement envelope reports 2, not 3.
		 */
		public short getChangeType()
		{
			if (m_element instanceof IDeltaElement)
			{
				return 1;
			}
			else if (((IElement)m_element).isDeleted())
			{
				return 2;
			}
			else if (m_replacement)
			{
				return 3;
			}
			else
			{
				return 0;
			}
			
		}
	}

	private static final String[] DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE = {String[].class.getName() };
	/**
	 * Sends the full list of folder meta-attribute names in one call.
	 */
	public void defineFolderMetaAttributes(String[] attributeNames) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = DEFINE_FOLDER_META_ATTRIBUTES_SIGNATURE;
	    Object[] parameters = new Object[] { attributeNames };
	    try
	    {
		    m_server.invoke(m_dsName, "defineFolderMetaAttributes", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.defineFolderMetaAttributes failed: " + mappedException.toString());
		    }
	    }
    }
	
	/**
	 * Returns the folder meta-attribute names the server holds, using the shared empty arrays for
	 * a call with no arguments.
	 */
	public String[] getDefinedFolderMetaAttributes() 
	    throws DirectoryServiceException
	{
		try 
		{
		    return (String[])m_server.invoke(m_dsName, "getDefinedFolderMetaAttributes", 
			    IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getDefinedFolderMetaAttributes failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE = {String[].class.getName() };
	/**
	 * Element counterpart of defineFolderMetaAttributes, with its own String[] signature.
	 */
	public void defineElementMetaAttributes(String[] attributeNames) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = DEFINE_ELEMENT_META_ATTRIBUTES_SIGNATURE;
	    Object[] parameters = new Object[] { attributeNames };
	    try
	    {
		    m_server.invoke(m_dsName, "defineElementMetaAttributes", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.defineElementsMetaAttributes failed: " + mappedException.toString());
		    }
	    }
    }
	
	/**
	 * Reads back the element meta-attribute names. The reply is cast to String[] unchanged.
	 */
	public String[] getDefinedElementMetaAttributes() 
	    throws DirectoryServiceException
	{
		try 
		{
		    return (String[])m_server.invoke(m_dsName, "getDefinedElementMetaAttributes", 
			    IEmptyArray.EMPTY_OBJECT_ARRAY, IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getDefinedElementMetaAttributes failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Two path Strings, shared by rename, renameFolder and renameFile, which differ only in the
	 * operation name.
	 */
	private static final String[] RENAME_SIGNATURE = { String.class.getName(), 
	    String.class.getName() };
	/**
	 * Generic rename by path. What counts as a valid old or new path is checked on the server.
	 */
	public void rename(String oldPath, String newPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = RENAME_SIGNATURE;
	    Object[] parameters = new Object[] { oldPath, newPath };
	    try
	    {
		    m_server.invoke(m_dsName, "rename", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.rename failed: " + mappedException.toString());
		    }
	    }
	}
	
	/**
	 * Folder-specific rename using the same two-String signature.
	 */
	public void renameFolder(String oldPath, String newPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = RENAME_SIGNATURE;
	    Object[] parameters = new Object[] { oldPath, newPath };
	    try
	    {
		    m_server.invoke(m_dsName, "renameFolder", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.renameFolder failed: " + mappedException.toString());
		    }
	    }
	}
	
	/**
	 * File-specific rename using the same two-String signature.
	 */
	public void renameFile(String oldPath, String newPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = RENAME_SIGNATURE;
	    Object[] parameters = new Object[] { oldPath, newPath };
	    try
	    {
		    m_server.invoke(m_dsName, "renameFile", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.renameFile failed: " + mappedException.toString());
		    }
	    }
	}
	
	/**
	 * One-argument form. createFolder(String, boolean) uses CREATE_FOLDER_EXISTING_SIGNATURE under
	 * the same operation name, and the array length picks the overload.
	 */
	private static final String[] CREATE_FOLDER_SIGNATURE = { String.class.getName() };
	public void createFolder(String folderPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = CREATE_FOLDER_SIGNATURE;
	    Object[] parameters = new Object[] { folderPath };
	    try
	    {
		    m_server.invoke(m_dsName, "createFolder", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.createFolder failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] COPY_FILES_SIGNATURE = { String.class.getName(), 
	    String.class.getName() };
	/**
	 * Copies from one path to another in a single server call.
	 */
	public void copyFiles(String fromPath, String toPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = COPY_FILES_SIGNATURE;
	    Object[] parameters = new Object[] { fromPath, toPath };
	    try
	    {
		    m_server.invoke(m_dsName, "copyFiles", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.copyFiles failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] CREATE_FOLDER_EXISTING_SIGNATURE = { String.class.getName(),
	    Boolean.class.getName() };
	/**
	 * The existingOk flag is boxed as the Boolean the two-type signature names.
	 */
	public void createFolder(String folderPath, boolean existingOk) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = CREATE_FOLDER_EXISTING_SIGNATURE;
	    Object[] parameters = new Object[] { folderPath, new Boolean(existingOk) };
	    try
	    {
		    m_server.invoke(m_dsName, "createFolder", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.createFolder failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] DELETE_FOLDER_SIGNATURE = {String.class.getName() };
	/**
	 * Deletes a folder by path. The usual directory and configure-permission exceptions come
	 * through unwrapped.
	 */
	public void deleteFolder(String folderPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = DELETE_FOLDER_SIGNATURE;
	    Object[] parameters = new Object[] { folderPath };
	    try
	    {
		    m_server.invoke(m_dsName, "deleteFolder", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.deleteFolder failed: " + mappedException.toString());
		    }
	    }
	}

	/**
	 * Returns the server's array of HashMaps, whose keys are set by the server, using the shared
	 * empty arrays.
	 */
	public HashMap[] listAllFolders()
	    throws DirectoryServiceException
    {
		try 
		{
		    return (HashMap[])m_server.invoke(m_dsName, "listAllFolders", IEmptyArray.EMPTY_OBJECT_ARRAY,
		    	IEmptyArray.EMPTY_STRING_ARRAY);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listAllFolders failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] LIST_FOLDERS_SIGNATURE = { String.class.getName() };
	/**
	 * Lists the folders under one path. The reply is cast to HashMap[] as sent.
	 */
	public HashMap[] listFolders(String folderPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = LIST_FOLDERS_SIGNATURE;
	    Object[] parameters = new Object[] { folderPath };
	    try
	    {
	    	return (HashMap[])m_server.invoke(m_dsName, "listFolders", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listFolders failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] LIST_FS_ALL_SIGNATURE = { String.class.getName() };
	/**
	 * One-argument listFSAll. The three-type overload below shares the operation name and is
	 * chosen by signature length.
	 */
	public HashMap[] listFSAll(String path) 
	    throws DirectoryServiceException
    {
		String[] parameterTypes = LIST_FS_ALL_SIGNATURE;
		Object[] parameters = new Object[] { path };
		try 
		{
		    return (HashMap[])m_server.invoke(m_dsName, "listFSAll", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listFSAll failed: " + mappedException.toString());
		    }
		}
    }
	
	private static final String[] LIST_FS_ALL_FOLDERS_EXT_SIGNATURE = { String.class.getName(),
	    Boolean.class.getName(), String.class.getName() };
	/**
	 * Adds the getFolders flag and an extension filter, sent in the order
	 * LIST_FS_ALL_FOLDERS_EXT_SIGNATURE lists them.
	 */
	public HashMap[] listFSAll(String path, boolean getFolders, String extension) 
	    throws DirectoryServiceException
    {
		String[] parameterTypes = LIST_FS_ALL_FOLDERS_EXT_SIGNATURE;
		Object[] parameters = new Object[] { path, new Boolean(getFolders), extension };
		try 
		{
		    return (HashMap[])m_server.invoke(m_dsName, "listFSAll", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listFSAll failed: " + mappedException.toString());
		    }
		}
    }
    
    private static final String[] RECURSIVE_LIST_SIGNATURE = { String.class.getName(), 
        Boolean.class.getName(), Boolean.class.getName(), String.class.getName() };
    
    /**
     * The reply is cast unchecked to ArrayList<HashMap>, so a wrong element type shows up only
     * when a caller reads an entry.
     */
    public ArrayList<HashMap> recursiveList(String path, boolean getFolders, boolean getElements, String extension) 
        throws DirectoryServiceException
    {
        String[] parameterTypes = RECURSIVE_LIST_SIGNATURE;
        Object [] parameters = new Object[]{path, new Boolean(getFolders), new Boolean(getElements), extension};
        try
        {
            return (ArrayList<HashMap>)m_server.invoke(m_dsName, "recursiveList", parameters, parameterTypes);
        }
        catch (Exception ex)
        {
            Exception mappedException = mapException(ex);
            if (mappedException instanceof DirectoryServiceException)
            {
                throw (DirectoryServiceException)mappedException;
            }
            else if (mappedException instanceof ConfigurePermissionDeniedException)
            {
                throw (ConfigurePermissionDeniedException)mappedException;
            }
            else
            {
                throw new ProxyRuntimeException(mappedException, 
                  "DirectoryServiceProxy.recursiveList failed: " + mappedException.toString());
            }
        }
    }

	private static final String[] LIST_FS_ELEMENTS_SIGNATURE = { String.class.getName() };
	/**
	 * Lists the elements under a folder path as server-built HashMaps.
	 */
	public HashMap[] listFSElements(String folderPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = LIST_FS_ELEMENTS_SIGNATURE ;
	    Object[] parameters = new Object[] { folderPath };
	    try
	    {
	    	return (HashMap[])m_server.invoke(m_dsName, "listFSElements", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listFSElements failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] SET_META_ATTRIBUTES_SIGNATURE = { String.class.getName(), 
	    HashMap.class.getName() };
	/**
	 * Sends the whole attribute map for one path in a single call.
	 */
	public void setMetaAttributes(String path, HashMap attributes) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = SET_META_ATTRIBUTES_SIGNATURE;
	    Object[] parameters = new Object[] { path, attributes };
	    try
	    {
		    m_server.invoke(m_dsName, "setMetaAttributes", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setMetaAttributes failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_META_ATTRIBUTES_SIGNATURE = { String.class.getName() };
	/**
	 * Returns the meta-attribute map for one path, cast to HashMap.
	 */
	public HashMap getMetaAttributes(String path) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = GET_META_ATTRIBUTES_SIGNATURE;
	    Object[] parameters = new Object[] { path };
	    try 
	    {
		    return (HashMap)m_server.invoke(m_dsName, "getMetaAttributes", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getMetaAttributes failed: " + mappedException.toString());
		    }
	    }
	}		
	
	private static final String[] SET_STORAGE_HINT_SIGNATURE = { String.class.getName(), 
	    String.class.getName() };
	/**
	 * Element type and directory path. The three-String overload below, which adds a postfix,
	 * shares the operation name.
	 */
	public void setStorageHint(String elementType, String directoryPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = SET_STORAGE_HINT_SIGNATURE;
	    Object[] parameters = new Object[] { elementType, directoryPath };
	    try
	    {
		    m_server.invoke(m_dsName, "setStorageHint", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setStorageHint failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] SET_STORAGE_HINT_POSTFIX_SIGNATURE = { String.class.getName(), 
	    String.class.getName(), String.class.getName() };
	/**
	 * The postfix sits between the element type and the directory path, matching
	 * SET_STORAGE_HINT_POSTFIX_SIGNATURE.
	 */
	public void setStorageHint(String elementType, String postfix, String directoryPath) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = SET_STORAGE_HINT_POSTFIX_SIGNATURE;
	    Object[] parameters = new Object[] { elementType, postfix, directoryPath };
	    try
	    {
		    m_server.invoke(m_dsName, "setStorageHint", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setStorageHint failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] SET_COMPLEX_STORAGE_HINT_SIGNATURE = { String.class.getName(), 
	    String.class.getName() };
	/**
	 * Separate operation from setStorageHint, though its signature has the same two String types.
	 */
	public void setComplexStorageHint(String elementType, String directoryPath)
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = SET_COMPLEX_STORAGE_HINT_SIGNATURE;
	    Object[] parameters = new Object[] { elementType, directoryPath };
	    try
	    {
		    m_server.invoke(m_dsName, "setComplexStorageHint", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setComplexStorageHint failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_FS_ELEMENTS_DELTA_SIGNATURE = { Query.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName()};
	/**
	 * Four getFSElements overloads call one server operation. Their signature arrays, which differ
	 * in length and in Query versus String as the first type, pick among them.
	 */
	public IDirElement[] getFSElements(Query query, boolean forUpdate, boolean getSubclassingDelta) 
		throws DirectoryServiceException 
	{
	    String[] parameterTypes = GET_FS_ELEMENTS_DELTA_SIGNATURE;
	    Object[] parameters = new Object[] { query, new Boolean(forUpdate), new Boolean(getSubclassingDelta) };
		try
		{
			return (IDirElement[]) m_server.invoke(m_dsName, "getFSElements", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_FS_ELEMENTS_BATCH_SIGNATURE = { Query.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName(), QueryBatch.class.getName() };
	    
	/**
	 * Batch form: the QueryBatch passed in is sent with the query, and the QueryBatch the server
	 * replies with is returned.
	 */
	public QueryBatch getFSElements(Query query, boolean forUpdate, boolean returnDeltas, QueryBatch batch) 
		throws DirectoryServiceException 
	{
	    String[] parameterTypes = GET_FS_ELEMENTS_BATCH_SIGNATURE;
	    Object[] parameters = new Object[] { query, new Boolean(forUpdate), new Boolean(returnDeltas), batch };
		try
		{
			return (QueryBatch) m_server.invoke(m_dsName, "getFSElements", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_FS_ELEMENTS_SIGNATURE = { Query.class.getName(), 
	    Boolean.class.getName()};
	/**
	 * Two-argument Query form, the shortest of the four overloads.
	 */
	public IDirElement[] getFSElements(Query query, boolean forUpdate) 
	    throws DirectoryServiceException 
	{
        String[] parameterTypes = GET_FS_ELEMENTS_SIGNATURE;
        Object[] parameters = new Object[] { query, new Boolean(forUpdate) };
        try
        {
            return (IDirElement[])m_server.invoke(m_dsName, "getFSElements", parameters, parameterTypes);
        }
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_FS_ELEMENT_SIGNATURE = { String.class.getName(), 
	    Boolean.class.getName() };
	/**
	 * Fetches one element by path. The usual failure mapping applies.
	 */
	public IDirElement getFSElement(String elementPath, boolean forUpdate)
	    throws DirectoryServiceException 
	{
	    String[] parameterTypes = GET_FS_ELEMENT_SIGNATURE;
	    Object[] parameters = new Object[] { elementPath, new Boolean(forUpdate) };
	    try
	    {
	    	return (IDirElement)m_server.invoke(m_dsName, "getFSElement", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElement failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_CREATE_CONTAINER_SIGNATURE = { String.class.getName(), 
	    String.class.getName(), String.class.getName(), Hashtable.class.getName(), Hashtable.class.getName() };
	/**
	 * Sends three paths and two Hashtables of defaults in one call and returns the IElement array
	 * the server builds, without changing any state of this proxy.
	 */
	public IElement[] getCreateContainerConfiguration(String containerPath, String adPath, 
		String hmPath, Hashtable defaultContainerParams, Hashtable defaultConnectionParams) 
		throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_CREATE_CONTAINER_SIGNATURE;
		Object[] parameters = new Object[] { containerPath, adPath, hmPath, defaultContainerParams, 
			defaultConnectionParams };
		try
		{
			return (IElement[])m_server.invoke(m_dsName, "getCreateContainerConfiguration", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getCreateContainerConfiguration failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_FS_ELEMENTS_STRING_SIGNATURE = { String.class.getName(), 
	    Boolean.class.getName()};
	/**
	 * Folder-path form of getFSElements. The signature names String where the Query forms name
	 * Query.
	 */
	public IDirElement[] getFSElements(String folderPath, boolean forUpdate) 
	    throws DirectoryServiceException 
	{
	    String[] parameterTypes = GET_FS_ELEMENTS_STRING_SIGNATURE;
	    Object[] parameters = new Object[] { folderPath, new Boolean(forUpdate) };
	    try
	    {
	    	return (IDirElement[])m_server.invoke(m_dsName, "getFSElements", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElements failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_FS_ELEMENT_DELTA_STRING_SIGNATURE = { String.class.getName(), 
	    Boolean.class.getName(), Boolean.class.getName() };
	/**
	 * Path form that also asks for the subclassing delta.
	 */
	public IDirElement getFSElement(String elementPath, boolean forUpdate,
	    boolean getSubclassingDelta)
	    throws DirectoryServiceException 
	{
	    String[] parameterTypes = GET_FS_ELEMENT_DELTA_STRING_SIGNATURE;
	    Object[] parameters = new Object[] { elementPath, new Boolean(forUpdate), new Boolean(getSubclassingDelta) };
	    try
	    {
	    	return (IDirElement)m_server.invoke(m_dsName, "getFSElement", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSElement failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] GET_FS_IDENTITY_SIGNATURE = { String.class.getName() };
	/**
	 * Returns the identity for one path, cast to IElementIdentity.
	 */
	public IElementIdentity getFSIdentity(String elementPath) 
		throws DirectoryServiceException
	{
		String[] parameterTypes = GET_FS_IDENTITY_SIGNATURE;
		Object[] parameters = new Object[] { elementPath };
		try
		{
			return (IElementIdentity)m_server.invoke(m_dsName, "getFSIdentity", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSIdentity failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] DELETE_FS_ELEMENT_SIGNATURE = { String.class.getName() };
	/**
	 * Deletes by path and returns the identity the server reports. VersionOutofSyncException is
	 * passed through.
	 */
	public IElementIdentity deleteFSElement(String elementName) 
	   	throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = DELETE_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { elementName };
		try
		{
			return (IElementIdentity)m_server.invoke(m_dsName, "deleteFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.deleteFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CREATE_FS_ELEMENT_SIGNATURE = { IDirElement.class.getName() };
	/**
	 * Creates an element from a full IDirElement and returns the server's version token.
	 */
	public INextVersionToken createFSElement(IDirElement element) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CREATE_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] {element};
		try
		{
			return (INextVersionToken)m_server.invoke(m_dsName, "createFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.createFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] UPDATE_FS_ELEMENT_SIGNATURE = { IDeltaDirElement.class.getName() };
	/**
	 * Updates an element from a delta rather than a full element. The signature names
	 * IDeltaDirElement.
	 */
	public INextVersionToken updateFSElement(IDeltaDirElement element) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = UPDATE_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] {element};
		try
		{
			return (INextVersionToken)m_server.invoke(m_dsName, "updateFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.updateFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] REVERT_TO_TEMPLATE_SIGNATURE = { String.class.getName(), 
	    AttributeName[].class.getName() };
	/**
	 * Sends the attribute names to revert as an AttributeName[] and returns the resulting element.
	 */
	public IDirElement revertToTemplate(String elementName, AttributeName[] attributes) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = REVERT_TO_TEMPLATE_SIGNATURE;
		Object[] parameters = new Object[] {elementName, attributes};
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "revertToTemplate", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.revertToTemplate failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_FS_ELEMENT_SIGNATURE = { String.class.getName(), 
	    String.class.getName()};
	/**
	 * Clones by path. The four cloneFSElement overloads rely on their signature arrays to select
	 * the right server method.
	 */
	public IDirElement cloneFSElement(String elementPath, String newElementPath) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] { elementPath, newElementPath };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_FS_BLOB_SIGNATURE = { String.class.getName(), 
	    String.class.getName()};
	/**
	 * Copies the blob from one element name to another in a single call.
	 */
	public IDirElement cloneFSBlob(String fromElementName, String toElementName) 
		throws DirectoryServiceException, VersionOutofSyncException 
    {
	    String[] parameterTypes = CLONE_FS_BLOB_SIGNATURE;
	    Object[] parameters = new Object[] { fromElementName, toElementName };
	    try
	    {
	    	return (IDirElement)m_server.invoke(m_dsName, "cloneFSBlob", parameters, parameterTypes);
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof VersionOutofSyncException)
		    {
			    throw (VersionOutofSyncException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneFSBlob failed: " + mappedException.toString());
		    }
	    }
	}
	
	private static final String[] CLONE_FS_ELEMENT_DELTA_SIGNATURE = { IBasicElement.class.getName(), 
	    String.class.getName()};
	/**
	 * Clones from a delta element to a new path.
	 */
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_FS_ELEMENT_DELTA_SIGNATURE;
		Object[] parameters = new Object[] { delta, newElementPath };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE = { String.class.getName(), 
	    String.class.getName(), Boolean.class.getName()};
	/**
	 * Path form with a createTemplate flag boxed as Boolean.
	 */
	public IDirElement cloneFSElement(String elementPath, String newElementPath, boolean createTemplate) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_FS_ELEMENT_TEMPLATE_SIGNATURE;
		Object[] parameters = new Object[] { elementPath, newElementPath, new Boolean(createTemplate) };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE = { IBasicElement.class.getName(), 
	    String.class.getName(), Boolean.class.getName()};
	/**
	 * Delta form with the createTemplate flag, completing the four cloneFSElement overloads.
	 */
	public IDirElement cloneFSElement(IBasicElement delta, String newElementPath, boolean createTemplate) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = CLONE_FS_ELEMENT_DELTA_TEMPLATE_SIGNATURE;
		Object[] parameters = new Object[] { delta, newElementPath, new Boolean(createTemplate) };
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "cloneFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.cloneFSElement failed: " + mappedException.toString());
		    }
		}
	}
	    
	private static final String[] ATTACH_FS_BLOB_SIGNATURE = { IBasicElement.class.getName(), 
	    byte[].class.getName() };
	    
	/**
	 * File-system counterpart of the view-based attachBlob. It uses the same piece loop, but each
	 * piece goes to appendFSBlob without a view, using the four-type APPEND_FS_BLOB_SIGNATURE
	 * declared below. Its failure messages name appendFSBlob rather than this method.
	 */
	public void attachFSBlob(IBasicElement element, InputStream blobStream) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		if (blobStream == null)
		{
			throw new DirectoryServiceException("The blob stream object cannot be null.");
		}
		else
		{
		    try
		    {
			     // Break into separate requests of up to 1000000 bytes each
			     BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
			     
			     // As in attachBlob, src counts bytes already sent: a 1000000-byte stream produces
			     // one full piece at offset 0, then an empty final piece at offset 1000000.
			     int src            = 0;
			     int readIn         = 0;
			     
			     while (readIn != -1)
			     {
				     int chunkIndex  = 0;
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
			          
			         // The final flag is true only once the inner loop has hit end of stream.
			         m_server.invoke(m_dsName, "appendFSBlob", 
                         new Object[] {element, blobPiece, new Integer(src), new Boolean(readIn == -1)}, 
                         APPEND_FS_BLOB_SIGNATURE);
                         
                     src += blobPiece.length; 
			    }
			}
            catch (Exception ex)
            {
                Exception mappedException = mapException(ex);
                if (mappedException instanceof DirectoryServiceException)
                {
                    throw (DirectoryServiceException)mappedException;
                }
                else if (mappedException instanceof ConfigurePermissionDeniedException)
                {
                    throw (ConfigurePermissionDeniedException)mappedException;
                }
                else
                {
                    throw new ProxyRuntimeException(mappedException, 
                      "DirectoryServiceProxy.appendFSBlob failed: " + mappedException.toString());
                }
            }
		}
	}
	
	/** signature of the appendFSBlob operation: element, piece, offset, last-piece flag */
	private static final String[] APPEND_FS_BLOB_SIGNATURE = { IBasicElement.class.getName(), 
	    byte[].class.getName(), Integer.class.getName(), Boolean.class.getName()};

	/**
	 * Sends the whole array to attachFSBlob in one call. A null array is rejected before any call.
	 */
	public void attachFSBlob(IBasicElement element, byte[] blob) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		if (blob == null)
		{
			throw new DirectoryServiceException("The blob object cannot be null.");
		}
		else
		{
			try
			{
	    		m_server.invoke(m_dsName, "attachFSBlob", new Object[] {element, blob}, ATTACH_FS_BLOB_SIGNATURE);
    		}
    		catch (Exception ex)
    		{
    			Exception mappedException = mapException(ex);
    			if (mappedException instanceof DirectoryServiceException)
    			{
    				throw (DirectoryServiceException)mappedException;
    			}
    			else if (mappedException instanceof ConfigurePermissionDeniedException)
    			{
    				throw (ConfigurePermissionDeniedException)mappedException;
    			}
    			else
    			{
    		    	throw new ProxyRuntimeException(mappedException, 
    		    	  "DirectoryServiceProxy.attachFSBlob failed: " + mappedException.toString());
    		    }
    		}
		}
	} 
	
	private static final String[] GET_FS_BLOB_SIGNATURE = { String.class.getName(), Boolean.class.getName() };
	/**
	 * Like getBlob, but for a path in the file-system view. The rebuilt Blob is also marked
	 * logical through setLogical(true).
	 */
	public IBlob getFSBlob(String elementPath, boolean forUpdate) 
	    throws DirectoryServiceException
    {
	    String[] parameterTypes = GET_FS_BLOB_SIGNATURE;
	    Object[] parameters = new Object[] { elementPath, new Boolean(forUpdate) };
	    try
	    {
	    	IBlob blob = (IBlob)m_server.invoke(m_dsName, "getFSBlob", parameters, parameterTypes);
			if (blob == null)
			{
				return null;
			}
			else
			{
			    blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
			    blob.setLogical(true);
			    return blob;
			}
	    }
	    catch (Exception ex)
	    {
		    Exception mappedException = mapException(ex);
		    if (mappedException instanceof DirectoryServiceException)
		    {
			    throw (DirectoryServiceException)mappedException;
		    }
		    else if (mappedException instanceof ConfigurePermissionDeniedException)
		    {
			    throw (ConfigurePermissionDeniedException)mappedException;
		    }
		    else
		    {
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSBlob failed: " + mappedException.toString());
		    }
	    }
    }
	
	private static final String[] GET_FILES_SIGNATURE = {String[].class.getName() };
	/**
	 * Requests several files as one blob. A null reply is returned as null, and otherwise the
	 * rebuilt blob is marked logical like getFSBlob's result.
	 */
	public IBlob getFiles(String[] fileNames) 
	    throws DirectoryServiceException
    {
		try
		{
			IBlob stream = (IBlob)this.m_server.invoke(m_dsName, "getFiles", new Object[] { fileNames }, 
				GET_FILES_SIGNATURE);
			
			if (stream == null)
			{
				return null;
			}
		    
            IBlob clientBlob = new Blob(stream.getElement(), stream.getBlobBytes(), this);
            clientBlob.setLogical(true);
			return clientBlob;
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFiles failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] GET_FILES_EXT_SIGNATURE = { String.class.getName(), 
	    Boolean.class.getName(), String.class.getName() };
	/**
	 * Selects files by path, recursion flag and extension, sent in the order
	 * GET_FILES_EXT_SIGNATURE lists. The reply is handled the same way as in the array form.
	 */
	public IBlob getFiles(String path, boolean recurse, String extension) 
	    throws DirectoryServiceException
    {
	    try
	    {
		    IBlob stream = (IBlob)this.m_server.invoke(m_dsName, "getFiles", new Object[] { path, 
			    new Boolean(recurse), extension }, GET_FILES_EXT_SIGNATURE);
		
		    if (stream == null)
		    {
			    return null;
	        }
		    
            IBlob clientBlob = new Blob(stream.getElement(), stream.getBlobBytes(), this);
            clientBlob.setLogical(true);
		    return clientBlob;
		}
	    catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFiles failed: " + mappedException.toString());
		    }
		}
    }
	
	private static final String[] GET_FS_BLOB_PARTIAL_SIGNATURE =  {String.class.getName(), 
	    Boolean.class.getName(), Integer.class.getName() };
	/**
	 * Offset form of getFSBlob. The Integer in the signature distinguishes it from the
	 * two-argument form under the same operation name.
	 */
	public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset)
		throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_FS_BLOB_PARTIAL_SIGNATURE;
		Object[] parameters = new Object[] { elementPath, new Boolean(forUpdate), new Integer(offset) };
		try
		{
			IBlob blob = (IBlob)m_server.invoke(m_dsName, "getFSBlob", parameters, parameterTypes);
			if (blob == null)
			{
				return null;
			}
			else
			{
			    blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
			    blob.setLogical(true);
			    return blob;
			}
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getFSBlob failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Offset form of getBlob, using GET_PARTIAL_BLOB_SIGNATURE. As with getBlob, the rebuilt Blob
	 * is not marked logical.
	 */
	public IBlob getBlob(String elementName, boolean forUpdate, int offset) 
	    throws DirectoryServiceException 
	{
		String[] parameterTypes = GET_PARTIAL_BLOB_SIGNATURE;
		Boolean updateMode = new Boolean(forUpdate);
		Object[] parameters = new Object[] { elementName, updateMode, new Integer(offset) };
        
        try 
        {
		    IBlob blob = (IBlob)m_server.invoke(m_dsName, "getBlob", 
			    parameters, parameterTypes); 
			    
			if (blob == null)
			{
				return null;
			}
		    return new Blob(blob.getElement(), blob.getBlobBytes(), this);
		}
        catch (Exception ex)
        {
        	Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getBlob failed: " + mappedException.toString());
		    }
		}
	}

	private static final String[] DETACH_FS_BLOB_SIGNATURE = { IDeltaDirElement.class.getName() };
	/**
	 * Detaches a blob described by a delta. VersionOutofSyncException is passed through.
	 */
	public void detachFSBlob(IDeltaDirElement delta) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = DETACH_FS_BLOB_SIGNATURE;
		Object[] parameters = new Object[] {delta};
		try
		{
		    m_server.invoke(m_dsName, "detachFSBlob", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.detachFSBlob failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] SUBCLASS_FS_ELEMENT_SIGNATURE = { IBasicElement.class.getName(), 
	    String.class.getName()};
	/**
	 * Subclasses from a delta into a new path and returns the new element.
	 */
	public IDirElement subclassFSElement(IBasicElement delta, String newElementPath)
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = SUBCLASS_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] {delta, newElementPath};
		try
		{
			return (IDirElement)m_server.invoke(m_dsName, "subclassFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.subclassFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] UN_SUBCLASS_FS_ELEMENT_SIGNATURE = { String.class.getName() };
	/**
	 * Reverses a subclassing by path. It returns nothing, and the usual three exceptions pass
	 * through.
	 */
	public void unSubclassFSElement(String elementPath) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		String[] parameterTypes = UN_SUBCLASS_FS_ELEMENT_SIGNATURE;
		Object[] parameters = new Object[] {elementPath};
		try
		{
			m_server.invoke(m_dsName, "unSubclassFSElement", parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.unsubclassFSElement failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Builds an empty DSTransaction locally without calling the server. executeTransaction casts
	 * to that concrete type.
	 */
	public IDSTransaction createTransaction() 
	{
	    return new DSTransaction();
	}
	
	private static final String[] EXECUTE_TRANSACTION_SIGNATURE = { IDSTransaction.class.getName() };
	/**
	 * Before sending, drains each AttachBlob action's stream here. Every piece but the last goes
	 * straight to the server through appendFSBlob with a false final flag, and the last piece is
	 * kept back. The kept pieces are then attached to the transaction through addAppendBlob,
	 * matched to their AttachBlob by position, and only then is the transaction sent. Any
	 * IDSTransaction that is not a DSTransaction fails the cast and is reported as
	 * ProxyRuntimeException.
	 */
	public INextVersionToken executeTransaction(IDSTransaction transaction) 
	    throws DirectoryServiceException, VersionOutofSyncException 
	{
		// Names the step in progress for the failure message. It is null while the final
		// transaction call runs.
		String actionName = null;

		try
		{
			// send all but the last piece of each attached blob ahead of the transaction;
			// the last piece travels with the transaction itself
            ArrayList actions = ((DSTransaction)transaction).getActions();
			// Both vectors grow in step, one entry each per AttachBlob, because each stream loop
			// ends by adding exactly one AppendBlob. The loop after the scan depends on that
			// pairing.
			Vector   removeAttachActions = new Vector(); // gather all of the attaches to remove
            Vector   addAppendActions    = new Vector(); // gather all of the appends to add
            
			for (int i = 0; i < actions.size(); i++)
			{
				Object action = actions.get(i);
				if(action instanceof DSTransaction.AttachBlob)
				{
					actionName = "AttachBlob";
					
					removeAttachActions.add(action);
					
		            DSTransaction.AttachBlob attach = (DSTransaction.AttachBlob)action;
			    	InputStream blobStream = attach.m_stream;
		    		IBasicElement blobElement = attach.m_element;
		    		
					// Break into separate requests of up to 1000000 bytes each
					BufferedInputStream bStream = new BufferedInputStream(blobStream, 1000000);
				    
					// For a 1500000-byte stream, the first 1000000 bytes are sent at offset 0 and
					// the remaining 500000 are kept at offset 1000000. A stream of exactly 1000000
					// bytes sends one full piece and keeps an empty final piece at offset 1000000.
					int src            = 0;
					int readIn         = 0;
				    
					while (readIn != -1)
					{
						int chunkIndex  = 0;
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

							// Only the piece read up to end of stream is deferred. Earlier pieces
							// are sent immediately, in stream order and with ascending offsets.
							if (readIn == -1)
							{
                            	addAppendActions.add(new AppendBlob(blobElement, blobPiece, src));
                        	}
							else
				        	{
				                actionName = "appendFSBlob during AttachBlob";
				                
					        	m_server.invoke(m_dsName, "appendFSBlob", 
	                               new Object[] {blobElement, blobPiece, new Integer(src), Boolean.FALSE}, 
	                               APPEND_FS_BLOB_SIGNATURE);
					    	}
				        
				        src += blobPiece.length; 
				   }
				}
			}
			
            // Cleared before the bookkeeping and the final call, so a failure from then on is
            // reported with the mapped exception's text alone.
            actionName = null;
            
			// Position i in both vectors refers to the same attach, so the i-th kept piece and its
			// offset go to addAppendBlob with the i-th AttachBlob.
			for (int i=0; i < removeAttachActions.size(); i++)
            {
                // replace each of the attach requests with its last blob piece
                AppendBlob addAppendAction = (AppendBlob)addAppendActions.get(i);
                
                ((DSTransaction)transaction).addAppendBlob((DSTransaction.AttachBlob)removeAttachActions.get(i), 
                    addAppendAction.m_blob, addAppendAction.m_src);
            }

		    String[] parameterTypes = EXECUTE_TRANSACTION_SIGNATURE;
			Object[] parameters = new Object[] {transaction};

			return (INextVersionToken)m_server.invoke(m_dsName, "executeTransaction", 
				parameters, parameterTypes);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
			    String message = "";
			    if (actionName != null)
			    {
			        message = actionName + " in DirectoryServiceProxy.executeTransaction failed: ";
			    }
		    	throw new ProxyRuntimeException(mappedException, 
		    	  message + mappedException.toString());
		    }
		}
	} 
	
	private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = {IElementChangeHandler.class.getName() };
	/**
	 * Adds a global file-system handler and makes sure the FS listener exists. It takes the set's
	 * monitor and then this, as the unregister path does.
	 */
	public void registerFSElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalFSChangeHandlers)
		{
			m_globalFSChangeHandlers.add(handler);
			createFSChangeNotificationListener();
		}
	}
	
	private static final String[] REGISTER_NAME_CHANGE_HANDLER_SIGNATURE = { INameChangeHandler.class.getName() };
	/**
	 * setupNamingCache also calls this while the same thread already holds m_nameChangeHandlers.
	 * Java monitors are reentrant, so that nested entry does not block.
	 */
	public void registerNameChangeHandler(INameChangeHandler handler)
	{
		synchronized (m_nameChangeHandlers)
		{
			m_nameChangeHandlers.add(handler);
			createNamingNotificationListener();
		}
	}
	
	private static final String[] REGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = { 
	    String.class.getName(), IElementChangeHandler.class.getName() };
	/**
	 * Registers a handler for one path. A new path gets a new set, and the FS listener is created
	 * if absent.
	 */
	public void registerFSElementChangeHandler(String elementPath, IElementChangeHandler handler)
	{
		synchronized (m_FSElementChangeHandlers)
		{
			HashSet handlers = (HashSet)m_FSElementChangeHandlers.get(elementPath);
			if (handlers == null)
			{
				handlers = new HashSet();
			}
			handlers.add(handler);

			m_FSElementChangeHandlers.put(elementPath, handlers);
			createFSChangeNotificationListener();
		}
	}
	
	private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_SIGNATURE = {IElementChangeHandler.class.getName() };
	/**
	 * Drops the FS listener only when no global or per-path file-system handlers remain.
	 */
	public void unregisterFSElementChangeHandler(IElementChangeHandler handler)
	{
		synchronized (m_globalFSChangeHandlers)
		{
			m_globalFSChangeHandlers.remove(handler);
			
			// only synchronize here to assure we aren't creating another 
			// listener while destroying one
			synchronized (this)
			{
				if (m_globalFSChangeHandlers.size() == 0 && 
				    m_FSElementChangeHandlers.size() == 0) 
		    	{
					destroyFSChangeNotificationListener();
			    }
		    }
	    }
	}
	
	
	private static final String[] UNREGISTER_NAME_CHANGE_HANDLER_SIGNATURE = { INameChangeHandler.class.getName() };
	/**
	 * The StorageLogicalMapHandler instance added by setupNamingCache is not kept anywhere a
	 * caller can reach. Callers therefore cannot pass it here, and the set never empties once the
	 * name cache exists.
	 */
	public void unregisterNameChangeHandler(INameChangeHandler handler)
	{
		synchronized (m_nameChangeHandlers)
		{
			m_nameChangeHandlers.remove(handler);
			
			// only synchronize here to assure we aren't creating another 
			// listener while destroying one
			synchronized (this)
			{
				if (m_nameChangeHandlers.size() == 0)
		    	{
					destroyNameChangeNotificationListener();
			    }
		    }
	    }
	}
	
	private static final String[] UNREGISTER_FS_ELEMENT_CHANGE_HANDLER_PATH_SIGNATURE = { 
	    String.class.getName(), IElementChangeHandler.class.getName() };
	/**
	 * Removes one per-path handler and deletes the path's entry when its set empties. The FS
	 * listener is then checked the same way as in the global form.
	 */
	public void unregisterFSElementChangeHandler(String elementPath, IElementChangeHandler handler)
	{
		synchronized (m_FSElementChangeHandlers)
		{
			HashSet handlers = (HashSet)m_FSElementChangeHandlers.get(elementPath);
			if (handlers == null)
			{
				return;
			}
			handlers.remove(handler);

			if (handlers.size() == 0)
			{
				m_FSElementChangeHandlers.remove(elementPath);
			}
			else
			{
				m_FSElementChangeHandlers.put(elementPath, handlers);
			}
			
			// only synchronize here to assure we aren't creating another 
			// listener while destroying one
			synchronized (this)
			{
				if (m_globalFSChangeHandlers.size() == 0 && 
				    m_FSElementChangeHandlers.size() == 0) 
		    	{
					destroyFSChangeNotificationListener();
			    }
		    }
		}
	}

	private static final String[] GET_REFERENCES_SIGNATURE = { String.class.getName() };
	/**
	 * Returns the attribute names that reference an element path, cast to AttributeName[].
	 */
	public AttributeName[] getReferences(String elementPath) 
	    throws DirectoryServiceException
    {
		try 
		{
		    return (AttributeName[])m_server.invoke(m_dsName, "getReferences", new Object[] { elementPath },
		    	GET_REFERENCES_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getReferences failed: " + mappedException.toString());
		    }
		}
	}
	
	private static final String[] REPAIR_REFERENCES_SIGNATURE = { String[].class.getName() };
	/**
	 * Sends the exclusion list as a single String[] argument.
	 */
	public void repairReferences(String[] exclusions) 
	    throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "repairReferences", new Object[] { exclusions }, REPAIR_REFERENCES_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.repairReferences failed: " + mappedException.toString());
		    }
		}
    }
    
    /**
     * No-argument operation. The empty arrays are built inline here rather than taken from
     * IEmptyArray.
     */
    public void rebuildBackReferences() 
        throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "rebuildBackReferences", new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.rebuildBackReferences failed: " + mappedException.toString());
		    }
		}
    }
    
    /**
     * No-argument operation with the usual directory and configure-permission mapping.
     */
    public void resetBackReferences() 
        throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "resetBackReferences", new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.resetBackReferences failed: " + mappedException.toString());
		    }
		}
    }
    
    /**
     * Returns the back-reference type names the server holds.
     */
    public String[] getBackReferenceTypes() 
        throws DirectoryServiceException
    {
        try 
		{
		    return (String[])m_server.invoke(m_dsName, "getBackReferenceTypes", 
                new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getBackReferenceTypes failed: " + mappedException.toString());
		    }
		}
    }
    
    private static final String[] SET_BACK_REFERENCE_TYPES_SIGNATURE = { String[].class.getName() };
    /**
     * Replaces the back-reference types with the given list in one call.
     */
    public void setBackReferenceTypes(String[] typeList) 
        throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "setBackReferenceTypes", 
              new Object[] { typeList }, SET_BACK_REFERENCE_TYPES_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setBackReferenceTypes failed: " + mappedException.toString());
		    }
		}
    }

    /**
	 * Lists external MF domains that have a management SPI module loaded.
	 * 
	 * @return the list of external MF domains with a management SPI module
	 */
    public String [] listExternalDomainWithManagementSPI ()
    throws DirectoryServiceException
    {
        // No-argument call. The String array reply is returned as the server sent it.
        try 
		{
		    return (String[])m_server.invoke(m_dsName, "listExternalDomainWithManagementSPI", 
                new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.listExternalDomainWithManagementSPI failed: " + mappedException.toString());
		    }
		}
    }
    
    /**
     * Reloads the authentication domain of an external MF domain.
     * 
     * @param mfDomainDescriptor the MF domain descriptor
     */
    public Boolean reloadExternalAuthenticationDomain(String mfDomainDescriptor) 
    throws DirectoryServiceException
    {
        // The reply is cast to Boolean. Permission failures surface as
        // ManagementPermissionDeniedException rather than the configure variant.
        try 
		{
		    return (Boolean)m_server.invoke(m_dsName, "reloadExternalAuthenticationDomain", 
                new Object[] { mfDomainDescriptor}, new String[] { String.class.getName() });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.reloadExtenralAuthenticationDomain failed: " + mappedException.toString());
		    }
		}
    }
    
    /**
     * The signature comes from the argument's runtime class, which for a String[] is
     * "[Ljava.lang.String;". That lookup runs before invokeContinuously, so a null array throws
     * NullPointerException directly.
     */
    public IElement[] retryGetElementsByLogicalNames(String[] logicalNames)
		throws DirectoryServiceException
    {
    	return (IElement[])invokeContinuously("getElementsByLogicalNames",
			new Object[] {logicalNames}, new String[] {logicalNames.getClass().getName()});
    }
	
	/**
	 * Here the getClass call sits inside the try, so a null array's NullPointerException is caught
	 * and wrapped in ProxyRuntimeException.
	 */
	public IElement[] getElementsByLogicalNames(String[] logicalNames)
		throws DirectoryServiceException
	{
		try 
		{
		    return (IElement[])m_server.invoke(m_dsName, "getElementsByLogicalNames", 
                new Object[] {logicalNames}, new String[] {logicalNames.getClass().getName()});
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getElementsByLogicalNames failed: " + mappedException.toString());
		    }
		}
	}
	
    // the subscriber is ignored
    public IBlob getBlobByLogicalName(String subscriber, String logicalName) 
        throws DirectoryServiceException 
    {
        return getBlobByLogicalName(logicalName);
    }
    
    
	/**
	 * The reply is cast to the concrete Blob class rather than IBlob, so a reply of another IBlob
	 * type fails the cast and is wrapped. Unlike getFSBlob's result, the rebuilt blob is not
	 * marked logical.
	 */
	public IBlob getBlobByLogicalName(String logicalName) 
    throws DirectoryServiceException
    {
		try 
		{
		    Blob blob = (Blob)m_server.invoke(m_dsName, "getBlobByLogicalName", 
                new Object[] {logicalName}, new String[] {String.class.getName()});
            
            if (blob == null)
            {
                return null;
            }

            // rebuild the blob with this proxy as its source
            blob = new Blob(blob.getElement(), blob.getBlobBytes(), this);
            return blob;
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getBlobByLogicalName failed: " + mappedException.toString());
		    }
		}
     }
    
    /**
     * Naming handler installed by setupNamingCache that applies renames and deletions to
     * m_logicalStorageMap. It runs under the same lock as the lookups, so a lookup never sees a
     * change half applied.
     */
    private class StorageLogicalMapHandler implements INameChangeHandler
    {
        public void onNamingNotification (INamingNotification notification)
        {
            synchronized (m_nameChangeHandlers)
            {
                /* keep the cached logical/storage name map in step with renames and deletes */
                if (notification instanceof IRenameNotification)
                {
                    // A rename moves the cached entry from the old name to the new one. Folder and
                    // element deletions both drop entries by name, and other notification kinds
                    // leave the cache alone.
                    m_logicalStorageMap.rename(((IRenameNotification)notification).getName(),
                        ((IRenameNotification)notification).getNewName());
                }
                else if ((notification instanceof IFolderDeleteNotification ||
                    notification instanceof IElementDeleteNotification))
                {
                    m_logicalStorageMap.deleteByLogicalName(notification.getName());
                }
            }

        }
    }
    
    /**
     * Callers must hold the m_nameChangeHandlers lock. A failed initial fetch or a failure inside
     * applyCorrections throws before the field is assigned, so the next lookup retries.
     */
    private void setupNamingCache()
    {
        // The map is filled before it is assigned to the field, so no lookup sees a partly loaded
        // cache. The naming handler registered afterwards keeps it current from then on.
        if (m_logicalStorageMap == null)
        {
            LogicalStorageNameMapper map = new LogicalStorageNameMapper();
            // getStorageToLogicalMap fetches the server's whole map in one call, and its result is
            // passed to applyCorrections on the new mapper.
            map.applyCorrections(getStorageToLogicalMap());
            m_logicalStorageMap = map;
            registerNameChangeHandler(new StorageLogicalMapHandler());
        }
    }

    /**
     * Any failure, including a permission or directory exception, becomes a RuntimeException that
     * keeps only the original's toString text. The calling lookup then wraps it again in
     * ProxyRuntimeException.
     */
    private HashMap getStorageToLogicalMap()
    {
        try
        {
            return (HashMap)m_server.invoke(m_dsName, "getStorageToLogicalMap", new Object[] { }, new String[] { });
        }
        catch (Exception xcp)
        {
            throw new RuntimeException(xcp.toString());
        }
    }
    
    /**
     * Holds the deferred final piece of one attached stream and its offset while
     * executeTransaction sends the earlier pieces.
     */
    private class AppendBlob
    {
        IBasicElement m_element;
        byte[]        m_blob;
        int           m_src;
        
        AppendBlob(IBasicElement element, byte[] blob, int src)
        {
            m_element = element;
            m_blob    = blob;
            m_src     = src;
        }
        
    }
	
	// ===== BACKUPS =======================================================================
    /**
     * Starts an online backup of this domain into the given directory on the server file system.
     * Use getBackupStatus to monitor the job.
     *  
     *  @param destinationBackupDirectoryPath parent folder to place the backup directory
     *  @param override overrides an existing backup directory
     */
    private static final String[] ONLINE_BACKUP_SIGNATURE = { String.class.getName(), Boolean.class.getName() };      
        
    /**
     * The override flag travels boxed, as ONLINE_BACKUP_SIGNATURE names it. Permission failures
     * surface as ManagementPermissionDeniedException, and progress is read separately through
     * getBackupStatus.
     */
    public void startBackup(String destinationBackupDirectoryPath, boolean override)
        throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "startBackup", 
              new Object[] { destinationBackupDirectoryPath, new Boolean(override) }, ONLINE_BACKUP_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.startBackup failed: " + mappedException.toString());
		    }
		}
    }        
            
            
    /**
     * Gets the status of the online backup operation.
     */
    public IBackupStatus getBackupStatus()
        throws DirectoryServiceException
    {
        // No-argument call whose reply is cast to IBackupStatus. The permission type is the
        // management variant, as in startBackup.
        try 
		{
		    return (IBackupStatus)m_server.invoke(m_dsName, "getBackupStatus", 
              new Object[] {}, new String[] {});
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ManagementPermissionDeniedException)
			{
				throw (ManagementPermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getBackupStatus failed: " + mappedException.toString());
		    }
		}        
    }
	
	/**
	 * Removes the <TT>IManagementPermission</TT>s of the given principals from the designated 
	 * elements.
	 * <BR><BR>
	 * @param  elementNames
	 * @param  type
	 * @param  principalIDs
	 * @exception  DirectoryServiceException
	 */
    public void removeManagementPermissions(String[] elementNames, String type, String[][] principalIDs)
		throws DirectoryServiceException, InvalidManagementPermissionException
	{
		// The principal IDs go as a two-dimensional array whose class name,
		// "[[Ljava.lang.String;", separates this overload from the two-argument one under the same
		// operation name.
		try 
		{
		    m_server.invoke(m_dsName, "removeManagementPermissions", 
              new Object[] { elementNames, type, principalIDs }, new String[] {String[].class.getName(), 
		String.class.getName(), String[][].class.getName() });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.removeManagementPermissions failed: " + mappedException.toString());
		    }
		}
	} 
	
	/**
	 * Removes all previously set <TT>IManagementPermission</TT>s from the designated 
	 * elements.
	 * <BR><BR>
	 * @param  elementNames
	 * @param  type
	 * @exception  DirectoryServiceException
	 */
    public void removeManagementPermissions(String[] elementNames, String type) 
		throws DirectoryServiceException
	{
		// Two-argument form, selected by its two-element signature.
		try 
		{
		    m_server.invoke(m_dsName, "removeManagementPermissions", 
              new Object[] { elementNames, type }, new String[] {String[].class.getName(), 
		String.class.getName()});
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.removeManagementPermissions failed: " + mappedException.toString());
		    }
		}
	} 
		
	/**
	 * Gets the <TT>IManagementPermission</TT>s for the specified elements.
	 * <BR><BR>
	 * @param  elementNames
	 * @param  type
	 * @return  IManagementPermission[][]
	 * @exception  DirectoryServiceException
	 */
    public IManagementPermission[][] getManagementPermissions(String[] elementNames, 
		String type)throws DirectoryServiceException
	{
		// The reply is cast to a two-dimensional IManagementPermission array as the server builds
		// it.
		try 
		{
		    return (IManagementPermission[][])m_server.invoke(m_dsName, "getManagementPermissions", 
              new Object[] { elementNames, type }, new String[] {String[].class.getName(), 
		String.class.getName() });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getManagementPermissions failed: " + mappedException.toString());
		    }
		}
	}	
	
	/**
	 * Removes all <TT>IManagementPermission</TT>s from all elements in this 
	 * <TT>IManagementSecurityConfigurator</TT>.<BR>
	 * <BR>
	 * <B>Note: </B>Exercise caution when calling this method.<BR>
	 * <BR>
	 * @exception  DirectoryServiceException
	 */ 
    public void removeAllManagementPermissions() throws DirectoryServiceException
	{
		// No-argument call. Directory and configure-permission failures come through unwrapped.
		try 
		{
		    m_server.invoke(m_dsName, "removeAllManagementPermissions", 
              new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.removeAllManagementPermissions failed: " + mappedException.toString());
		    }
		}
	}

	/**
	 * Creates default <TT>IManagementPermission</TT>s on the elements of this
	 * <TT>IManagementSecurityConfigurator</TT>.
	 * @exception  DirectoryServiceException
	 */
    public void setDefaultManagementPermissions()
    	throws DirectoryServiceException
	{
		// No-argument call with the same failure mapping as removeAllManagementPermissions.
		try 
		{
		    m_server.invoke(m_dsName, "setDefaultManagementPermissions", 
              new Object[] { }, new String[] { });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setDefaultManagementPermissions failed: " + mappedException.toString());
		    }
		}
	}
	
	/**
	 * Sets the given <TT>IManagementPermission</TT>s on the specified elements.
	 * <BR><BR>
	 * @param  elementNames
	 * @param  type
	 * @param  permissions
	 * @exception  DirectoryServiceException
	 * @exception  InvalidManagementPermissionException
	 */
    public void setManagementPermissions(String[] elementNames, String type, 
		IManagementPermission[][] permissions) throws DirectoryServiceException, 
		InvalidManagementPermissionException
	{
		// InvalidManagementPermissionException is checked between the directory and permission
		// cases, so a rejected permission reaches the caller unwrapped.
		try 
		{
		    m_server.invoke(m_dsName, "setManagementPermissions", 
              new Object[] { elementNames, type, permissions }, new String[] {String[].class.getName(), 
		String.class.getName(), IManagementPermission[][].class.getName() });
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof InvalidManagementPermissionException)
			{
				throw (InvalidManagementPermissionException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setManagementPermissions failed: " + mappedException.toString());
		    }
		}
	} 
    
    private static final String[] GET_DOMAIN_ELEMENT_SIGNATURE = { Boolean.class.getName() };
    /**
     * The forUpdate flag travels boxed, as GET_DOMAIN_ELEMENT_SIGNATURE names it.
     */
    public IDirElement getDomainElement(boolean forUpdate) 
        throws DirectoryServiceException
    {
        try 
		{
		    return (IDirElement)m_server.invoke(m_dsName, "getDomainElement",
              new Object[] { new Boolean(forUpdate) }, GET_DOMAIN_ELEMENT_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.getDomainElement failed: " + mappedException.toString());
		    }
		}
    }
    
    private static final String[] SET_DOMAIN_ELEMENT_SIGNATURE = { IDeltaDirElement.class.getName() };
    /**
     * Sends a delta to update the domain element. Nothing is returned.
     */
    public void setDomainElement(IDeltaDirElement element) 
        throws DirectoryServiceException
    {
        try 
		{
		    m_server.invoke(m_dsName, "setDomainElement", 
              new Object[] { element }, SET_DOMAIN_ELEMENT_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.setDomainElement failed: " + mappedException.toString());
		    }
		}
    } 
    
    private static final String[] SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE = { String.class.getName(),
        String[].class.getName() };
    
    /**
     * Suspends change notifications to the client identified by <code>containerID</code>.
     * 
     * @param containerID an identifier for the client suspending change notifications;
     * the same id is used to resume them.
     * @param allowTypes notification types that should still be sent (can be null).
     */
    public void suspendChangeNotifications(String containerID, 
        String[] allowTypes)
        throws DirectoryServiceException
    {
        // allowTypes may be null. It is placed in the parameters array as is.
        try 
		{
		    m_server.invoke(m_dsName, "suspendChangeNotifications", 
              new Object[] { containerID, allowTypes }, SUSPEND_CHANGE_NOTIFICATIONS_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.suspendChangeNotifications failed: " + mappedException.toString());
		    }
		}
    }
    
    private static final String[] RESUME_CHANGE_NOTIFICATIONS_SIGNATURE = { String.class.getName() };
    
    /** 
     * Resumes change notifications to the client identified by <code>containerID</code>.
     * 
     * @param containerID the identifier used when the notifications were suspended.
     */
    public void resumeChangeNotifications(String containerID)
        throws DirectoryServiceException
    {
        // The containerID must be the one given to suspendChangeNotifications. It is passed
        // through unchanged.
        try 
		{
		    m_server.invoke(m_dsName, "resumeChangeNotifications", 
              new Object[] { containerID }, RESUME_CHANGE_NOTIFICATIONS_SIGNATURE);
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.resumeChangeNotifications failed: " + mappedException.toString());
		    }
		}
    }
    
    /** 
     * Removes <b>all</b> change notification suspensions from the Directory Service.
     */
    public void resumeAllChangeNotifications()
    	throws DirectoryServiceException
    {
        // No-argument call with the same three-way exception mapping as the suspend and resume
        // methods.
        try 
		{
		    m_server.invoke(m_dsName, "resumeAllChangeNotifications", 
              new Object[] {}, new String[] {});
		}
		catch (Exception ex)
		{
			Exception mappedException = mapException(ex);
			if (mappedException instanceof DirectoryServiceException)
			{
				throw (DirectoryServiceException)mappedException;
			}
			else if (mappedException instanceof VersionOutofSyncException)
			{
				throw (VersionOutofSyncException)mappedException;
			}
			else if (mappedException instanceof ConfigurePermissionDeniedException)
			{
				throw (ConfigurePermissionDeniedException)mappedException;
			}
			else
			{
		    	throw new ProxyRuntimeException(mappedException, 
		    	  "DirectoryServiceProxy.resumeAllChangeNotifications failed: " + mappedException.toString());
		    }
		}
    }
        
    // nothing to release
    public void close() throws DirectoryServiceException
    {
    }

	/**
	 * Helper method to invoke a method on the server and continue to retry if a timeout occurs.
	 * 
	 * @param methodName the method to invoke
	 * @param parameters the parameters to pass to the method
	 * @param parameterTypes the parameter types for the parameter values
	 * @return the results of the method invocation.
	 * @throws DirectoryServiceException if a non-timeout condition occurs
	 * @throws ProxyRuntimeException
	 */
	private Object invokeContinuously(String methodName, Object[] parameters,
		String[] parameterTypes)
		throws DirectoryServiceException 
	{
		// previousException holds the last timeout seen, or null before the first. It drives both
		// the success message after a retry and the rule that repeated identical timeouts are
		// logged once. There is no retry limit and no pause between attempts, so the caller blocks
		// until a call succeeds or fails for another reason.
		Throwable previousException = null;
		
		while (true)
		{
			try
			{		
			    Object returnValue = m_server.invoke(m_dsName, methodName, 
				    parameters, parameterTypes); 

				// A non-null previous exception means this success followed at least one timeout.
				if (previousException != null)
				{
					// tell user we were successful
					logMessage("...retry successful", 3);
				}

				// return the result of the method invocation
				return returnValue;
			}
			catch (Exception ex)
			{
				if (isCausedByTimeout(ex))
				{
					// The trace mask is looked up by reflection on each timeout. A server without
					// a public getTraceMask leaves it at 0, which selects the quieter logging
					// branch.
					Class serverClass = m_server.getClass();

					int traceMask = 0;
					try
					{
						Method getTraceMaskMethod = 
							serverClass.getMethod("getTraceMask", 
								IEmptyArray.EMPTY_CLASS_ARRAY);
						traceMask = ((Integer)getTraceMaskMethod.invoke(
						    m_server, IEmptyArray.EMPTY_OBJECT_ARRAY)).intValue();
					}
					catch (Exception ignore2) 
					{
					}
					
					/* when debug tracing is on, log every retry (with the stack trace
					   if that bit is set too); otherwise only log changed exceptions
					*/
					if ((traceMask & 0x20) > 0)
					{
						if ((traceMask & 1) > 0)
						{
							logMessage("Timeout while communicating with the Directory Service, " +
							    "retrying...", ex, 7);
						}
						else
						{
							logMessage("Timeout while communicating with the Directory Service, " +
							    "retrying...", 7);
						}
					}
					else
					{
						/* if either class is different or, the non-null message is different,
						   then log.  if all are the same, then we do not log.
						*/
						boolean log = false;
						// Example: three timeouts in a row with the same class and message log
						// only the first, and if the third had a different message it is logged
						// too. The class test counts a timeout as unchanged when the previous one
						// is an instance of the current one's class.
						if (previousException == null)
						{
							log = true;
						}
						else if (!ex.getClass().isInstance(previousException))
						{
							log = true;
						}
						else if ((previousException.getMessage() != null) &&
							!previousException.getMessage().equals(ex.getMessage()))
						{
							log = true;
						}
						else if ((ex.getMessage() != null) &&
							!ex.getMessage().equals(previousException.getMessage()))
						{
							log = true;
						}

						if (log)
						{	
							logMessage("Timeout while communicating with the Directory Service, " +
							    "retrying...", 2);
						}
					}
					
					// Records this timeout for the next comparison, then retries at once.
					previousException = ex;
					continue;
				}
				else
				{
					// A failure other than a timeout ends the loop with the same mapping as the
					// single-attempt methods. The wrapped message names the server operation.
					Exception mappedException = mapException(ex);
					if (mappedException instanceof DirectoryServiceException)
					{
						throw (DirectoryServiceException)mappedException;
					}
					else if (mappedException instanceof ConfigurePermissionDeniedException)
					{
						throw (ConfigurePermissionDeniedException)mappedException;
					}
					else
					{
				    	throw new ProxyRuntimeException(mappedException, 
				    	  "DirectoryServiceProxy." + methodName + 
				    	  " continuous failed: " + mappedException.toString());
				    }
				}
			}
		}
	}

	/**
	 * Logs a message at the specified severity through the server's
	 * logMessage(String, int) method, if it has one.
	 *
	 * @param message the message to be logged
	 * @param level the level of the message
	 */
	private void logMessage(String message, int level)
	{
		// Looks up a public logMessage(String, int) on the server's runtime class on each call.
		// Any exception, from a missing method to a failure inside it, is dropped, so logging
		// problems do not escape into the retry loop.
		Class serverClass = m_server.getClass();

		try
		{
			Method logMessageMethod = 
				serverClass.getMethod("logMessage",	
					new Class[] { String.class, Integer.TYPE } );
			logMessageMethod.invoke(m_server, 
				new Object[] {message, new Integer(level)});
		}
		catch (Exception e)
		{
			// ignore, the server does not support this
		}
	}		

	/**
	 * Logs a message and exception at the specified severity through the
	 * server's logMessage(String, Throwable, int) method, if it has one.
	 * 
	 * @param message the message to be logged
	 * @param exception the exception which created the message
	 * @param level the level of the message
	 */
	private void logMessage(String message, Throwable exception, int level)
	{
		// Same lookup with a Throwable parameter. It is used only when the trace mask also has bit
		// 1 set.
		Class serverClass = m_server.getClass();

		try
		{
			Method logMessageMethod = 
				serverClass.getMethod("logMessage",	
					new Class[] { String.class, 
						Throwable.class, 
						Integer.TYPE } 
				);
			logMessageMethod.invoke(
				m_server, 
				new Object[] { 
					message, 
					exception, 
					new Integer(level)
				} 
			);
		}
		catch (Exception e)
		{
			// ignore, the server does not support this
		}
	}		

	/**
	 * Determines if a provided <tt>throwable</tt> was caused due to a timeout
	 * condition at the proxy or comms layer.
	 *
	 * @param throwable the exception being checked.
	 * @return boolean true if the specified exception is caused by a timeout,
	 * false otherwise.
	 */
	private static boolean isCausedByTimeout(Throwable throwable)
	{
		// Recognises three timeout classes directly. Otherwise it asks for a nested cause through
		// five accessors in a fixed order and recurses into the first non-null result, which alone
		// decides. Example: a RuntimeOperationsException whose target is an InvokeTimeoutException
		// returns true after one recursion.
		if (throwable instanceof ConnectTimeoutException ||
			throwable instanceof InvokeTimeoutCommsException ||
			throwable instanceof InvokeTimeoutException)
		{
			return true;
		}
		else
		{
			/* check and unroll "chained" exceptions */
			Class throwableClass = throwable.getClass();
			
			/* getTargetException(), used in RuntimeOperationsException */
			try
			{
				// getMethod finds only public methods, so a non-public accessor is treated like an
				// absent one.
				Method getTargetExceptionMethod =
					throwableClass.getMethod("getTargetException",
						IEmptyArray.EMPTY_CLASS_ARRAY);
				Throwable cause = (Throwable)getTargetExceptionMethod.invoke(
					throwable, IEmptyArray.EMPTY_OBJECT_ARRAY);
				if (cause != null)
					return isCausedByTimeout(cause);
			}
			catch (NoSuchMethodException nsme)
			{
				// no target exception
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
				// not much we can do here, continue
			}

			/* getTargetError(), used in RuntimeErrorException */
			try
			{
				Method getTargetExceptionMethod =
					throwableClass.getMethod("getTargetError",
						IEmptyArray.EMPTY_CLASS_ARRAY);
				Throwable cause = (Throwable)getTargetExceptionMethod.invoke(
					throwable, IEmptyArray.EMPTY_OBJECT_ARRAY);
				if (cause != null)
					return isCausedByTimeout(cause);
			}
			catch (NoSuchMethodException nsme)
			{
				// no target error
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
				// not much we can do here, continue
			}

			/* getLinkedException(), used in JMSException */
			try
			{
				Method getLinkedExceptionMethod =
					throwableClass.getMethod("getLinkedException",
						IEmptyArray.EMPTY_CLASS_ARRAY);
				Throwable cause = (Throwable)getLinkedExceptionMethod.invoke(
					throwable, IEmptyArray.EMPTY_OBJECT_ARRAY);
				if (cause != null)
					return isCausedByTimeout(cause);
			}
			catch (NoSuchMethodException nsme)
			{
				// no linked exception
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
				// not much we can do here, continue
			}

			/* getCause(), standard exception chaining */
			try
			{
				// Every Throwable has a public getCause, so this step always finds the method. The
				// getActualException step below is reached only when getCause returns null or its
				// call fails.
				Method getActualExceptionMethod =
					throwableClass.getMethod("getCause",
						IEmptyArray.EMPTY_CLASS_ARRAY);
				Throwable cause = (Throwable)getActualExceptionMethod.invoke(
					throwable, IEmptyArray.EMPTY_OBJECT_ARRAY);
				if (cause != null)
					return isCausedByTimeout(cause);
			}
			catch (NoSuchMethodException nsme)
			{
				// not a nested exception
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
				// not much we can do here, continue
			}

			/* getActualException() */
			try
			{
				Method getActualExceptionMethod =
					throwableClass.getMethod("getActualException",
						IEmptyArray.EMPTY_CLASS_ARRAY);
				Throwable cause = (Throwable)getActualExceptionMethod.invoke(
					throwable, IEmptyArray.EMPTY_OBJECT_ARRAY);
				if (cause != null)
					return isCausedByTimeout(cause);
			}
			catch (NoSuchMethodException nsme)
			{
				// not a nested exception
			}
			catch (IllegalAccessException iae)
			{
			}
			catch (InvocationTargetException ite)
			{
				// not much we can do here, bail out
			}

			/* no timeout in this Throwable chain */
			return false;
		}
	}
}
