package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTunnelingBean;

/**
 * A AcceptorTunnelingBean configuration and the structures inside it.
 */
public interface IAcceptorTunnelingBean extends IAbstractAcceptorTunnelingBean
{
    /**
     * Adds no members; each nested type only names a generated SSL or JSSE structure outside the
     * gen package.
     */
    public interface ISslParametersType extends IAbstractAcceptorTunnelingBean.IAbstractSslParametersType
    {
    }

    public interface IJsseParametersType extends IAbstractAcceptorTunnelingBean.IAbstractJsseParametersType
    {
    }

}
