/*
 * Configuration bean for a direct route. Its node name can be set only while the bean is new, and
 * setting it also renames the underlying config bean so the last path segment matches. The nested
 * content-map types only forward to the generated base classes.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectBean;

public class RouteDirectBean extends AbstractRouteDirectBean implements IRouteDirectBean
{
    public RouteDirectBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }
    
    public void setNodeName(String value) throws MgmtException
    {
        // extract full path from set name 
        if (false == isNewBean()) {
            // This check sits outside the try, so the exception reaches the caller as is rather
            // than wrapped.
            throw new MgmtException("Can't change node name for an existing bean");
        }
        try
        {
            String fullName = this.getConfigBean().getName();
            // Keeps everything up to and including the last slash: "/routes/old" gives index 8 and
            // prefix "/routes/", so value "new" yields "/routes/new". With no slash the index is
            // 0, and the whole name becomes value.
            int lastIndex = fullName.lastIndexOf('/') + 1;
            
            fullName = fullName.substring(0, lastIndex);
            fullName += value;
            
            // The path is renamed before the base setter runs; a failure in either step comes back
            // as a MgmtException carrying the cause's message.
            this.getConfigBean().setName(fullName);
            super.setNodeName(value);
        }
        catch (Throwable t)
        {
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
        }
    }

    static public class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType implements IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }

        public void addItem(String key, IRoutingDirectContentMapItemType value)
                throws MgmtException {
            super.addItem(key, value);
        }
    }
    
    static public class RoutingDirectContentMapItemType extends AbstractRoutingDirectContentMapItemType implements IRoutingDirectContentMapItemType
    {
        public RoutingDirectContentMapItemType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }
}
