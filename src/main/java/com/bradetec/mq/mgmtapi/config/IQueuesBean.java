package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractQueuesBean;

/**
 * A QueuesBean configuration and the structures inside it.
 */
public interface IQueuesBean extends IAbstractQueuesBean
{
    /**
     * These nested types add no members; they only name the generated queue structures.
     */
    public interface IQueuesSetType extends IAbstractQueuesBean.IAbstractQueuesSetType
    {
    }

    public interface IQueueAttributes extends IAbstractQueuesBean.IAbstractQueueAttributes
    {
    }

}
