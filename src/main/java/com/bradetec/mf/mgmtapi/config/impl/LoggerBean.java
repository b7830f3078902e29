package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ILoggerBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractLoggerBean;

/**
 * The LoggerBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractLoggerBean create.
 */
public class LoggerBean extends AbstractLoggerBean implements ILoggerBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractLoggerBean.
     */
    public LoggerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Distinct from the other beans' MetricsCollectionType classes. Its base class and interface
     * resolve through this bean's generated base or interface.
     */
    public static class MetricsCollectionType extends AbstractMetricsCollectionType implements IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase parent, String attributeName, boolean createAttribute) throws MgmtException
        {
            super(parent, attributeName, createAttribute);
        }
    }

    /**
     * Static, so it needs no enclosing bean instance. Any MgmtException from the base constructor
     * propagates unchanged.
     */
    public static class ComponentCollectionsType extends AbstractComponentCollectionsType implements IComponentCollectionsType
    {
        public ComponentCollectionsType(IMgmtBase parent, String attributeName, boolean createAttribute) throws MgmtException
        {
            super(parent, attributeName, createAttribute);
        }
    }

}
