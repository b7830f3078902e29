package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;

/**
 * Accessors of the RoutesBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractRoutesBean.
 */
public interface IAbstractRoutesBean extends IMgmtBeanBase
{
    IRoutesBean.IRoutingMapType getRoutes() throws MgmtException;

    IMgmtAttributeMetaData getRoutesMetaData() throws MgmtException;

    /**
     * Routes are keyed by String. Items are typed as IMgmtBeanBase, which every
     * IAbstractRoute...Bean interface in this package extends, so one map can hold any of those
     * kinds.
     */
    public interface IAbstractRoutingMapType extends IMgmtMapBase
    {
        /**
         * This map has no createItem, so items added here must be obtained from somewhere other
         * than the map itself.
         */
        IMgmtBeanBase getItem(String key) throws MgmtException;

        void addItem(String key, IMgmtBeanBase item) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

}
