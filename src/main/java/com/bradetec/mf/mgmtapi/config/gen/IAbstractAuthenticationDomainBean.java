package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationDomainBean;

/**
 * Accessors of the AuthenticationDomainBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthenticationDomainBean.
 */
public interface IAbstractAuthenticationDomainBean extends IMgmtBeanBase
{
    /**
     * The external flag has a second getter that takes a default value, besides the plain boolean
     * getter.
     */
    boolean getExternal() throws MgmtException;

    boolean getExternal(boolean defaultValue) throws MgmtException;

    void setExternal(boolean value) throws MgmtException;

    IMgmtAttributeMetaData getExternalMetaData() throws MgmtException;

    /**
     * The group map and both SPI connection maps share one pattern: each can be replaced with set
     * or produced by create.
     */
    IAuthenticationDomainBean.IGroupMapType getGroupMap() throws MgmtException;

    void setGroupMap( IAuthenticationDomainBean.IGroupMapType value ) throws MgmtException;

    IAuthenticationDomainBean.IGroupMapType createGroupMap() throws MgmtException;

    IMgmtAttributeMetaData getGroupMapMetaData() throws MgmtException;

    IAuthenticationDomainBean.IConnectionParamMap getAuthSpiConnectionParameters() throws MgmtException;

    void setAuthSpiConnectionParameters( IAuthenticationDomainBean.IConnectionParamMap value ) throws MgmtException;

    IAuthenticationDomainBean.IConnectionParamMap createAuthSpiConnectionParameters() throws MgmtException;

    IMgmtAttributeMetaData getAuthSpiConnectionParametersMetaData() throws MgmtException;

    /**
     * The auth SPI and the management SPI are untyped IMgmtBeanBase references. Each has a getter
     * that takes a default.
     */
    IMgmtBeanBase getAuthSpi() throws MgmtException;

    IMgmtBeanBase getAuthSpi(IMgmtBeanBase defaultValue) throws MgmtException;

    void setAuthSpi(IMgmtBeanBase value) throws MgmtException;

    IMgmtAttributeMetaData getAuthSpiMetaData() throws MgmtException;

    IMgmtBeanBase getMgmtSpi() throws MgmtException;

    IMgmtBeanBase getMgmtSpi(IMgmtBeanBase defaultValue) throws MgmtException;

    void setMgmtSpi(IMgmtBeanBase value) throws MgmtException;

    IMgmtAttributeMetaData getMgmtSpiMetaData() throws MgmtException;

    String getDomainName() throws MgmtException;

    void setDomainName(String value) throws MgmtException;

    IMgmtAttributeMetaData getDomainNameMetaData() throws MgmtException;

    IAuthenticationDomainBean.IConnectionParamMap getMgmtSpiConnectionParameters() throws MgmtException;

    void setMgmtSpiConnectionParameters( IAuthenticationDomainBean.IConnectionParamMap value ) throws MgmtException;

    IAuthenticationDomainBean.IConnectionParamMap createMgmtSpiConnectionParameters() throws MgmtException;

    IMgmtAttributeMetaData getMgmtSpiConnectionParametersMetaData() throws MgmtException;

    /**
     * Values are plain strings keyed by string, so there is no create method here, unlike maps of
     * sub-beans.
     */
    public interface IAbstractGroupMapType extends IMgmtMapBase
    {
        String getInternalGroupName(String key) throws MgmtException;

        void addInternalGroupName(String key, String value) throws MgmtException;

        void deleteInternalGroupName(String key) throws MgmtException;

        IMgmtAttributeMetaData getInternalGroupNameMetaData() throws MgmtException;

    }

    /**
     * This has the same string-to-string shape as the group map. It serves for both the auth and
     * the management SPI parameters.
     */
    public interface IAbstractConnectionParamMap extends IMgmtMapBase
    {
        String getConnectionItem(String key) throws MgmtException;

        void addConnectionItem(String key, String value) throws MgmtException;

        void deleteConnectionItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getConnectionItemMetaData() throws MgmtException;

    }

}
