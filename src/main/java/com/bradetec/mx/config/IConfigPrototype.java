package com.bradetec.mx.config;

import java.util.Set;

/**
 * A config element used as a template: instances cloned from it take its attribute values
 * unless they set their own.
 */
public interface IConfigPrototype extends IConfigElement
{
    /** Creates an instance of this prototype under the given name. */
    public IConfigElement newInstance(String name) throws ConfigServiceException;

    /** The names of this prototype's instances. */
    public Set getPrototypeInstances() throws ConfigServiceException;
}
