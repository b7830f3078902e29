package com.bradetec.ma.mgmtapi.config;

/**
 * Where an attribute's value comes from: the configuration itself, its template, or the
 * default of its type.
 */
public interface IMgmtAttributeMetaData
{
    public boolean isFromConfigBean();

    /**
     * In the config layer the template is called the prototype.
     */
    public boolean isFromTemplate();

    public boolean isFromConfigType();
}
