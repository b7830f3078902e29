package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IActivationDaemonBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractActivationDaemonBean;

/**
 * The ActivationDaemonBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractActivationDaemonBean create.
 */
public class ActivationDaemonBean extends AbstractActivationDaemonBean implements IActivationDaemonBean
{
    /**
     * The factory is only passed on to the generated base.
     */
    public ActivationDaemonBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Each nested class adds nothing to its generated base. It binds that base to the matching
     * interface of IActivationDaemonBean and forwards parent, name and isNew unchanged.
     */
    public static class ContainersSet extends AbstractContainersSet implements IContainersSet
    {
        public ContainersSet(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ChildType extends AbstractChildType implements IChildType
    {
        public ChildType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ScheduleList extends AbstractScheduleList implements IScheduleList
    {
        public ScheduleList(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class ScheduleType extends AbstractScheduleType implements IScheduleType
    {
        public ScheduleType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
