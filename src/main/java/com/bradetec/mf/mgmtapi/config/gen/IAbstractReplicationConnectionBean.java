package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;

/**
 * Accessors of the ReplicationConnectionBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractReplicationConnectionBean.
 */
public interface IAbstractReplicationConnectionBean extends IMgmtBeanBase
{
    /**
     * The connection set has no setter or create method, so connections are added and removed only
     * through IAbstractReplicationConnectionSetType.
     */
    IReplicationConnectionBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException;

    IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException;

    public interface IAbstractReplicationConnectionType extends IMgmtSubBeanBase
    {
        /**
         * Weight and both ports are plain ints, and the interface sets no range for them.
         */
        int getWeight() throws MgmtException;

        void setWeight(int value) throws MgmtException;

        IMgmtAttributeMetaData getWeightMetaData() throws MgmtException;

        String getBackupAddr() throws MgmtException;

        void setBackupAddr(String value) throws MgmtException;

        IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException;

        int getBackupPort() throws MgmtException;

        void setBackupPort(int value) throws MgmtException;

        IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException;

        String getPrimaryAddr() throws MgmtException;

        void setPrimaryAddr(String value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException;

        String getProtocol() throws MgmtException;

        void setProtocol(String value) throws MgmtException;

        IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException;

        /**
         * Each connection has its own name attribute as well as the key it is stored under in the
         * set, and nothing in these signatures links the two.
         */
        String getName() throws MgmtException;

        void setName(String value) throws MgmtException;

        IMgmtAttributeMetaData getNameMetaData() throws MgmtException;

        int getPrimaryPort() throws MgmtException;

        void setPrimaryPort(int value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException;

    }

    public interface IAbstractReplicationConnectionSetType extends IMgmtMapBase
    {
        IReplicationConnectionBean.IReplicationConnectionType getEntry(String childname) throws MgmtException;

        /**
         * createEntry returns a connection that addEntry accepts under a childname, and
         * deleteEntry removes an entry by that same key.
         */
        IReplicationConnectionBean.IReplicationConnectionType createEntry() throws MgmtException;

        void addEntry(String childname, IReplicationConnectionBean.IReplicationConnectionType child) throws MgmtException;

        void deleteEntry(String childname) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

}
