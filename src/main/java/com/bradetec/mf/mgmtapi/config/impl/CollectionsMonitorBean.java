package com.bradetec.mf.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.ICollectionsMonitorBean;
import com.bradetec.mf.mgmtapi.config.gen.impl.AbstractCollectionsMonitorBean;

/**
 * The CollectionsMonitorBean configuration, with the classes of the structures inside it that the generated
 * accessors of AbstractCollectionsMonitorBean create.
 */
public class CollectionsMonitorBean extends AbstractCollectionsMonitorBean implements ICollectionsMonitorBean
{
    /**
     * Only forwards the factory. All accessors are inherited from AbstractCollectionsMonitorBean.
     */
    public CollectionsMonitorBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public static class MetricsCollectionType extends AbstractMetricsCollectionType implements IMetricsCollectionType
    {
        public MetricsCollectionType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class CollectionList extends AbstractCollectionList implements ICollectionList
    {
        public CollectionList(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    /**
     * JdbcStorageType and FsStorageType are separate nested types. Each is static and passes its
     * three arguments unchanged to its own base constructor.
     */
    public static class JdbcStorageType extends AbstractJdbcStorageType implements IJdbcStorageType
    {
        public JdbcStorageType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

    public static class FsStorageType extends AbstractFsStorageType implements IFsStorageType
    {
        public FsStorageType(IMgmtBase parent, String name, boolean isNew) throws MgmtException
        {
            super(parent, name, isNew);
        }
    }

}
