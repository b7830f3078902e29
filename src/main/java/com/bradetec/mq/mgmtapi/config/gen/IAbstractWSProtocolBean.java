package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;

/**
 * Accessors of the WSProtocolBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractWSProtocolBean.
 */
public interface IAbstractWSProtocolBean extends IMgmtBeanBase
{
    /**
     * DirectName is writable, while DirectType and DirectFactory have no setter here.
     */
    String getDirectName() throws MgmtException;

    void setDirectName(String value) throws MgmtException;

    IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * The content map offers createItem, but the URL map returned by getDirectUrlMap does not.
     */
    IWSProtocolBean.IWsProtocolContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    IWSProtocolBean.IWsProtocolURLMapType getDirectUrlMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

    public interface IAbstractWsProtocolContentMapType extends IMgmtMapBase
    {
        IWSProtocolBean.IWsContentMapItemType getItem(String key) throws MgmtException;

        IWSProtocolBean.IWsContentMapItemType createItem() throws MgmtException;

        void addItem(String key, IWSProtocolBean.IWsContentMapItemType item) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * URL map items are typed as IMgmtBeanBase, so any bean of that base type can be stored under
     * a key.
     */
    public interface IAbstractWsProtocolURLMapType extends IMgmtMapBase
    {
        IMgmtBeanBase getItem(String key) throws MgmtException;

        void addItem(String key, IMgmtBeanBase item) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * This item type has the same JmsType and HttpType shape as the route beans' content map
     * items, but it is a separate type.
     */
    public interface IAbstractWsContentMapItemType extends IMgmtSubBeanBase
    {
        String getJmsType() throws MgmtException;

        void setJmsType(String value) throws MgmtException;

        IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        String getHttpType() throws MgmtException;

        void setHttpType(String value) throws MgmtException;

        IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

}
