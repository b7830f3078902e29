package com.bradetec.mf.framework;

import com.bradetec.mf.common.IComponent;

/**
 * A component of the container's own framework (the agent, the directory service): it gets an
 * IFrameworkComponentContext as its context.
 */
public interface IFrameworkComponent extends IComponent
{
}
