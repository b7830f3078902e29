/*
 * Configuration bean for a SOAP direct route. The node name may be set only before the bean
 * exists, and setting it rewrites the last segment of the config bean's path. The two nested
 * content-map types just forward their constructor arguments.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectSoapBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectSoapBean;

public class RouteDirectSoapBean extends AbstractRouteDirectSoapBean implements IRouteDirectSoapBean
{

    public RouteDirectSoapBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }
    
    public void setNodeName(String value) throws MgmtException
    {
        // extract full path from set name 
        if (false == isNewBean()) {
            // An existing bean fails here, before any name is touched.
            throw new MgmtException("Can't change node name for an existing bean");
        }
        try
        {
            String fullName = this.getConfigBean().getName();
            // Adding one puts the slash inside the kept prefix; a name without slashes gives 0, so
            // the new path is just value.
            int lastIndex = fullName.lastIndexOf('/') + 1;
            
            fullName = fullName.substring(0, lastIndex);
            fullName += value;
            
            this.getConfigBean().setName(fullName);
            super.setNodeName(value);
        }
        catch (Throwable t)
        {
            // Because this catches Throwable, runtime errors from the rename or the base setter
            // also reach callers as MgmtException.
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
        }
    }

    static public class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType implements IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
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
