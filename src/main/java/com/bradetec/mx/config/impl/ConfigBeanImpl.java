package com.bradetec.mx.config.impl;

import com.bradetec.mf.common.dirconfig.IDirElement;
import com.bradetec.mx.config.ConfigServiceException;
import com.bradetec.mx.config.IConfigBean;
import com.bradetec.mx.config.IConfigType;

import java.util.Map;

/**
 * A config element typed by a config type: its attributes are checked against the type's
 * descriptions, and a new bean gets the type's initial values.
 */
public class ConfigBeanImpl extends ConfigElementImpl implements IConfigBean
{
    protected IConfigType m_configType;

    public ConfigBeanImpl(String name, String configTypeName, String version, ConfigServer configServer)
        throws ConfigServiceException
    {
        this(name, configTypeName, version, configServer, false);
    }

    /**
     * @param fromPrototype true for an instance of a template, which takes its values from the
     *                      template rather than from the type's initial values
     */
    protected ConfigBeanImpl(String name, String configTypeName, String version, ConfigServer configServer,
                             boolean fromPrototype)
        throws ConfigServiceException
    {
        // The type is loaded before the superclass constructor runs, so an unknown type fails
        // before the bean is registered with the server.
        super(name, configTypeName, version, loadType(configServer, configTypeName, version), configServer, true);
        m_configType = (IConfigType) m_attrDescription;
        // Template instances skip the type's initial values, because their values come from the
        // template.
        if (!fromPrototype && ((ConfigTypeImpl) m_configType).hasInitialValues())
            ((ConfigTypeImpl) m_configType).applyInitialValuesTo(this);
    }

    /** A new, unregistered bean (for clone()). */
    protected ConfigBeanImpl(IConfigType configType, ConfigServer configServer) throws ConfigServiceException
    {
        // register is false, so the clone stays in STATE_CREATED, unnamed and unknown to the
        // server.
        super(null, configType.getName(), configType.getVersion(), configType, configServer, false);
        m_configType = configType;
    }

    public ConfigBeanImpl(IDirElement dirElement, ConfigServer configServer) throws ConfigServiceException
    {
        super(dirElement,
              loadType(configServer, dirElement.getIdentity().getType(), dirElement.getIdentity().getReleaseVersion()),
              configServer);
        m_configType = (IConfigType) m_attrDescription;
    }

    /** A bean without a config type (files). */
    protected ConfigBeanImpl(String name, String type, String version, ConfigServer configServer, IConfigType configType)
        throws ConfigServiceException
    {
        // No attribute description is passed, so the type name and version only label the
        // directory element.
        super(name, type, version, null, configServer, true);
        m_configType = configType;
    }

    protected ConfigBeanImpl(IDirElement dirElement, ConfigServer configServer, IConfigType configType)
        throws ConfigServiceException
    {
        super(dirElement, null, configServer);
        m_configType = configType;
    }

    static IConfigType loadType(ConfigServer configServer, String typeName, String version) throws ConfigServiceException
    {
        IConfigType type = configServer.loadConfigType(typeName, version);
        // A missing type is an error, so beans whose type comes through loadType never have a null
        // m_configType.
        if (type == null)
            throw new ConfigServiceException("cb-type-not-found", new Object[] { typeName, version });
        return type;
    }

    public IConfigType getConfigType()
    {
        return m_configType;
    }

    protected ConfigElementImpl newInstanceForClone() throws ConfigServiceException
    {
        // The copy keeps this bean's type and is not registered.
        return new ConfigBeanImpl(m_configType, m_configServer);
    }

    /**
     * The bean document: the type name as root element with the bean's name, type version and
     * (when known) product version, then the annotation and the attributes.
     */
    public String toXML()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        buffer.append('<').append(m_configType.getName());
        buffer.append(" name=\"").append(Util.name2Url(m_name)).append('"');
        buffer.append(" version=\"").append(m_configType.getVersion()).append('"');
        // The product version is optional. If the meta attributes cannot be read, it is left out
        // rather than failing the whole document.
        Object productVersion = null;
        try
        {
            Map meta = getMetaAttributes();
            productVersion = meta.get("PRODUCT_VERSION");
        }
        catch (ConfigServiceException e)
        {
        }
        if (productVersion != null)
            buffer.append(" productVersion=\"").append(productVersion).append('"');
        buffer.append(">\r\n");
        if (m_annotation != null)
            buffer.append("<TOOL_ANNOTATION><![CDATA[").append(m_annotation).append("]]></TOOL_ANNOTATION>\r\n");
        // The superclass writes the attributes between the root's start and end tags.
        buffer.append(super.toXML());
        buffer.append("</").append(m_configType.getName()).append(">\r\n");
        return buffer.toString();
    }
}
