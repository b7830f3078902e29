package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.Set;

/**
 * A config bean stored as a template; its instances inherit its values.
 */
public class ConfigBeanPrototype extends ConfigBeanImpl implements IConfigPrototype
{
    private final PrototypeInstances m_instances = new PrototypeInstances();

    public ConfigBeanPrototype(String name, String configTypeName, String version, ConfigServer configServer)
        throws ConfigServiceException
    {
        super(name, configTypeName, version, configServer);
    }

    public ConfigBeanPrototype(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement, configServer);
        // Instances already stored in the directory are recorded from the element's names when the
        // template is loaded.
        m_instances.addNames(dirElement);
    }

    public IConfigElement newInstance(String name) throws ConfigServiceException
    {
        ConfigBeanImpl instance = m_configServer.createBeanFromPrototype(this, name);
        // The new instance is recorded here as well, so getPrototypeInstances includes it.
        addInstance(instance);
        return instance;
    }

    public Set getPrototypeInstances() throws ConfigServiceException
    {
        return m_instances.names();
    }

    void addInstance(ConfigElementImpl instance)
    {
        m_instances.add(instance);
    }

    void removeInstance(ConfigElementImpl instance)
    {
        m_instances.remove(instance);
    }

    public IBasicElement doneUpdate() throws ConfigServiceException
    {
        // The check runs before the superclass builds the element to store, so a template that
        // fails it produces nothing to store.
        PrototypeInstances.checkStorable(this);
        return super.doneUpdate();
    }
}
