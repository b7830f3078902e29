/*
 * Configuration bean for a web-service direct route. Its only logic is setNodeName, which works
 * only on a new bean. It replaces the text after the last slash of the config bean's name with the
 * node name, then stores the node name on the base. The nested Wss, Wsrm, credentials and
 * content-map types only pass their constructor arguments to generated base classes.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectWSBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectWSBean;

public class RouteDirectWSBean extends AbstractRouteDirectWSBean implements IRouteDirectWSBean
{
    public RouteDirectWSBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }

    public void setNodeName(String value) throws MgmtException
    {
        // extract full path from set name 
        if (false == isNewBean()) {
            // Only a new bean may be renamed; this check is outside the try, so its message is not
            // prefixed with "Failed setNodeName".
            throw new MgmtException("Can't change node name for an existing bean");
        }
        try
        {
            String fullName = this.getConfigBean().getName();
            // Example: in "x/y/z" the last slash is at 3, so the kept prefix is "x/y/" and value
            // "w" gives "x/y/w".
            int lastIndex = fullName.lastIndexOf('/') + 1;
            
            fullName = fullName.substring(0, lastIndex);
            fullName += value;
            
            this.getConfigBean().setName(fullName);
            // Runs only after the config bean has accepted the new path; the wrapped exception
            // keeps the original as its cause.
            super.setNodeName(value);
        }
        catch (Throwable t)
        {
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
        }
    }
    
    static public class WssType extends AbstractWssType implements IWssType
    {
        public WssType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }

    static public class WsrmType extends AbstractWsrmType implements IWsrmType
    {
        public WsrmType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }    
    
    static public class RoutingDirectContentMapType extends AbstractRoutingDirectContentMapType implements IRoutingDirectContentMapType
    {
        public RoutingDirectContentMapType(IMgmtBase parent, String tagName, boolean tagExplicit)
                throws MgmtException {
            super(parent, tagName, tagExplicit);
        }
    }
    
    static public class CredentialsType extends AbstractCredentialsType implements ICredentialsType
    {
        public CredentialsType(IMgmtBase parent, String tagName, boolean tagExplicit)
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
