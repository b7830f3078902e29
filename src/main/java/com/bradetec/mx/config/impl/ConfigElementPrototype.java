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
    /**
     * Names come from two places: the directory's subclassed list, and instances made or
     * registered through this object.
     */
    private final PrototypeInstances m_instances = new PrototypeInstances();

    public ConfigElementPrototype(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement, configServer);
        // Seeds the names from the directory, so instances stored earlier are listed without being
        // loaded.
        m_instances.addNames(dirElement);
    }

    public IConfigElement newInstance(String name) throws ConfigServiceException
    {
        // The instance is registered at once, so its name is listed before it is ever stored.
        ConfigElementImpl instance = m_configServer.createElementFromPrototype(this, name);
        addInstance(instance);
        return instance;
    }

    public Set getPrototypeInstances() throws ConfigServiceException
    {
        // A new set on every call; changing it does not change this template's instances.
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
        // Checked before super.doneUpdate(), so a new template is rejected before anything is
        // stored.
        PrototypeInstances.checkStorable(this);
        return super.doneUpdate();
    }
}

/**
 * The instances of a template: the names the directory lists and those made here, and the rule
 * that new templates and new instances are not stored by this server.
 */
final class PrototypeInstances
{
    private final Set m_names = new HashSet();
    private final Set m_instances = new HashSet();

    void addNames(IDirElement dirElement)
    {
        // A null list means no stored instances; it is not an error.
        String[] subclassed = dirElement.getSubclassedList();
        if (subclassed != null)
        {
            for (int i = 0; i < subclassed.length; i++)
                m_names.add(subclassed[i]);
        }
    }

    void add(ConfigElementImpl instance)
    {
        m_instances.add(instance);
    }

    void remove(ConfigElementImpl instance)
    {
        m_instances.remove(instance);
        // The name is dropped too, so a name the directory listed no longer shows once its
        // instance is removed.
        m_names.remove(instance.getName());
    }

    Set names()
    {
        HashSet result = new HashSet(m_names);
        for (Iterator i = m_instances.iterator(); i.hasNext(); )
        {
            ConfigElementImpl instance = (ConfigElementImpl) i.next();
            // Instances with no name, and those already removed, are left out.
            if (instance.getName() != null && !instance.isRemoved())
                result.add(instance.getName());
        }
        return result;
    }

    static void checkStorable(ConfigElementImpl element) throws ConfigServiceException
    {
        // Only elements that are still new are rejected; a template that is already stored passes.
        if (element.isNew())
            throw new ConfigServiceException("ce-store-new-template-not-supported", new Object[] { element.getName() });
    }
}
