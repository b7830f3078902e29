package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolUrlEndpointBean;

/**
 * A WSProtocolUrlEndpointBean configuration and the structures inside it.
 */
public interface IWSProtocolUrlEndpointBean extends IAbstractWSProtocolUrlEndpointBean
{
    /**
     * These nested types add no members. They only re-export the generated credentials, keystore
     * and authentication structures.
     */
    public interface ICredentialsType extends IAbstractWSProtocolUrlEndpointBean.IAbstractCredentialsType
    {
    }

    public interface IWsKeystoreType extends IAbstractWSProtocolUrlEndpointBean.IAbstractWsKeystoreType
    {
    }

    public interface IWsProtocolAuthenticationType extends IAbstractWSProtocolUrlEndpointBean.IAbstractWsProtocolAuthenticationType
    {
    }

}
