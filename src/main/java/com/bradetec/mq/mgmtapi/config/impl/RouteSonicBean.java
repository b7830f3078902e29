/*
 * Configuration bean for a route whose setNodeName works only while the bean is new. It rebuilds
 * the config bean's name as its directory prefix plus the new node name, then stores the node name
 * on the base.
 */
package com.bradetec.mq.mgmtapi.config.impl;

import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IRouteSonicBean;
import com.bradetec.mq.mgmtapi.config.gen.impl.AbstractRouteSonicBean;

public class RouteSonicBean extends AbstractRouteSonicBean implements IRouteSonicBean
{
    public RouteSonicBean(MgmtBeanFactory beanFactory)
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
            // With "/r/n" the prefix is "/r/", so value "m" gives "/r/m".
            int lastIndex = fullName.lastIndexOf('/') + 1;
            
            fullName = fullName.substring(0, lastIndex);
            fullName += value;
            
            this.getConfigBean().setName(fullName);
            super.setNodeName(value);
        }
        catch (Throwable t)
        {
            throw new MgmtException("Failed setNodeName - " + t.getMessage(), t);
        }
    }
}
