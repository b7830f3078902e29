package com.bradetec.mf.mgmtapi.config;

import com.bradetec.mf.mgmtapi.config.gen.IAbstractActivationDaemonBean;

/**
 * A ActivationDaemonBean configuration and the structures inside it.
 */
public interface IActivationDaemonBean extends IAbstractActivationDaemonBean
{
    /**
     * Each nested interface only re-exports its generated counterpart under the name outside the
     * gen package.
     */
    public interface IContainersSet extends IAbstractActivationDaemonBean.IAbstractContainersSet
    {
    }

    public interface IChildType extends IAbstractActivationDaemonBean.IAbstractChildType
    {
    }

    public interface IScheduleList extends IAbstractActivationDaemonBean.IAbstractScheduleList
    {
    }

    public interface IScheduleType extends IAbstractActivationDaemonBean.IAbstractScheduleType
    {
    }

}
