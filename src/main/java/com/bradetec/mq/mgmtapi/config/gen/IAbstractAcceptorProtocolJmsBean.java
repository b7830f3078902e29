package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolJmsBean;

/**
 * Accessors of the AcceptorProtocolJmsBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorProtocolJmsBean.
 */
public interface IAbstractAcceptorProtocolJmsBean extends IMgmtBeanBase
{
    /**
     * DirectName is writable, but DirectType and DirectFactory below have getters only, so this
     * interface cannot change those two.
     */
    String getDirectName() throws MgmtException;

    void setDirectName(String directName) throws MgmtException;

    IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * No setter is declared for the content map, so entries are changed through the map object
     * this returns.
     */
    IAcceptorProtocolJmsBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    /**
     * The return type is the nested type of IAcceptorProtocolJmsBean, not
     * IAbstractHttpDirectURLMapType from this file.
     */
    IAcceptorProtocolJmsBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

    /**
     * Keyed map of content items; each value is one IAcceptorDirectContentMapItemType.
     */
    public interface IAbstractAcceptorDirectContentMapType extends IMgmtMapBase
    {
        IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException;

        /**
         * createItem takes no key, so a key is given only when the item is passed to addItem.
         */
        IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException;

        void addItem(String key, IAcceptorProtocolJmsBean.IAcceptorDirectContentMapItemType value) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Unlike the content map, this map declares no createItem and holds plain IMgmtBeanBase
     * values, so values passed to addItem are built outside this type.
     */
    public interface IAbstractHttpDirectURLMapType extends IMgmtMapBase
    {
        IMgmtBeanBase getItem(String key) throws MgmtException;

        void addItem(String key, IMgmtBeanBase value) throws MgmtException;

        void deleteItem(String key) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each content-map item pairs a JMS type with an HTTP type, and both can be set.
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
