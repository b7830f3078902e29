package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IContainerCollectionBean;

/**
 * Accessors of the ContainerCollectionBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractContainerCollectionBean.
 */
public interface IAbstractContainerCollectionBean extends IMgmtBeanBase
{
    /**
     * Containers has no setter or create method, so entries can be changed only through
     * IAbstractContainersSet.
     */
    IContainerCollectionBean.IContainersSet getContainers( ) throws MgmtException;

    IMgmtAttributeMetaData getContainersMetaData( ) throws MgmtException;

    public interface IAbstractContainersSet extends IMgmtMapBase
    {
        IContainerCollectionBean.IContainer getEntry( String name ) throws MgmtException;

        IContainerCollectionBean.IContainer createEntry() throws MgmtException;

        void addEntry( String name, IContainerCollectionBean.IContainer entry ) throws MgmtException;

        void deleteEntry( String name ) throws MgmtException;

        IMgmtAttributeMetaData getEntryMetaData() throws MgmtException;

    }

    /**
     * This mirrors IAbstractComponent, with a container runtime id in place of the component
     * runtime id. The config reference is likewise typed only as IMgmtBeanBase.
     */
    public interface IAbstractContainer extends IMgmtSubBeanBase
    {
        String getContainerRuntimeId( ) throws MgmtException;

        void setContainerRuntimeId( String value ) throws MgmtException;

        IMgmtAttributeMetaData getContainerRuntimeIdMetaData() throws MgmtException;

        IMgmtBeanBase getConfigRef() throws MgmtException;

        void setConfigRef( IMgmtBeanBase ref ) throws MgmtException;

        IMgmtAttributeMetaData getConfigRefMetaData() throws MgmtException;

    }

}
