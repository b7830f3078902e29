package com.bradetec.mf.jmx.client;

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
import javax.management.NotCompliantMBeanException;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.QueryExp;
import javax.management.ReflectionException;

/**
 * An MBean server reached remotely, through the management connector. Failures other than the
 * declared ones are raised as CommunicationException.
 */
public interface IRemoteMBeanServer
{
    /**
     * These mirror the standard JMX MBean server calls. A failure in reaching the remote server
     * comes as the unchecked CommunicationException, not as IOException.
     */
    public ObjectInstance createMBean(String className, ObjectName objectName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

    public ObjectInstance createMBean(String className, ObjectName objectName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException;

    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;

    public ObjectInstance createMBean(String className, ObjectName objectName, ObjectName loaderName, Object[] params, String[] signature) throws ReflectionException, InstanceAlreadyExistsException, MBeanRegistrationException, MBeanException, NotCompliantMBeanException, InstanceNotFoundException;

    public Object getAttribute(ObjectName objectName, String attribute) throws MBeanException, AttributeNotFoundException, InstanceNotFoundException, ReflectionException;

    public AttributeList getAttributes(ObjectName objectName, String[] attributes) throws InstanceNotFoundException, ReflectionException;

    public String getDefaultDomain();

    /**
     * The only call here that declares IOException.
     */
    public String[] getDomains() throws IOException;

    public Integer getMBeanCount();

    public MBeanInfo getMBeanInfo(ObjectName objectName) throws InstanceNotFoundException, IntrospectionException, ReflectionException;

    public ObjectInstance getObjectInstance(ObjectName objectName) throws InstanceNotFoundException;

    public Object invoke(ObjectName objectName, String operationName, Object[] params, String[] signature) throws InstanceNotFoundException, MBeanException, ReflectionException;

    /**
     * The same call with its own timeout, next to the connection-wide request timeout.
     */
    public Object invoke(ObjectName objectName, String operationName, Object[] params, String[] signature, long timeout) throws InstanceNotFoundException, MBeanException, ReflectionException;

    public boolean isInstanceOf(ObjectName objectName, String className) throws InstanceNotFoundException;

    public boolean isRegistered(ObjectName objectName);

    public Set queryMBeans(ObjectName objectName, QueryExp query);

    public Set queryNames(ObjectName objectName, QueryExp query);

    public void setAttribute(ObjectName objectName, Attribute attribute) throws InstanceNotFoundException, AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException;

    public AttributeList setAttributes(ObjectName objectName, AttributeList attributes) throws InstanceNotFoundException, ReflectionException;

    public void unregisterMBean(ObjectName objectName) throws InstanceNotFoundException, MBeanRegistrationException;

    /**
     * This form registers a listener object of this process. The ObjectName form below names an
     * MBean on the remote server as the listener.
     */
    public void addNotificationListener(ObjectName objectName, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException;

    public void addNotificationListener(ObjectName name, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException;

    /**
     * The two-argument forms remove every registration of the listener. The four-argument forms
     * remove the one whose filter and handback are equal to the ones given, so filters need a
     * value-based equals.
     */
    public void removeNotificationListener(ObjectName objectName, NotificationListener listener) throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName objectName, ObjectName listener) throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName objectName, NotificationListener listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException;

    public void removeNotificationListener(ObjectName objectName, ObjectName listener, NotificationFilter filter, Object handback) throws InstanceNotFoundException, ListenerNotFoundException;

    public boolean isConnected();

    public long getRequestTimeout();

    /**
     * In milliseconds, like getRequestTimeout. It applies to the calls made after it is set.
     */
    public void setRequestTimeout(long milliseconds);
}
