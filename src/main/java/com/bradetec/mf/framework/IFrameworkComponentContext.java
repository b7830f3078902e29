package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;

/**
 * The context the container gives its own framework components (agent, directory service):
 * the component context plus the container and its security managers.
 */
public interface IFrameworkComponentContext extends IComponentContext, ILogger
{
    public IContainer getContainer();

    /**
     * May be null: FrameworkComponentMBean's context returns null while the container has no
     * agent.
     */
    public IPermissionsManager getPermissionsManager();

    /**
     * May be null for the same reason as getPermissionsManager.
     */
    public IAuditManager getAuditManager();

    /**
     * Runs an operation of an MBean of this container or, through the management connection, of
     * another container.
     * @param synchronous false for a one-way call
     * @param timeout the request timeout in milliseconds, 0 for the connection's
     */
    public Object invoke(String target, String operationName, Object[] params, String[] signature, boolean synchronous, long timeout) throws Exception;

    /**
     * Runs as the target's setAttributes operation with the connection's timeout; entry i of
     * values goes to attribute i.
     */
    public void setAttributes(String target, String[] attributeNames, Object[] values, boolean synchronous) throws Exception;

    public Object[] getAttributeValues(String target, String[] attributeNames) throws Exception;

    /**
     * The implementation unboxes start and traceMask, so a null for either throws
     * NullPointerException.
     */
    public void loadComponent(String id, String configID, Boolean start, Integer traceMask) throws Exception;

    public void unloadComponent(String id) throws Exception;

    /** Asks the domain whether another container already hosts the global component. */
    public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID) throws Exception;

    public void makeGlobalComponentUniquenessCall(String globalComponentID, String callID, String instanceID) throws Exception;
}
