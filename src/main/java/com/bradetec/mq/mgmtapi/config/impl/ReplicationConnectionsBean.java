/*
 * Configuration bean for replication connections. Each connection entry passes its primary and
 * backup addresses through URLUtil.unwrapIPv6Address before storing them, while the bean and set
 * type only forward their constructor arguments to the generated base classes.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractReplicationConnectionsBean;
import com.bradetec.mx.util.URLUtil;

public class ReplicationConnectionsBean extends AbstractReplicationConnectionsBean implements IReplicationConnectionsBean
{
    public ReplicationConnectionsBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }

    static public class ReplicationConnectionSetType extends AbstractReplicationConnectionSetType implements IReplicationConnectionSetType
    {
        public ReplicationConnectionSetType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }
    
    static public class ReplicationConnectionType extends AbstractReplicationConnectionType implements IReplicationConnectionType
    {
        public ReplicationConnectionType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }

        public void setBackupAddr( String value ) throws MgmtException
        {
            // What gets stored is the unwrapped form rather than the given value, so reading the
            // address back may not match the input.
            String unwrapped_value = URLUtil.unwrapIPv6Address(value);
            super.setBackupAddr( unwrapped_value );
        }

        public void setPrimaryAddr( String value ) throws MgmtException
        {
            // Same conversion as the backup address, applied before the base setter stores the
            // value.
            String unwrapped_value = URLUtil.unwrapIPv6Address(value);
            super.setPrimaryAddr( unwrapped_value );
        }
    }
}
