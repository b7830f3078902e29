package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorTcpsBean;

/**
 * A AcceptorTcpsBean configuration and the structures inside it.
 */
public interface IAcceptorTcpsBean extends IAbstractAcceptorTcpsBean
{
    /**
     * Adds no members; it only names the generated SSL structure of this bean outside the gen
     * package.
     */
    public interface ISslParametersType extends IAbstractAcceptorTcpsBean.IAbstractSslParametersType
    {
    }

    public interface IJsseParametersType extends IAbstractAcceptorTcpsBean.IAbstractJsseParametersType
    {
    }

}
