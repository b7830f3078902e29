package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IBackupStatus;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * Class that handles SonicMQ DirectoryServiceProxy management operations.
 * 
 */

public final class DirectoryServiceProxy
	extends AbstractProxy
	implements IDirectoryServiceProxy
{
	/**
	 * Constructor.
	 */
	public DirectoryServiceProxy( JMSConnectorClient connector, ObjectName jmxComponentName )
	{
		// Every call on this proxy goes through the connector to the component named here, so both
		// must be valid for the proxy's whole life.
		super( connector, jmxComponentName );
	}
	
	
	// IDirectoryServiceProxy interface implementation
	
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getAttributes(java.lang.String[])
	 */
	public AttributeList getAttributes( String[] attrNames )
	{
		try
		{
			// The attributes come back as a list of those that could be read, so a name that
			// cannot be read may be missing from the result rather than causing an exception.
			return m_connector.getAttributes( m_objectName, attrNames );
		}
		catch (Exception ex)
		{
			// Every checked or runtime failure from the connector is wrapped in the unchecked
			// ProxyRuntimeException, so callers of this proxy never see a checked exception.
			throw new ProxyRuntimeException( ex );
		}
	}
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#setAttributes(javax.management.AttributeList)
	 */
	public AttributeList setAttributes( AttributeList attrList )
	{
		try
		{
			// The returned list holds only the attributes that were actually set, so a caller must
			// compare it with the input to find the ones that were not applied.
			return m_connector.setAttributes( m_objectName, attrList );
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );
		}
	}
	
	
	/* (non-Javadoc)
	 * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#getAllowFailover()
	 */
	public Boolean getAllowFailover( )
	{
		try 
		{
			// The cast relies on the remote attribute being a Boolean; any other type fails here
			// with a ClassCastException, which is wrapped like a remote failure.
			return (Boolean)m_connector.getAttribute( m_objectName, "AllowFailover" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}
	
	/**
	 * Sets the "AllowFailover" attribute.
	 * @param value the new value of the attribute.
	 */
	public void setAllowFailover( Boolean value )
	{
		try
		{
			// The attribute name must match the remote attribute exactly, including case; the same
			// string is read back in getAllowFailover.
			Attribute attr = new Attribute( "AllowFailover", value );
			m_connector.setAttribute( m_objectName, attr );
		}
		catch( Exception ex )
		{
			throw new ProxyRuntimeException( ex );
		}
	}		

	/**
	 * Returns the "Classname" attribute.
	 * @return the attribute value.
	 */
	public String getClassname( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "Classname" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "Classpath" attribute.
	 * @return the attribute value.
	 */
	public String getClasspath( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "Classpath" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "ConfigID" attribute.
	 * @return the attribute value.
	 */
	public String getConfigID( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "ConfigID" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "FaultToleranceRole" attribute.
	 * @return the attribute value.
	 */
	public String getFaultToleranceRole( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "FaultToleranceRole" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "FaultTolerantState" attribute.
	 * @return the attribute value.
	 */
	public Short getFaultTolerantState( )
	{
		try 
		{
			// The remote attribute must hold a Short, not an Integer, or the cast fails and is
			// reported as a ProxyRuntimeException.
			return (Short)m_connector.getAttribute( m_objectName, "FaultTolerantState" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "FaultTolerantStateString" attribute.
	 * @return the attribute value.
	 */
	public String getFaultTolerantStateString( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "FaultTolerantStateString" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "LastError" attribute.
	 * @return the attribute value.
	 */
	public String getLastError( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "LastError" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "LastErrorLevel" attribute.
	 * @return the attribute value.
	 */
	public Integer getLastErrorLevel( )
	{
		try 
		{
			return (Integer)m_connector.getAttribute( m_objectName, "LastErrorLevel" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "LastErrorLevelString" attribute.
	 * @return the attribute value.
	 */
	public String getLastErrorLevelString( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "LastErrorLevelString" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "ReleaseVersion" attribute.
	 * @return the attribute value.
	 */
	public String getReleaseVersion( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "ReleaseVersion" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "State" attribute.
	 * @return the attribute value.
	 */
	public Short getState( )
	{
		try 
		{
			return (Short)m_connector.getAttribute( m_objectName, "State" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "StateString" attribute.
	 * @return the attribute value.
	 */
	public String getStateString( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "StateString" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "TraceMask" attribute.
	 * @return the attribute value.
	 */
	public Integer getTraceMask( )
	{
		try 
		{
			return (Integer)m_connector.getAttribute( m_objectName, "TraceMask" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Sets the "TraceMask" attribute.
	 * @param value the new value of the attribute.
	 */
	public void setTraceMask( Integer value )
	{
		try
		{
			// A null value is passed through unchanged; whether the remote side accepts it is
			// decided there.
			Attribute attr = new Attribute( "TraceMask", value );
			m_connector.setAttribute( m_objectName, attr );
		}
		catch( Exception ex )
		{
			throw new ProxyRuntimeException( ex );
		}
	}		

	/**
	 * Returns the "TraceMaskValues" attribute.
	 * @return the attribute value.
	 */
	public String getTraceMaskValues( )
	{
		try 
		{
			return (String)m_connector.getAttribute( m_objectName, "TraceMaskValues" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Returns the "Uptime" attribute.
	 * @return the attribute value.
	 */
	public Long getUptime( )
	{
		try 
		{
			// The remote attribute must be a Long; a boxed Integer from the remote side would fail
			// this cast.
			return (Long)m_connector.getAttribute( m_objectName, "Uptime" );
		}	
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );	
		}
	}		

	/**
	 * Clears the last error message set to null, and resets the last error-level to INFO.
	 */
	public void clearError( )
	{
		try 
		{
			// Empty parameter and signature arrays select the no-argument overload of the remote
			// operation; the two arrays must always have the same length.
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke( m_objectName, "clearError", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Returns status information about the backup or restore in progress,
	 * or null if none in progress.
	 * @return see above.
	 */
	public IBackupStatus getBackupStatus( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			// A null result is passed on unchanged and means that no backup or restore is running.
			return (IBackupStatus)m_connector.invoke( m_objectName, "getBackupStatus", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Returns the revision number of the Directory Service.
	 * @return see above.
	 */
	public Integer getDirectoryServiceVersion( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			return (Integer)m_connector.invoke( m_objectName, "getDirectoryServiceVersion", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Returns the name of the Management Domain.
	 * @return see above.
	 */
	public String getDomain( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			return (String)m_connector.invoke( m_objectName, "getDomain", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Acquires a lock with the given lock name and key, and with the specified timeout.
	 * If the Directory Service is unable to grant a lease on the lock within the
	 * specified wait time, this operation will fail and not acquire the lease.
 	 * @param lockName the name of the lock to lease.
 	 * @param key the key for the lease.
	 * @param leaseDuration the requested length of time, in milliseconds, to get a lease on the given lock.
	 * @return true is lease is acquired and will continue until a releaseLock is called.
	 * A lease can be renewed after the lease is expired by re-invoking leaseLock. 
	 */
	public Boolean leaseLock( String lockName, String key, Integer leaseDuration )
	{
		try 
		{
			Object[] params = { lockName, key, leaseDuration };
			// The signature names the boxed types, so the remote operation must be declared with
			// Integer and String parameters and not with int; a mismatch makes the remote lookup
			// fail.
			String[] signature = { java.lang.String.class.getName(), java.lang.String.class.getName(), java.lang.Integer.class.getName() };
			// A false result means the lease was not granted within the wait time; it is not an
			// exception.
			return (Boolean)m_connector.invoke( m_objectName, "leaseLock", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Lists the domain names with the external authentication domains
	 * within this Management Domain that are currently configured to use the
	 * ManagementSPI authentication module.
	 * @return String[], each String value being the name of a domain.
	 */
	public String[] listExternalDomainWithManagementSPI( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			return (String[])m_connector.invoke( m_objectName, "listExternalDomainWithManagementSPI", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Releases a lock with the given lock name and key.  It is not an error to
	 * attempt to release a lock if the lock doesn't exist or, for that matter, if it
	 * is held by another process. This operation is simply a no-op if the lock does
	 * not exist or the lease has expired and it doesn't return an indication of
	 * whether the operation succeeded or failed.
	 * @param lockName the name of the lock to lease.
	 * @param key the key for the lease.
	 */
	public void releaseLock( String lockName, String key )
	{
		try 
		{
			Object[] params = { lockName, key };
			String[] signature = { java.lang.String.class.getName(), java.lang.String.class.getName() };
			// No result is returned, so a caller cannot tell whether a lock was actually released.
			m_connector.invoke( m_objectName, "releaseLock", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Causes a reload of a reloadable external authentication domains
	 * representing this owning management domain.
	 * @param mfDomainDescriptor the descriptor of a Management Domain.
	 * @return true if at least one external authentication module 
	 * requires reload, false is returned otherwise.
	 */
	public Boolean reloadExternalAuthenticationDomain( String mfDomainDescriptor )
	{
		try 
		{
			Object[] params = { mfDomainDescriptor };
			String[] signature = { java.lang.String.class.getName() };
			return (Boolean)m_connector.invoke( m_objectName, "reloadExternalAuthenticationDomain", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Checks to see if the server has been started and if not, starts it.
	 */
	public void start( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke( m_objectName, "start", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Starts the server backing up to the specified directory.
	 * @param directory The directory to backup to.
	 * @param dummy flag passed through to the remote operation.
	 */
	public void startBackup( String directory, Boolean dummy )
	{
		try 
		{
			Object[] params = { directory, dummy };
			// The Boolean argument is passed as a boxed value and may be null; the signature must
			// list java.lang.Boolean to match the remote declaration.
			String[] signature = { java.lang.String.class.getName(), java.lang.Boolean.class.getName() };
			m_connector.invoke( m_objectName, "startBackup", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   
		
	/**
	 * Checks to see if the server has been stopped and if not, stops it.
	 */
	public void stop( )
	{
		try 
		{
			Object[] params = {};
			String[] signature = {};
			m_connector.invoke( m_objectName, "stop", params, signature );
		}
		catch (Exception ex) 
		{
			throw new ProxyRuntimeException( ex );
		}
	}   


	// JMX built-in functionality


	/* (non-Javadoc)
	 * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#addNotificationListener(javax.management.NotificationListener, javax.management.NotificationFilter, java.lang.Object)
	 */
	public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback )
	{
		try
		{
			// The listener is registered against this component only, and remains registered until
			// removeNotificationListener is called with the same instance.
			m_connector.addNotificationListener( m_objectName, listener, filter, handback );	
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );
		}						
	}

	/* (non-Javadoc)
	 * @see com.bradetec.mf.mgmtapi.runtime.IDirectoryServiceProxy#removeNotificationListener(javax.management.NotificationListener)
	 */
	public void removeNotificationListener( NotificationListener listener )
	{
		try
		{
			// Every registration of this listener on the component is removed, whatever filter or
			// handback was used when it was added.
			m_connector.removeNotificationListener( m_objectName, listener );	
		}
		catch (Exception ex)
		{
			throw new ProxyRuntimeException( ex );
		}						
	}
}
