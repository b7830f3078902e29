/*
 * Exposes an authentication domain's settings as typed accessors over the attribute store
 * inherited from MgmtBeanBase, each keyed by an uppercase attribute name such as EXTERNAL or
 * AUTH_SPI. Scalar values go through the inherited boolean, string and reference getters and
 * setters. The group map and the two connection-parameter maps come back as MgmtMapBase wrappers
 * bound to this bean and a key, and their add and delete calls work on entries beneath that key.
 * The getters that take a default turn a missing attribute into the caller's value, and each
 * metadata getter looks up the same key as its accessors.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationDomainConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationDomainBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationDomainBean;

/**
 * The map accessors below construct nested classes of AuthenticationDomainBean, so a change to a
 * map type touches both that class and this one.
 */
public abstract class AbstractAuthenticationDomainBean extends MgmtBeanBase  implements IAuthenticationDomainConstants, IAuthenticationDomainBean
{
    public AbstractAuthenticationDomainBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    /**
     * An AttributeNotFoundException from the lookup reaches the caller; use the overload below
     * when EXTERNAL may be unset.
     */
    public boolean getExternal()
    throws MgmtException
    {
        return getBooleanAttribute("EXTERNAL");
    }

    public boolean getExternal(boolean defaultValue)
    throws MgmtException
    {
        // Seeded with the default so that, when the lookup throws AttributeNotFoundException, the
        // empty catch leaves it unchanged; e.g. with EXTERNAL unset, getExternal(true) returns
        // true, while any other exception still propagates.
        boolean retValue = defaultValue;
        try
        {
            retValue = getBooleanAttribute("EXTERNAL");
        }
        catch (AttributeNotFoundException e) {}
        return retValue;
    }

    public void setExternal(boolean value)
    throws MgmtException
    {
        setBooleanAttribute("EXTERNAL", value);
    }

    public IMgmtAttributeMetaData getExternalMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("EXTERNAL");
    }



    /**
     * Builds a new wrapper on every call, with isNew false, bound to this bean under GROUP_MAP;
     * two calls give two distinct objects over the same key.
     */
    public IAuthenticationDomainBean.IGroupMapType getGroupMap()
    throws MgmtException
    {
        return new AuthenticationDomainBean.GroupMapType(this, "GROUP_MAP", false);
    }

    public void setGroupMap( IAuthenticationDomainBean.IGroupMapType value )
    throws MgmtException
    {
        // Uses the superclass setAttribute directly, so an override of setAttribute in a subclass
        // of this class is not invoked here.
        super.setAttribute("GROUP_MAP", value);
    }

    public IAuthenticationDomainBean.IGroupMapType createGroupMap()
    throws MgmtException
    {
        // Same construction as getGroupMap except that isNew is passed as true to the wrapper's
        // constructor.
        return new AuthenticationDomainBean.GroupMapType(this, "GROUP_MAP", true);
    }

    public IMgmtAttributeMetaData getGroupMapMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("GROUP_MAP");
    }



    /**
     * Follows the group-map pattern under AUTH_SPI_CONNECTION_PARAMETERS; the MGMT_SPI accessors
     * further down use the same ConnectionParamMap type under their own key.
     */
    public IAuthenticationDomainBean.IConnectionParamMap getAuthSpiConnectionParameters()
    throws MgmtException
    {
        return new AuthenticationDomainBean.ConnectionParamMap(this, "AUTH_SPI_CONNECTION_PARAMETERS", false);
    }

    public void setAuthSpiConnectionParameters( IAuthenticationDomainBean.IConnectionParamMap value )
    throws MgmtException
    {
        super.setAttribute("AUTH_SPI_CONNECTION_PARAMETERS", value);
    }

    public IAuthenticationDomainBean.IConnectionParamMap createAuthSpiConnectionParameters()
    throws MgmtException
    {
        return new AuthenticationDomainBean.ConnectionParamMap(this, "AUTH_SPI_CONNECTION_PARAMETERS", true);
    }

    public IMgmtAttributeMetaData getAuthSpiConnectionParametersMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("AUTH_SPI_CONNECTION_PARAMETERS");
    }



    public IMgmtBeanBase getAuthSpi()
    throws MgmtException
    {
        // Unlike the overload that takes a default, lets a failed lookup of AUTH_SPI reach the
        // caller.
        return getReferenceAttribute("AUTH_SPI");
    }

    public IMgmtBeanBase getAuthSpi(IMgmtBeanBase defaultValue)
    throws MgmtException
    {
        // A missing AUTH_SPI yields defaultValue, which may be null if the caller passed null.
        IMgmtBeanBase retValue = defaultValue;
        try
        {
            retValue = getReferenceAttribute("AUTH_SPI");
        }
        catch (AttributeNotFoundException e) {}
        return retValue;
    }

    public void setAuthSpi(IMgmtBeanBase value)
    throws MgmtException
    {
        setReferenceAttribute("AUTH_SPI", value);
    }

    public IMgmtAttributeMetaData getAuthSpiMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("AUTH_SPI");
    }



    /**
     * Mirrors the AUTH_SPI accessors under the MGMT_SPI key.
     */
    public IMgmtBeanBase getMgmtSpi()
    throws MgmtException
    {
        return getReferenceAttribute("MGMT_SPI");
    }

    public IMgmtBeanBase getMgmtSpi(IMgmtBeanBase defaultValue)
    throws MgmtException
    {
        IMgmtBeanBase retValue = defaultValue;
        try
        {
            retValue = getReferenceAttribute("MGMT_SPI");
        }
        catch (AttributeNotFoundException e) {}
        return retValue;
    }

    public void setMgmtSpi(IMgmtBeanBase value)
    throws MgmtException
    {
        setReferenceAttribute("MGMT_SPI", value);
    }

    public IMgmtAttributeMetaData getMgmtSpiMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("MGMT_SPI");
    }



    /**
     * There is no overload with a default for DOMAIN_NAME, so the caller handles whatever a failed
     * lookup throws.
     */
    public String getDomainName()
    throws MgmtException
    {
        return getStringAttribute("DOMAIN_NAME");
    }

    public void setDomainName(String value)
    throws MgmtException
    {
        setStringAttribute("DOMAIN_NAME", value);
    }

    public IMgmtAttributeMetaData getDomainNameMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("DOMAIN_NAME");
    }



    public IAuthenticationDomainBean.IConnectionParamMap getMgmtSpiConnectionParameters()
    throws MgmtException
    {
        return new AuthenticationDomainBean.ConnectionParamMap(this, "MGMT_SPI_CONNECTION_PARAMETERS", false);
    }

    public void setMgmtSpiConnectionParameters( IAuthenticationDomainBean.IConnectionParamMap value )
    throws MgmtException
    {
        super.setAttribute("MGMT_SPI_CONNECTION_PARAMETERS", value);
    }

    public IAuthenticationDomainBean.IConnectionParamMap createMgmtSpiConnectionParameters()
    throws MgmtException
    {
        return new AuthenticationDomainBean.ConnectionParamMap(this, "MGMT_SPI_CONNECTION_PARAMETERS", true);
    }

    public IMgmtAttributeMetaData getMgmtSpiConnectionParametersMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("MGMT_SPI_CONNECTION_PARAMETERS");
    }



    /**
     * Map of string values under caller-chosen keys, reached through the domain bean's GROUP_MAP
     * attribute.
     */
    public static class AbstractGroupMapType extends MgmtMapBase implements IAbstractAuthenticationDomainBean.IAbstractGroupMapType
    {
        public AbstractGroupMapType(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public String getInternalGroupName(String key)
        throws MgmtException
        {
            // Casts the stored value to String, so an entry holding any other type raises
            // ClassCastException here.
            return (String)super.getAttribute(key);
        }

        public void addInternalGroupName(String key, String value)
        throws MgmtException
        {
            super.add(key, value);
        }

        public void deleteInternalGroupName(String key)
        throws MgmtException
        {
            super.delete( key );
        }

        public IMgmtAttributeMetaData getInternalGroupNameMetaData()
        throws MgmtException
        {
            // The metadata name internalGroupName is fixed, so every entry shares the same
            // metadata whatever its key.
            return getAttributeMetaData("internalGroupName");
        }

    }

    /**
     * Same shape as AbstractGroupMapType; the domain bean uses it for both the AUTH_SPI and
     * MGMT_SPI connection-parameter attributes.
     */
    public static class AbstractConnectionParamMap extends MgmtMapBase implements IAbstractAuthenticationDomainBean.IAbstractConnectionParamMap
    {
        public AbstractConnectionParamMap(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public String getConnectionItem(String key)
        throws MgmtException
        {
            // Casts the stored value to String, so a non-string entry raises ClassCastException.
            return (String)super.getAttribute(key);
        }

        public void addConnectionItem(String key, String value)
        throws MgmtException
        {
            super.add(key, value);
        }

        public void deleteConnectionItem(String key)
        throws MgmtException
        {
            super.delete( key );
        }

        public IMgmtAttributeMetaData getConnectionItemMetaData()
        throws MgmtException
        {
            // Metadata is shared by all entries under the fixed name connectionItem.
            return getAttributeMetaData("connectionItem");
        }

    }

}
