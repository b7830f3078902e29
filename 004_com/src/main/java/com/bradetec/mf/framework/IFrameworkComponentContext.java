package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponentContext;

/**
 * The context the container gives its own framework components (agent, directory service):
 * the component context plus the container and its security managers.
 */
public interface IFrameworkComponentContext extends IComponentContext, ILogger
{
    public IContainer getContainer();

    public IPermissionsManager getPermissionsManager();

    public IAuditManager getAuditManager();
}
