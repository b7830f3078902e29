package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;

/**
 * Accessors of the ReplicationConnectionsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractReplicationConnectionsBean.
 */
public interface IAbstractReplicationConnectionsBean extends IMgmtBeanBase
{
    IReplicationConnectionsBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException;

    IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException;

    /**
     * createEntry takes no key. The key is given only on addEntry, and getEntry and deleteEntry
     * look up by that key.
     */
    public interface IAbstractReplicationConnectionSetType extends IMgmtMapBase
    {
        IReplicationConnectionsBean.IReplicationConnectionType getEntry( String item ) throws MgmtException;

        IReplicationConnectionsBean.IReplicationConnectionType createEntry() throws MgmtException;

        void addEntry( String key, IReplicationConnectionsBean.IReplicationConnectionType value ) throws MgmtException;

        void deleteEntry( String key ) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    /**
     * Weight and ports are primitive int, so their getters can never return null; how an unset
     * value reads is left to the implementation. Address, protocol and name getters return String
     * and have no default-value overload here.
     */
    public interface IAbstractReplicationConnectionType extends IMgmtSubBeanBase
    {
        int getWeight() throws MgmtException;

        void setWeight( int weight ) throws MgmtException;

        IMgmtAttributeMetaData getWeightMetaData() throws MgmtException;

        int getBackupPort() throws MgmtException;

        void setBackupPort( int backupPort ) throws MgmtException;

        IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException;

        String getBackupAddr() throws MgmtException;

        void setBackupAddr( String backupAddr ) throws MgmtException;

        IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException;

        String getPrimaryAddr() throws MgmtException;

        void setPrimaryAddr( String primaryAddr ) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException;

        String getProtocol() throws MgmtException;

        void setProtocol( String protocol ) throws MgmtException;

        IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException;

        /**
         * This name is an attribute of the entry, separate from the map key given to addEntry;
         * nothing in this interface ties the two together.
         */
        String getName() throws MgmtException;

        void setName( String name ) throws MgmtException;

        IMgmtAttributeMetaData getNameMetaData() throws MgmtException;

        int getPrimaryPort() throws MgmtException;

        void setPrimaryPort( int primaryPort ) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException;

    }

}
