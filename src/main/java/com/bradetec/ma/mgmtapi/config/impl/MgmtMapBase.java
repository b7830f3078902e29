package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.MgmtException;

import java.util.ArrayList;
import java.util.List;

/**
 * A map of named entries inside a configuration. Entries that are management objects are
 * stored as their config bean (a reference) or their map or list.
 */
public class MgmtMapBase extends MgmtSubBeanBase implements IMgmtMapBase
{
    public MgmtMapBase(IMgmtBase parent, String id, boolean createIfNecessary) throws MgmtException
    {
        super(parent, id, createIfNecessary);
    }

    public List getKeyNames() throws MgmtException
    {
        try
        {
            // A copy, so the caller may add or delete entries while going through the keys.
            return new ArrayList(getRealAttributeMap().keySet());
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to get key names - " + e.getMessage(), e);
        }
    }

    public void add(String key, Object value) throws MgmtException
    {
        // Converted outside the try, so its own MgmtException reaches the caller without being
        // wrapped again.
        Object configValue = configValueOf(value);
        try
        {
            getRealAttributeMap().setAttribute(key, configValue);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to add " + key + " - " + e.getMessage(), e);
        }
    }

    public void delete(String key) throws MgmtException
    {
        try
        {
            getRealAttributeMap().removeAttribute(key);
        }
        catch (Throwable e)
        {
            throw new MgmtException("Failed to delete " + key + " - " + e.getMessage(), e);
        }
    }
}
