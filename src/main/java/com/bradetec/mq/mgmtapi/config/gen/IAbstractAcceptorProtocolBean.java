package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolBean;

/**
 * Accessors of the AcceptorProtocolBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorProtocolBean.
 */
public interface IAbstractAcceptorProtocolBean extends IMgmtBeanBase
{
    String getDirectName() throws MgmtException;

    void setDirectName(String directName) throws MgmtException;

    IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    /**
     * The direct type has no setter, so it is read-only here.
     */
    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * The content map has typed items, unlike the URL map below.
     */
    IAcceptorProtocolBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    /**
     * The factory has no setter, so it is read-only here.
     */
    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    /**
     * There is no setter for this map, so entries change only through addItem and deleteItem.
     */
    IAcceptorProtocolBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

    public interface IAbstractAcceptorDirectContentMapType extends IMgmtMapBase
    {
        IAcceptorProtocolBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException;

        /**
         * createItem takes no key, so the item gets its key only through addItem.
         */
        IAcceptorProtocolBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException;

        void addItem(String key, IAcceptorProtocolBean.IAcceptorDirectContentMapItemType value) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * This map has no createItem, and its values are typed only as IMgmtBeanBase.
     */
    public interface IAbstractHttpDirectURLMapType extends IMgmtMapBase
    {
        IMgmtBeanBase getItem(String key) throws MgmtException;

        void addItem(String key, IMgmtBeanBase value) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each item pairs a JMS type with an HTTP type, both settable and neither with a default-value
     * overload.
     */
    public interface IAbstractAcceptorDirectContentMapItemType extends IMgmtSubBeanBase
    {
        String getJmsType() throws MgmtException;

        void setJmsType(String jmsType) throws MgmtException;

        IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        String getHttpType() throws MgmtException;

        void setHttpType(String httpType) throws MgmtException;

        IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

}
