package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Set;

/**
 * A config bean stored as a template; its instances inherit its values.
 */
public class ConfigBeanPrototype extends ConfigBeanImpl implements IConfigPrototype
{
    private final Set m_instanceNames = new HashSet();
    private final Set m_instances = new HashSet();

    public ConfigBeanPrototype(String name, String configTypeName, String version, ConfigServer configServer)
        throws ConfigServiceException
    {
        super(name, configTypeName, version, configServer);
    }

    public ConfigBeanPrototype(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement, configServer);
        PrototypeSupport.addNames(m_instanceNames, dirElement);
    }

    public IConfigElement newInstance(String name) throws ConfigServiceException
    {
        ConfigBeanImpl instance = m_configServer.createBeanFromPrototype(this, name);
        addInstance(instance);
        return instance;
    }

    public Set getPrototypeInstances() throws ConfigServiceException
    {
        return PrototypeSupport.instances(m_instanceNames, m_instances);
    }

    void addInstance(ConfigElementImpl instance)
    {
        m_instances.add(instance);
    }

    void removeInstance(ConfigElementImpl instance)
    {
        m_instances.remove(instance);
        m_instanceNames.remove(instance.getName());
    }

    public IBasicElement doneUpdate() throws ConfigServiceException
    {
        PrototypeSupport.checkStorable(this);
        return super.doneUpdate();
    }
}
