package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAcceptorProtocolSoapBean;

/**
 * Accessors of the AcceptorProtocolSoapBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAcceptorProtocolSoapBean.
 */
public interface IAbstractAcceptorProtocolSoapBean extends IMgmtBeanBase
{
    /**
     * Same member set as IAbstractAcceptorProtocolJmsBean, but the types are distinct, so a change
     * to one interface does not carry over to the other.
     */
    String getDirectName() throws MgmtException;

    void setDirectName(String attribute) throws MgmtException;

    IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException;

    /**
     * DirectType and DirectFactory have getters only, so they cannot be changed through this
     * interface.
     */
    String getDirectType() throws MgmtException;

    IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException;

    /**
     * No setter is declared for either map; entries change through the returned map objects.
     */
    IAcceptorProtocolSoapBean.IAcceptorDirectContentMapType getDirectContentMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException;

    String getDirectFactory() throws MgmtException;

    IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException;

    IAcceptorProtocolSoapBean.IHttpDirectURLMapType getDirectUrlMap() throws MgmtException;

    IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException;

    /**
     * Keyed map of content items; each value is an IAcceptorProtocolSoapBean content item, not a
     * JMS one.
     */
    public interface IAbstractAcceptorDirectContentMapType extends IMgmtMapBase
    {
        IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType getItem(String key) throws MgmtException;

        /**
         * The new item has no key until it is given to addItem.
         */
        IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType createItem() throws MgmtException;

        void addItem( String key, IAcceptorProtocolSoapBean.IAcceptorDirectContentMapItemType item) throws MgmtException;

        void deleteItem( String key ) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * There is no createItem here, and values are plain IMgmtBeanBase, so callers supply beans
     * made elsewhere.
     */
    public interface IAbstractHttpDirectURLMapType extends IMgmtMapBase
    {
        IMgmtBeanBase getItem(String key) throws MgmtException;

        void addItem( String key, IMgmtBeanBase item) throws MgmtException;

        void deleteItem( String key ) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

    /**
     * Each content-map item holds a writable JMS type and a writable HTTP type.
     */
    public interface IAbstractAcceptorDirectContentMapItemType extends IMgmtSubBeanBase
    {
        String getJmsType() throws MgmtException;

        void setJmsType(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException;

        String getHttpType() throws MgmtException;

        void setHttpType(String attribute) throws MgmtException;

        IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException;

    }

}
