package com.bradetec.ma.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.mx.config.IAttributeMetaData;

/**
 * The management API's view of a config attribute's metadata.
 */
public class MgmtAttributeMetaData implements IMgmtAttributeMetaData
{
    private final IAttributeMetaData m_metaData;

    public MgmtAttributeMetaData(IAttributeMetaData metaData)
    {
        m_metaData = metaData;
    }

    public boolean isFromConfigBean()
    {
        // With null metadata, all three questions answer false.
        return m_metaData != null && m_metaData.isFromConfigBean();
    }

    public boolean isFromTemplate()
    {
        // The config layer's prototype is what this API calls the template.
        return m_metaData != null && m_metaData.isFromPrototype();
    }

    public boolean isFromConfigType()
    {
        return m_metaData != null && m_metaData.isFromConfigType();
    }
}
