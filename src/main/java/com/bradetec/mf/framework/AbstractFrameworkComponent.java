package com.bradetec.mf.framework;

import com.bradetec.mf.common.AbstractComponent;
import com.bradetec.mf.common.IComponentContext;

/**
 * Base of the container's own framework components (agent, directory service); the container
 * gives them an IFrameworkComponentContext in init().
 */
public abstract class AbstractFrameworkComponent extends AbstractComponent implements IFrameworkComponent
{
    protected IFrameworkComponentContext m_frameworkContext;

    protected IContainer m_container;

    public void init(IComponentContext context)
    {
        super.init(context);
        // super.init runs first; the cast fails with ClassCastException when the context is not an
        // IFrameworkComponentContext.
        m_frameworkContext = (IFrameworkComponentContext)context;
        m_container = m_frameworkContext.getContainer();
    }
}
