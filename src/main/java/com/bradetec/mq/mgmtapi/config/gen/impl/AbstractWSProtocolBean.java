/*
 * Reads and writes a protocol bean's direct settings: three string attributes and two map-valued
 * attributes. It also declares base types for the two maps and for one content-map entry.
 * getDirectContentMap and getDirectUrlMap wrap their attributes in map types that turn keyed calls
 * into MgmtMapBase get, add and delete. Content-map entries are sub-beans carrying JMS_TYPE and
 * HTTP_TYPE strings. Each wrapper gets its parent object and its attribute name or key when it is
 * built.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mq.mgmtapi.config.IWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.constants.IWSProtocolConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractWSProtocolBean;
import com.bradetec.mq.mgmtapi.config.impl.WSProtocolBean;

public abstract class AbstractWSProtocolBean extends MgmtBeanBase implements IWSProtocolConstants, IWSProtocolBean
{
    public AbstractWSProtocolBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    public String getDirectName() throws MgmtException
    {
        return getStringAttribute("DIRECT_NAME");
    }

    public void setDirectName(String value) throws MgmtException
    {
        setStringAttribute("DIRECT_NAME", value);
    }

    public IMgmtAttributeMetaData getDirectNameMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_NAME");
    }

    /**
     * DIRECT_TYPE has only a getter and a metadata getter; this class declares no setter for it.
     */
    public String getDirectType() throws MgmtException
    {
        return getStringAttribute("DIRECT_TYPE");
    }

    public IMgmtAttributeMetaData getDirectTypeMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_TYPE");
    }

    public IWSProtocolBean.IWsProtocolContentMapType getDirectContentMap() throws MgmtException
    {
        // A new wrapper is built on each call, with this bean as the parent and false as
        // notFromFactory.
        return new WSProtocolBean.WsProtocolContentMapType(this, "DIRECT_CONTENT_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectContentMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_CONTENT_MAP");
    }

    /**
     * Like DIRECT_TYPE, DIRECT_FACTORY can be read here but has no setter.
     */
    public String getDirectFactory() throws MgmtException
    {
        return getStringAttribute("DIRECT_FACTORY");
    }

    public IMgmtAttributeMetaData getDirectFactoryMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_FACTORY");
    }

    public IWSProtocolBean.IWsProtocolURLMapType getDirectUrlMap() throws MgmtException
    {
        // The URL map holds generic IMgmtBeanBase values, while the content map above holds typed
        // content-map items.
        return new WSProtocolBean.WsProtocolURLMapType(this, "DIRECT_URL_MAP", false);
    }

    public IMgmtAttributeMetaData getDirectUrlMapMetaData() throws MgmtException
    {
        return getAttributeMetaData("DIRECT_URL_MAP");
    }


    public static class AbstractWsProtocolContentMapType extends MgmtMapBase  implements IAbstractWSProtocolBean.IAbstractWsProtocolContentMapType
    {
        public AbstractWsProtocolContentMapType(IMgmtBase parent, String attrName, boolean notFromFactory)
            throws MgmtException
        {
            super(parent, attrName, notFromFactory);
        }

        public IWSProtocolBean.IWsContentMapItemType getItem(String key) throws MgmtException
        {
            // The key is wrapped without reading anything first, so this method does not check
            // whether the key exists; the URL map's getItem instead fetches through getAttribute.
            return new WSProtocolBean.WsContentMapItemType(this, key, false);
        }

        public IWSProtocolBean.IWsContentMapItemType createItem() throws MgmtException
        {
            // The item is built under the placeholder key "item" with notFromFactory true, unlike
            // getItem, which uses the caller's key and false. addItem takes such an item together
            // with its real key.
            return new WSProtocolBean.WsContentMapItemType(this, "item", true);
        }

        public void addItem(String key, IWSProtocolBean.IWsContentMapItemType item) throws MgmtException
        {
            // The key and item go to MgmtMapBase.add as given, so how duplicate keys are handled
            // depends on that base class.
            super.add(key, item);
        }

        public void deleteItem(String key) throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }

    public static class AbstractWsProtocolURLMapType extends MgmtMapBase  implements IAbstractWSProtocolBean.IAbstractWsProtocolURLMapType
    {
        public AbstractWsProtocolURLMapType(IMgmtBase parent, String attrName, boolean notFromFactory)
            throws MgmtException
        {
            super(parent, attrName, notFromFactory);
        }

        public IMgmtBeanBase getItem(String key) throws MgmtException
        {
            // The fetched value is cast to IMgmtBeanBase, so a stored value of another type throws
            // ClassCastException.
            return (IMgmtBeanBase)super.getAttribute(key);
        }

        public void addItem(String key, IMgmtBeanBase item) throws MgmtException
        {
            super.add(key, item);
        }

        public void deleteItem(String key) throws MgmtException
        {
            super.delete(key);
        }

        public IMgmtAttributeMetaData getItemMetaData() throws MgmtException
        {
            return getAttributeMetaData("item");
        }
    }

    /**
     * A sub-bean for one content-map entry: its parent is the map and its key is the entry name,
     * or "item" when createItem made it.
     */
    public static class AbstractWsContentMapItemType extends MgmtSubBeanBase  implements IAbstractWSProtocolBean.IAbstractWsContentMapItemType
    {
        public AbstractWsContentMapItemType(IMgmtBase parent, String key, boolean notFromFactory)
            throws MgmtException
        {
            super(parent, key, notFromFactory);
        }


        /**
         * These accessors are called on the entry object, which is reached through its parent and
         * key, not on the outer protocol bean.
         */
        public String getJmsType() throws MgmtException
        {
            return getStringAttribute("JMS_TYPE");
        }

        public void setJmsType(String value) throws MgmtException
        {
            setStringAttribute("JMS_TYPE", value);
        }

        public IMgmtAttributeMetaData getJmsTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("JMS_TYPE");
        }

        /**
         * HTTP_TYPE is independent of JMS_TYPE; setting one does not change the other here.
         */
        public String getHttpType() throws MgmtException
        {
            return getStringAttribute("HTTP_TYPE");
        }

        public void setHttpType(String value) throws MgmtException
        {
            setStringAttribute("HTTP_TYPE", value);
        }

        public IMgmtAttributeMetaData getHttpTypeMetaData() throws MgmtException
        {
            return getAttributeMetaData("HTTP_TYPE");
        }

    }
}
