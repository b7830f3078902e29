package com.bradetec.mf.framework.agent;

import com.bradetec.mf.common.IComponent;
import com.bradetec.mf.common.IComponentContext;
import com.bradetec.mf.common.runtime.INotification;
import com.bradetec.mf.framework.IAuditManager;
import com.bradetec.mf.framework.IContainer;
import com.bradetec.mf.framework.IFrameworkComponentContext;
import com.bradetec.mf.framework.IPermissionsManager;

/**
 * The MBean of a framework component (the agent, the directory service and the other
 * IFrameworkComponent classes): a component MBean whose context is an IFrameworkComponentContext,
 * which also reaches the container, its security managers and other components.
 */
public class FrameworkComponentMBean extends ComponentMBean
{
    public FrameworkComponentMBean(ContainerImpl container, IComponent component, String id, String configID) throws Exception
    {
        super(container, component, id, configID);
    }

    IComponentContext getContext()
    {
        // Each call returns a new context object; it gives framework components the container, the
        // security managers and cross-component calls.
        return new FrameworkContextImpl();
    }

    public class FrameworkContextImpl extends ContextImpl implements IFrameworkComponentContext
    {
        /** Framework components also send the container's system notifications. */
        public INotification createNotification(short category, String subCategory, String eventName, int severityLevel)
        {
            return FrameworkComponentMBean.this.createNotification(category, subCategory, eventName, severityLevel);
        }

        public IContainer getContainer()
        {
            // Returns the static ContainerImpl.getContainer(), not this MBean's m_container field.
            return ContainerImpl.getContainer();
        }

        public IPermissionsManager getPermissionsManager()
        {
            // Null while the container has no agent; callers must check.
            return m_container.m_agent == null ? null : m_container.m_agent.getPermissionsManager();
        }

        public IAuditManager getAuditManager()
        {
            return m_container.m_agent == null ? null : m_container.m_agent.getAuditManager();
        }

        public Object invoke(String target, String operationName, Object[] params, String[] signature, boolean synchronous, long timeout) throws Exception
        {
            return FrameworkComponentMBean.this.invoke(target, operationName, params, signature, synchronous, timeout);
        }

        public void setAttributes(String target, String[] attributeNames, Object[] values, boolean synchronous) throws Exception
        {
            // Sent as the target's "setAttributes" operation with a String[], Object[] signature;
            // a timeout of 0 uses the connection's.
            FrameworkComponentMBean.this.invoke(target, "setAttributes", new Object[] { attributeNames, values },
                new String[] { String[].class.getName(), Object[].class.getName() }, synchronous, 0L);
        }

        public Object[] getAttributeValues(String target, String[] attributeNames) throws Exception
        {
            // Always synchronous, since the values are needed for the return.
            return (Object[])FrameworkComponentMBean.this.invoke(target, "getAttributeValues", new Object[] { attributeNames },
                new String[] { String[].class.getName() }, true, 0L);
        }

        public void loadComponent(String id, String configID, Boolean start, Integer traceMask) throws Exception
        {
            // Unboxing throws NullPointerException for a null start or traceMask before anything
            // is loaded.
            FrameworkComponentMBean.this.loadComponent(id, configID, start.booleanValue(), traceMask.intValue());
        }

        public void unloadComponent(String id) throws Exception
        {
            FrameworkComponentMBean.this.unloadComponent(id);
        }

        public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID) throws Exception
        {
            m_container.makeGlobalComponentUniquenessCall(globalComponentID, callID);
        }

        public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID) throws Exception
        {
            m_container.makeGlobalComponentUniquenessCall(globalComponentID, callID, instanceID);
        }
    }
}
