/*
 * Configuration bean for a JMS direct route. Its node-name setter works only on a new bean and
 * makes the config bean's path end in the new name.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteDirectJmsBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteDirectJmsBean;

public class RouteDirectJmsBean extends AbstractRouteDirectJmsBean implements IRouteDirectJmsBean
{
    public RouteDirectJmsBean(MgmtBeanFactory beanFactory)
    {
        super(beanFactory);
    }
    
    public void setNodeName(String value) throws MgmtException
    {
        // extract full path from set name 
        if (false == isNewBean()) {
            throw new MgmtException("Can't change node name for an existing bean");
        }
        try
        {
            String fullName = this.getConfigBean().getName();
            // For "a/b" and value "c" the kept prefix is "a/", giving "a/c".
            int lastIndex = fullName.lastIndexOf('/') + 1;
            
            fullName = fullName.substring(0, lastIndex);
            fullName += value;
            
            // The config path changes first, then the base node name; a failure in either step is
            // wrapped in MgmtException.
            this.getConfigBean().setName(fullName);
            super.setNodeName(value);
        }
        catch (Throwable t)
        {
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
        }
    }

}
