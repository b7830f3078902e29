/*
 * Exposes a single map-valued attribute, ROUTES. getRoutes wraps it in RoutesBean.RoutingMapType,
 * whose base class declared here turns keyed get, add and delete calls into MgmtMapBase
 * operations. The bean and the map wrapper are linked only by the parent reference and the
 * attribute name passed to the map constructor.
 */
package com.bradetec.mq.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.mq.mgmtapi.config.IRoutesBean;
import com.bradetec.mq.mgmtapi.config.constants.IRoutesConstants;
import com.bradetec.mq.mgmtapi.config.gen.IAbstractRoutesBean;
import com.bradetec.mq.mgmtapi.config.impl.RoutesBean;

public abstract class AbstractRoutesBean extends MgmtBeanBase implements IRoutesConstants, IRoutesBean
{
    public AbstractRoutesBean(MgmtBeanFactory factory)
    {
        super(factory);
    }

    /**
     * A new wrapper is built on every call, with this bean as the parent and false as
     * notFromFactory; no map object is cached.
     */
    public IRoutesBean.IRoutingMapType getRoutes() throws MgmtException
    {
        return new RoutesBean.RoutingMapType(this, "ROUTES", false);
    }

    public IMgmtAttributeMetaData getRoutesMetaData() throws MgmtException
    {
        return getAttributeMetaData("ROUTES");
    }


    /**
     * Entries are keyed by string, and each entry is handled as a generic IMgmtBeanBase.
     */
    public static class AbstractRoutingMapType extends MgmtMapBase  implements IAbstractRoutesBean.IAbstractRoutingMapType
    {
        public AbstractRoutingMapType(IMgmtBase parent, String attrName, boolean notFromFactory)
            throws MgmtException
        {
            super(parent, attrName, notFromFactory);
        }

        public IMgmtBeanBase getItem(String key) throws MgmtException
        {
            // The stored value is cast to IMgmtBeanBase, so a value of any other type fails with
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
            // Metadata is looked up under the fixed name "item", so one description covers every
            // entry rather than one per key.
            return getAttributeMetaData("item");
        }
    }
}
