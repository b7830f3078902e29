/*
 * Exposes a replication-connections configuration as typed Java accessors over a keyed attribute
 * store provided by MgmtBeanBase, MgmtMapBase and MgmtSubBeanBase. The top-level bean holds one
 * map attribute, REPLICATION_CONNECTIONS. Each read of that attribute wraps it in a fresh map
 * object whose entries are connection sub-beans. Every getter and setter forwards to an inherited
 * typed attribute call with a fixed upper-case key. Each matching ...MetaData method looks up that
 * same key, so a key renamed in one place must be renamed in all three. Wrappers are built from
 * the concrete subclasses in ReplicationConnectionsBean, so callers receive those types rather
 * than these abstract ones.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.constants.IReplicationConnectionsConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractReplicationConnectionsBean;
import com.bradetec.mq.mgmtapi.config.impl.ReplicationConnectionsBean;

/**
 * Kept abstract: the concrete ReplicationConnectionsBean extends it, and the interfaces it
 * implements supply the constant and accessor contracts.
 */
public abstract class AbstractReplicationConnectionsBean extends MgmtBeanBase
    implements IReplicationConnectionsConstants, IReplicationConnectionsBean
{
    public AbstractReplicationConnectionsBean( MgmtBeanFactory mgmtBeanFactory )
    {
        super( mgmtBeanFactory );
    }

    /**
     * Builds a new map wrapper on each call with isNew false, so it refers to the
     * REPLICATION_CONNECTIONS map already held by this bean; nothing is cached between calls.
     */
    public IReplicationConnectionsBean.IReplicationConnectionSetType getReplicationConnections()
        throws MgmtException
    {
        return new ReplicationConnectionsBean.ReplicationConnectionSetType( this, "REPLICATION_CONNECTIONS", false );
    }
    

    public IMgmtAttributeMetaData getReplicationConnectionsMetaData()
        throws MgmtException
	{
		return getAttributeMetaData("REPLICATION_CONNECTIONS");
	}

    /**
     * Map of connection entries keyed by caller-chosen strings; storage and lookup are handled by
     * MgmtMapBase.
     */
    public static class AbstractReplicationConnectionSetType extends MgmtMapBase 
        implements IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionSetType
    {
        public AbstractReplicationConnectionSetType( IMgmtBase parent, String name, boolean isNew )
            throws MgmtException
        {
            super( parent, name, isNew );
        }
        /**
         * Wraps the existing entry stored under item, passing isNew false; the key is not checked
         * here before the wrapper is built.
         */
        public IReplicationConnectionsBean.IReplicationConnectionType getEntry( String item )
            throws MgmtException
        {
            return new ReplicationConnectionsBean.ReplicationConnectionType( this, item, false );
        }

        /**
         * Returns an entry flagged new under the placeholder name "entry", the same name
         * getEntryMetaData uses for lookup. A caller sets its fields and then stores it with
         * addEntry under a real key.
         */
        public IReplicationConnectionsBean.IReplicationConnectionType createEntry()
            throws MgmtException
        {
            return new ReplicationConnectionsBean.ReplicationConnectionType( this, "entry", true );
        }

        /**
         * Delegates to MgmtMapBase.add under the caller's key; what a duplicate key does is
         * decided there.
         */
        public void addEntry( String key, IReplicationConnectionsBean.IReplicationConnectionType value )
            throws MgmtException
        {
            super.add( key, value );
        }

        /**
         * Removes by key through MgmtMapBase.delete.
         */
        public void deleteEntry( String key )
            throws MgmtException
        {
            super.delete( key );
        }

        /**
         * Uses the name "entry" because metadata is described per entry kind, not per key.
         */
        public IMgmtAttributeMetaData getEntryMetaData()
            throws MgmtException
        {
            return getAttributeMetaData("entry");
        }
    }
                        
    /**
     * One replication connection, with a primary and a backup address/port pair, a weight, a
     * protocol and a name, all stored as attributes of the parent map entry.
     */
    public static class AbstractReplicationConnectionType extends MgmtSubBeanBase 
        implements IAbstractReplicationConnectionsBean.IAbstractReplicationConnectionType
    {
        public AbstractReplicationConnectionType( IMgmtBase parent, String name, boolean isNew )
            throws MgmtException
        {
            super( parent, name, isNew );
        }
        /**
         * WEIGHT is read as an int through getIntegerAttribute; this class puts no range on it.
         */
        public int getWeight()
            throws MgmtException
        {
            return getIntegerAttribute( "WEIGHT" );
        }

        public void setWeight( int weight )
            throws MgmtException
        {
            setIntegerAttribute( "WEIGHT", weight );
        }

        public IMgmtAttributeMetaData getWeightMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("WEIGHT");
	    }

        /**
         * The backup endpoint is split across BACKUP_PORT (int) and BACKUP_ADDR (string), which
         * are read and written independently; setting one does not touch the other.
         */
        public int getBackupPort()
            throws MgmtException
        {
            return getIntegerAttribute( "BACKUP_PORT" );
        }

        public void setBackupPort( int backupPort )
            throws MgmtException
        {
            setIntegerAttribute( "BACKUP_PORT", backupPort );
        }

        public IMgmtAttributeMetaData getBackupPortMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("BACKUP_PORT");
	    }

        public String getBackupAddr()
            throws MgmtException
        {
            return getStringAttribute( "BACKUP_ADDR" );
        }

        public void setBackupAddr( String backupAddr )
            throws MgmtException
        {
            setStringAttribute( "BACKUP_ADDR", backupAddr );
        }

        public IMgmtAttributeMetaData getBackupAddrMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("BACKUP_ADDR");
	    }

        /**
         * PRIMARY_ADDR pairs with PRIMARY_PORT further down in the same way the backup pair does.
         */
        public String getPrimaryAddr()
            throws MgmtException
        {
            return getStringAttribute( "PRIMARY_ADDR" );
        }

        public void setPrimaryAddr( String primaryAddr )
            throws MgmtException
        {
            setStringAttribute( "PRIMARY_ADDR", primaryAddr );
        }

        public IMgmtAttributeMetaData getPrimaryAddrMetaData()
            throws MgmtException
	    {
        	return getAttributeMetaData("PRIMARY_ADDR");
	    }

        public String getProtocol()
            throws MgmtException
        {
            return getStringAttribute( "PROTOCOL" );
        }

        public void setProtocol( String protocol )
            throws MgmtException
        {
            setStringAttribute( "PROTOCOL", protocol );
        }

        public IMgmtAttributeMetaData getProtocolMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("PROTOCOL");
	    }

        /**
         * Reads the NAME attribute, which is separate from the name passed to the constructor that
         * identifies this entry in its map.
         */
        public String getName()
            throws MgmtException
        {
            return getStringAttribute( "NAME" );
        }

        /**
         * Changes only the stored NAME attribute; the entry's map key stays the same.
         */
        public void setName( String name )
            throws MgmtException
        {
            setStringAttribute( "NAME", name );
        }

        public IMgmtAttributeMetaData getNameMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("NAME");
	    }

        /**
         * Int counterpart of PRIMARY_ADDR.
         */
        public int getPrimaryPort()
            throws MgmtException
        {
            return getIntegerAttribute( "PRIMARY_PORT" );
        }

        public void setPrimaryPort( int primaryPort )
            throws MgmtException
        {
            setIntegerAttribute( "PRIMARY_PORT", primaryPort );
        }

        public IMgmtAttributeMetaData getPrimaryPortMetaData()
            throws MgmtException
	    {
		    return getAttributeMetaData("PRIMARY_PORT");
	    }

    }
}
