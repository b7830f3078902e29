package com.bradetec.mf.common.config.impl;

import com.bradetec.mf.common.config.IAttributeChangeHandler;
import com.bradetec.mf.common.config.query.AttributeName;

/**
 * Where attribute change handlers are registered: the context object handed to
 * IAttributeSet.registerAttributeChangeHandler.
 */
public interface IChangeRegistration
{
    public void registerAttributeChangeHandler(AttributeName nameObject, IAttributeChangeHandler client);

    /**
     * Takes only the name, so a registration is found by attribute name, not by handler.
     */
    public void unregisterAttributeChangeHandler(AttributeName nameObject);
}
