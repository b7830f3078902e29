package com.bradetec.jmx.remote.sonic;

import com.bradetec.mf.jmx.client.CommunicationException;
import com.bradetec.mf.jmx.client.IRemoteMBeanServer;

import java.io.IOException;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * The MBeanServerConnection of a SonicConnector: each call goes to the remote MBean server as it
 * is, and a failure to reach it (CommunicationException) is raised as the IOException that JMX
 * clients expect.
 */
class RemoteMBeanServerConnection implements MBeanServerConnection
{
    /**
     * Every MBeanServerConnection call goes to this server one to one, with the same arguments and
     * in the same order.
     */
    private final IRemoteMBeanServer m_server;

    /**
     * Package-private, built by SonicConnector once its client has connected. The server is not
     * checked for null here.
     */
    RemoteMBeanServerConnection(IRemoteMBeanServer server)
    {
        m_server = server;
    }

    /**
     * The CommunicationException is kept as the cause, so a caller catching IOException can still
     * reach the original failure and its stack trace. initCause works because the IOException was
     * built without a cause, and it can be set only once.
     */
    private static IOException ioException(CommunicationException e)
    {
        IOException ioe = new IOException(e.getMessage());
        ioe.initCause(e);
        return ioe;
    }

    public ObjectInstance createMBean(String className, ObjectName name) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
    {
        // Only CommunicationException is translated. Each method's declared JMX exceptions and any
        // runtime exception pass through as the remote server raised them, so an IOException means
        // only that the server could not be reached.
        try { return m_server.createMBean(className, name); } catch (CommunicationException e) { throw ioException(e); }
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
    {
        try { return m_server.createMBean(className, name, loaderName); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * The signature holds the class names of the constructor's parameters, one for each element of
     * params, in the same order.
     */
    public ObjectInstance createMBean(String className, ObjectName name, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, IOException
    {
        try { return m_server.createMBean(className, name, params, signature); } catch (CommunicationException e) { throw ioException(e); }
    }

    public ObjectInstance createMBean(String className, ObjectName name, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException, IOException
    {
        try { return m_server.createMBean(className, name, loaderName, params, signature); } catch (CommunicationException e) { throw ioException(e); }
    }

    public void unregisterMBean(ObjectName name) throws InstanceNotFoundException, MBeanRegistrationException, IOException
    {
        try { m_server.unregisterMBean(name); } catch (CommunicationException e) { throw ioException(e); }
    }

    public ObjectInstance getObjectInstance(ObjectName name) throws InstanceNotFoundException, IOException
    {
        try { return m_server.getObjectInstance(name); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * The set comes back as the remote server returned it.
     */
    public Set<ObjectInstance> queryMBeans(ObjectName name, QueryExp query) throws IOException
    {
        try { return m_server.queryMBeans(name, query); } catch (CommunicationException e) { throw ioException(e); }
    }

    public Set<ObjectName> queryNames(ObjectName name, QueryExp query) throws IOException
    {
        try { return m_server.queryNames(name, query); } catch (CommunicationException e) { throw ioException(e); }
    }

    public boolean isRegistered(ObjectName name) throws IOException
    {
        try { return m_server.isRegistered(name); } catch (CommunicationException e) { throw ioException(e); }
    }

    public Integer getMBeanCount() throws IOException
    {
        try { return m_server.getMBeanCount(); } catch (CommunicationException e) { throw ioException(e); }
    }

    public Object getAttribute(ObjectName name, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException, IOException
    {
        // A missing MBean or attribute surfaces as the JMX exception from the remote side, not as
        // IOException.
        try { return m_server.getAttribute(name, attribute); } catch (CommunicationException e) { throw ioException(e); }
    }

    public AttributeList getAttributes(ObjectName name, String[] attributes) throws InstanceNotFoundException, ReflectionException, IOException
    {
        try { return m_server.getAttributes(name, attributes); } catch (CommunicationException e) { throw ioException(e); }
    }

    public void setAttribute(ObjectName name, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException, IOException
    {
        try { m_server.setAttribute(name, attribute); } catch (CommunicationException e) { throw ioException(e); }
    }

    public AttributeList setAttributes(ObjectName name, AttributeList attributes) throws InstanceNotFoundException, ReflectionException, IOException
    {
        try { return m_server.setAttributes(name, attributes); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * params and signature are passed as they are, with one class name in signature for each
     * element of params.
     */
    public Object invoke(ObjectName name, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException, IOException
    {
        try { return m_server.invoke(name, operationName, params, signature); } catch (CommunicationException e) { throw ioException(e); }
    }

    public String getDefaultDomain() throws IOException
    {
        try { return m_server.getDefaultDomain(); } catch (CommunicationException e) { throw ioException(e); }
    }

    public String[] getDomains() throws IOException
    {
        try { return m_server.getDomains(); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * The listener object is handed to the remote server, which delivers the notifications.
     * Removing it later takes the same listener, plus the same filter and handback in the
     * four-argument forms.
     */
    public void addNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException
    {
        try { m_server.addNotificationListener(name, listener, filter, handback); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * Here the listener is itself an MBean, named by its ObjectName on the remote side.
     */
    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, IOException
    {
        try { m_server.addNotificationListener(name, listener, filter, handback); } catch (CommunicationException e) { throw ioException(e); }
    }

    /**
     * The two-argument removals drop every registration of the listener on the MBean. The
     * four-argument ones drop only the registration with that exact filter and handback.
     */
    public void removeNotificationListener(ObjectName name, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException
    {
        try { m_server.removeNotificationListener(name, listener); } catch (CommunicationException e) { throw ioException(e); }
    }

    public void removeNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException
    {
        try { m_server.removeNotificationListener(name, listener, filter, handback); } catch (CommunicationException e) { throw ioException(e); }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException, IOException
    {
        try { m_server.removeNotificationListener(name, listener); } catch (CommunicationException e) { throw ioException(e); }
    }

    public void removeNotificationListener(ObjectName name, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException, IOException
    {
        try { m_server.removeNotificationListener(name, listener, filter, handback); } catch (CommunicationException e) { throw ioException(e); }
    }

    public MBeanInfo getMBeanInfo(ObjectName name) throws InstanceNotFoundException, IntrospectionException, ReflectionException, IOException
    {
        try { return m_server.getMBeanInfo(name); } catch (CommunicationException e) { throw ioException(e); }
    }

    public boolean isInstanceOf(ObjectName name, String className) throws InstanceNotFoundException, IOException
    {
        try { return m_server.isInstanceOf(name, className); } catch (CommunicationException e) { throw ioException(e); }
    }
}
