package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.config.IBasicElement;
import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigElement;
import com.bradetec.mx.config.IConfigPrototype;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * An untyped config element stored as a template; its instances inherit its values.
 */
public class ConfigElementPrototype extends ConfigElementImpl implements IConfigPrototype
{
    private final Set m_instanceNames = new HashSet();
    private final Set m_instances = new HashSet();

    public ConfigElementPrototype(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement, configServer);
        PrototypeSupport.addNames(m_instanceNames, dirElement);
    }

    public IConfigElement newInstance(String name) throws ConfigServiceException
    {
        ConfigElementImpl instance = m_configServer.createElementFromPrototype(this, name);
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

/**
 * What the two prototype classes share: the names of their instances and the rule that new
 * templates and new instances are not stored by this server.
 */
final class PrototypeSupport
{
    private PrototypeSupport()
    {
    }

    static void addNames(Set names, IDirElement dirElement)
    {
        String[] subclassed = dirElement.getSubclassedList();
        if (subclassed != null)
        {
            for (int i = 0; i < subclassed.length; i++)
                names.add(subclassed[i]);
        }
    }

    /** The instances' names: the stored ones and those of the instances made here. */
    static Set instances(Set names, Set instances)
    {
        HashSet result = new HashSet(names);
        for (Iterator i = instances.iterator(); i.hasNext(); )
        {
            ConfigElementImpl instance = (ConfigElementImpl) i.next();
            if (instance.getName() != null && !instance.isRemoved())
                result.add(instance.getName());
        }
        return result;
    }

    static void checkStorable(ConfigElementImpl element) throws ConfigServiceException
    {
        if (element.isNew())
            throw new ConfigServiceException("ce-store-new-template-not-supported", new Object[] { element.getName() });
    }
}
