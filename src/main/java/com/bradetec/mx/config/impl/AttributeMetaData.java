package com.bradetec.mx.config.impl;

import com.bradetec.mx.config.IAttributeMetaData;

/**
 * The three possible sources of an attribute's value; one shared instance each.
 */
public final class AttributeMetaData implements IAttributeMetaData
{
    /**
     * Exactly one flag is set in each of these three instances, and the constructor is private, so
     * no other combination can exist and callers can compare against these instances by identity.
     */
    public static final AttributeMetaData s_isFromConfigBean = new AttributeMetaData(true, false, false);
    public static final AttributeMetaData s_isFromPrototype = new AttributeMetaData(false, true, false);
    public static final AttributeMetaData s_isFromConfigType = new AttributeMetaData(false, false, true);

    private final boolean m_fromBean;
    private final boolean m_fromPrototype;
    private final boolean m_fromType;

    private AttributeMetaData(boolean fromBean, boolean fromPrototype, boolean fromType)
    {
        m_fromBean = fromBean;
        m_fromPrototype = fromPrototype;
        m_fromType = fromType;
    }

    public boolean isFromConfigBean()
    {
        return m_fromBean;
    }

    public boolean isFromPrototype()
    {
        return m_fromPrototype;
    }

    public boolean isFromConfigType()
    {
        return m_fromType;
    }
}
