package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IComponentCollectionBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractComponentCollectionBean;

/**
 * The ComponentCollectionBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractComponentCollectionBean create.
 */
public class ComponentCollectionBean extends AbstractComponentCollectionBean implements IComponentCollectionBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractComponentCollectionBean.
     */
    public ComponentCollectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * NotifListType and NotifList are distinct classes with distinct inherited bases, and so are
     * MetricListType and the other set types. Pick the one the base accessor expects.
     */
    public static class NotifListType extends AbstractNotifListType implements INotifListType
    {
        public NotifListType(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    /**
     * ComponentsSet and MonitorsSet pair with Component and MonitorType. Each resolves its base
     * class and interface through this bean's generated base or interface.
     */
    public static class ComponentsSet extends AbstractComponentsSet implements IComponentsSet
    {
        public ComponentsSet(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    public static class MonitorsSet extends AbstractMonitorsSet implements IMonitorsSet
    {
        public MonitorsSet(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    public static class MetricListType extends AbstractMetricListType implements IMetricListType
    {
        public MetricListType(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    /**
     * Static, so it is created without an enclosing bean instance. A MgmtException from the base
     * constructor propagates unchanged.
     */
    public static class Component extends AbstractComponent implements IComponent
    {
        public Component(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    public static class MonitorType extends AbstractMonitorType implements IMonitorType
    {
        public MonitorType(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

    public static class NotifList extends AbstractNotifList implements INotifList
    {
        public NotifList(IMgmtBase parent, String attrName, boolean asNew) throws MgmtException
        {
            super(parent, attrName, asNew);
        }
    }

}
