package com.bradetec.mf.framework;

import com.bradetec.mf.common.AbstractComponent;

/**
 * Base of the container's own framework components (agent, directory service); the container
 * gives them an IFrameworkComponentContext in init().
 */
public abstract class AbstractFrameworkComponent extends AbstractComponent implements IFrameworkComponent
{
}
