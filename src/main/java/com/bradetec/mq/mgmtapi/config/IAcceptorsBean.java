package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractAcceptorsBean;

/**
 * A AcceptorsBean configuration and the structures inside it.
 */
public interface IAcceptorsBean extends IAbstractAcceptorsBean
{
    /**
     * These nested types add no members. They only re-export the generated acceptor map, defaults
     * and HTTP structures.
     */
    public interface IAcceptorMapType extends IAbstractAcceptorsBean.IAbstractAcceptorMapType
    {
    }

    public interface IDefaultAcceptorsType extends IAbstractAcceptorsBean.IAbstractDefaultAcceptorsType
    {
    }

    public interface IHttpParametersType extends IAbstractAcceptorsBean.IAbstractHttpParametersType
    {
    }

}
