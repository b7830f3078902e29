/*
 * Presents a management configuration bean whose one attribute, REPLICATION_CONNECTIONS, is a map
 * of connection entries, each holding a name, protocol, primary and backup address and port, and a
 * weight. A caller gets the set from getReplicationConnections, reads existing entries with
 * getEntry, or builds one with createEntry and then stores it with addEntry under a child name.
 * Each accessor reads or writes one attribute through the base class's typed string or integer
 * helpers under a fixed upper-case key. Each ...MetaData method asks for metadata under that same
 * key. No wrapper is cached; each call builds a new one over the parent it is given.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.constants.IReplicationConnectionConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractReplicationConnectionBean;
import com.bradetec.mf.mgmtapi.config.impl.ReplicationConnectionBean;

public abstract class AbstractReplicationConnectionBean extends MgmtBeanBase
                            implements IReplicationConnectionConstants, IReplicationConnectionBean{    


    /**
     * Wraps a single connection entry as a sub-bean of its parent; the parent, child name and
     * isNew flag pass unchanged to MgmtSubBeanBase, which holds the attribute state.
     */
    public static class AbstractReplicationConnectionType extends MgmtSubBeanBase 
                                    implements IAbstractReplicationConnectionBean.IAbstractReplicationConnectionType {
        public AbstractReplicationConnectionType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }

        /**
         * Integer attributes go through getIntegerAttribute and setIntegerAttribute; because the
         * key is a string literal repeated in the getter, setter and metadata method, renaming an
         * attribute means changing all three together.
         */
        public int getWeight() throws MgmtException{
            return getIntegerAttribute("WEIGHT");
        }
        public void setWeight(int value) throws MgmtException{
            setIntegerAttribute("WEIGHT", value);
        }

        public IMgmtAttributeMetaData getWeightMetaData() throws MgmtException{
            return getAttributeMetaData("WEIGHT");
        }
        /**
         * String attributes use the same pattern with getStringAttribute and setStringAttribute.
         */
        public String getBackupAddr() throws MgmtException{
            return getStringAttribute("BACKUP_ADDR");
        }
        public void setBackupAddr(String value) throws MgmtException{
            setStringAttribute("BACKUP_ADDR", value);
        }

        public IMgmtAttributeMetaData getBackupAddrMetaData() throws MgmtException{
            return getAttributeMetaData("BACKUP_ADDR");
        }
        public int getBackupPort() throws MgmtException{
            return getIntegerAttribute("BACKUP_PORT");
        }
        public void setBackupPort(int value) throws MgmtException{
            setIntegerAttribute("BACKUP_PORT", value);
        }

        public IMgmtAttributeMetaData getBackupPortMetaData() throws MgmtException{
            return getAttributeMetaData("BACKUP_PORT");
        }
        public String getPrimaryAddr() throws MgmtException{
            return getStringAttribute("PRIMARY_ADDR");
        }
        public void setPrimaryAddr(String value) throws MgmtException{
            setStringAttribute("PRIMARY_ADDR", value);
        }

        public IMgmtAttributeMetaData getPrimaryAddrMetaData() throws MgmtException{
            return getAttributeMetaData("PRIMARY_ADDR");
        }
        public String getProtocol() throws MgmtException{
            return getStringAttribute("PROTOCOL");
        }
        public void setProtocol(String value) throws MgmtException{
            setStringAttribute("PROTOCOL", value);
        }

        public IMgmtAttributeMetaData getProtocolMetaData() throws MgmtException{
            return getAttributeMetaData("PROTOCOL");
        }
        public String getName() throws MgmtException{
            return getStringAttribute("NAME");
        }
        public void setName(String value) throws MgmtException{
            setStringAttribute("NAME", value);
        }

        public IMgmtAttributeMetaData getNameMetaData() throws MgmtException{
            return getAttributeMetaData("NAME");
        }
        public int getPrimaryPort() throws MgmtException{
            return getIntegerAttribute("PRIMARY_PORT");
        }
        public void setPrimaryPort(int value) throws MgmtException{
            setIntegerAttribute("PRIMARY_PORT", value);
        }

        public IMgmtAttributeMetaData getPrimaryPortMetaData() throws MgmtException{
            return getAttributeMetaData("PRIMARY_PORT");
        }

    }

    /**
     * Wraps the map of connection entries held under the parent bean; add and delete are inherited
     * from MgmtMapBase and only wrapped here with entry-typed signatures.
     */
    public static class AbstractReplicationConnectionSetType extends MgmtMapBase 
                                    implements IAbstractReplicationConnectionBean.IAbstractReplicationConnectionSetType{
        public AbstractReplicationConnectionSetType(IMgmtBase parent, String name, boolean isNew)
            throws MgmtException
        {
            super(parent, name, isNew);
        }
        /**
         * Builds a new wrapper on every call with isNew false, so it refers to an already stored
         * child named childname; it returns the concrete
         * ReplicationConnectionBean.ReplicationConnectionType rather than this file's abstract
         * entry type.
         */
        public IReplicationConnectionBean.IReplicationConnectionType getEntry(String childname) throws MgmtException{
            return new ReplicationConnectionBean.ReplicationConnectionType(this, childname, false);
        }

        /**
         * Creates a wrapper with isNew true under the placeholder name "entry"; the caller fills
         * in its attributes and then passes it to addEntry with the real child name.
         */
        public IReplicationConnectionBean.IReplicationConnectionType createEntry() throws MgmtException{
            return new ReplicationConnectionBean.ReplicationConnectionType(this, "entry", true);
        }
        public void addEntry(String childname, IReplicationConnectionBean.IReplicationConnectionType child) throws MgmtException{
            super.add(childname, child);
        }
        public void deleteEntry(String childname) throws MgmtException{
            super.delete(childname);
        }

        /**
         * Metadata is looked up under "entry", the same placeholder name that createEntry uses for
         * new children.
         */
        public IMgmtAttributeMetaData getEntryMetaData() throws MgmtException{
            return getAttributeMetaData("entry");
        }

    }

    /**
     * The factory goes straight to MgmtBeanBase; this class keeps no fields of its own.
     */
    public AbstractReplicationConnectionBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * Returns a new concrete set wrapper over this bean on each call, with isNew false, so changes
     * go through the same parent rather than through a cached copy.
     */
    public IReplicationConnectionBean.IReplicationConnectionSetType getReplicationConnections() throws MgmtException
    {
        return new ReplicationConnectionBean.ReplicationConnectionSetType(this, "REPLICATION_CONNECTIONS", false);
    }
    
    public IMgmtAttributeMetaData getReplicationConnectionsMetaData() throws MgmtException
    {
        return getAttributeMetaData("REPLICATION_CONNECTIONS");
    }
}
