package com.bradetec.mf.common.config.query.impl;

import com.bradetec.mf.common.config.query.AttributeName;

/**
 * Helpers for compound attribute names.
 */
public final class Util
{
    private Util()
    {
    }

    /**
     * The same name without its first component, e.g. A|B|C gives B|C; the element name is kept.
     */
    public static AttributeName removeFirstComponent(AttributeName name)
    {
        AttributeName rest = new AttributeName();
        rest.setElementName(name.getElementName());
        for (int i = 1; i < name.getComponentCount(); i++)
        {
            Object component = name.getComponent(i);
            // Re-added through the typed setter so a position stays an Integer; e.g. A|0|C gives
            // 0|C. An empty name gives an empty one.
            if (component instanceof Integer)
                rest.setNextComponent(((Integer) component).intValue());
            else
                rest.setNextComponent((String) component);
        }
        return rest;
    }
}
