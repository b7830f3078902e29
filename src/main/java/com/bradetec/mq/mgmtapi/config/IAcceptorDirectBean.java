package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorDirectBean;

/**
 * A AcceptorDirectBean configuration and the structures inside it.
 */
public interface IAcceptorDirectBean extends IAbstractAcceptorDirectBean
{
    /**
     * These nested types add no members. Each one only gives a generated structure a name outside
     * the gen package.
     */
    public interface IAcceptorProtocolMapType extends IAbstractAcceptorDirectBean.IAbstractAcceptorProtocolMapType
    {
    }

    public interface ISslParametersType extends IAbstractAcceptorDirectBean.IAbstractSslParametersType
    {
    }

    public interface IJsseParametersType extends IAbstractAcceptorDirectBean.IAbstractJsseParametersType
    {
    }

}
