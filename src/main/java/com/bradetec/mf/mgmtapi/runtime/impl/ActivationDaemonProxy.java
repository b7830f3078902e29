/*
 * Exposes one remote activation daemon, addressed by a fixed JMX object name, as typed Java calls
 * that each make a single request through a JMS connector client. Attribute reads fetch a value by
 * name and cast it to the declared return type, and operations are invoked with a parameter array
 * and a matching array of parameter type names. Every method catches any exception, from the
 * connector or from its own cast, and rethrows it as an unchecked ProxyRuntimeException. No method
 * depends on another having been called first.
 */
package com.bradetec.mf.mgmtapi.runtime.impl;

import com.bradetec.mf.common.runtime.IChildContainerState;
import com.bradetec.mf.jmx.client.JMSConnectorClient;
import com.bradetec.mf.mgmtapi.runtime.IActivationDaemonProxy;
import com.bradetec.mf.mgmtapi.runtime.ProxyRuntimeException;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public final class ActivationDaemonProxy extends AbstractProxy implements IActivationDaemonProxy
{
	/**
	 * Both arguments are handed to the superclass constructor; every method below addresses the
	 * inherited m_connector and m_objectName.
	 */
	public ActivationDaemonProxy(JMSConnectorClient connector, ObjectName objectName)
	{
		super(connector, objectName);
	}

	/**
	 * Reads several attributes in one connector call; the names are passed through unchanged and
	 * the connector's AttributeList is returned as is.
	 */
	public AttributeList getAttributes(String[] attributes)
	{
		try
		{
			return m_connector.getAttributes(m_objectName, attributes);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public AttributeList setAttributes(AttributeList attributes)
	{
		try
		{
			return m_connector.setAttributes(m_objectName, attributes);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getClassname()
	{
		try
		{
			// The cast sits inside the try, so if the daemon returns a non-String value the
			// ClassCastException is wrapped in ProxyRuntimeException like any connector failure.
			return (String)m_connector.getAttribute(m_objectName, "Classname");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getClasspath()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "Classpath");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getConfigID()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "ConfigID");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getLastError()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "LastError");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public Integer getLastErrorLevel()
	{
		try
		{
			return (Integer)m_connector.getAttribute(m_objectName, "LastErrorLevel");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getLastErrorLevelString()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "LastErrorLevelString");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getReleaseVersion()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "ReleaseVersion");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public Short getState()
	{
		try
		{
			// The cast must match the boxed type exactly; an Integer arriving here would fail the
			// Short cast and surface as ProxyRuntimeException.
			return (Short)m_connector.getAttribute(m_objectName, "State");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getStateString()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "StateString");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public Integer getTraceMask()
	{
		try
		{
			return (Integer)m_connector.getAttribute(m_objectName, "TraceMask");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void setTraceMask(Integer traceMask)
	{
		try
		{
			// The attribute name must be spelled exactly as in getTraceMask, since the same string
			// identifies the attribute for both the read and the write.
			Attribute jmxAttr = new Attribute("TraceMask", traceMask);
			m_connector.setAttribute(m_objectName, jmxAttr);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public String getTraceMaskValues()
	{
		try
		{
			return (String)m_connector.getAttribute(m_objectName, "TraceMaskValues");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public Long getUptime()
	{
		try
		{
			return (Long)m_connector.getAttribute(m_objectName, "Uptime");
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void activate(String artifactID)
	{
		try
		{
			Object[] params = new Object[] {artifactID};
			// The signature lists parameter class names in the same order as params, here the
			// single entry java.lang.String, which selects the activate operation taking one
			// String argument.
			String[] signature = new String[] {String.class.getName()};
			m_connector.invoke(m_objectName, "activate", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void clearError()
	{
		try
		{
			Object[] params = new Object[] {};
			// Empty params and signature arrays select the no-argument form of the operation; the
			// two arrays must always have the same length.
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "clearError", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	public void deactivate(String artifactID)
	{
		try
		{
			Object[] params = new Object[] {artifactID};
			String[] signature = new String[] {String.class.getName()};
			m_connector.invoke(m_objectName, "deactivate", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	public IChildContainerState[] getChildStates()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			// The returned object must be an actual IChildContainerState[] array; a plain Object[]
			// would fail this cast even if each element implemented the interface.
			return (IChildContainerState[])m_connector.invoke(m_objectName, "getChildStates", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void launch(String configID)
	{
		try
		{
			Object[] params = new Object[] {configID};
			String[] signature = new String[] {String.class.getName()};
			// Unlike activate and deactivate, which pass an artifact ID, launch passes a
			// configuration ID, using the same one-String signature.
			m_connector.invoke(m_objectName, "launch", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void reload()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "reload", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}
	
	public void start()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "start", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void stop()
	{
		try
		{
			Object[] params = new Object[] {};
			String[] signature = new String[] {};
			m_connector.invoke(m_objectName, "stop", params, signature);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void addNotificationListener(NotificationListener listener, NotificationFilter filter, Object handback)
	{
		try
		{
			// The listener, filter and handback go to the connector unchanged and are registered
			// against this proxy's object name only.
			m_connector.addNotificationListener(m_objectName, listener, filter, handback);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}
	}

	public void removeNotificationListener(NotificationListener listener)
	{
		try
		{
			// Removal passes only the listener, with no filter or handback.
			m_connector.removeNotificationListener(m_objectName, listener);
		}
		catch(Exception e)
		{
			throw new ProxyRuntimeException(e);
		}		
	}
}
