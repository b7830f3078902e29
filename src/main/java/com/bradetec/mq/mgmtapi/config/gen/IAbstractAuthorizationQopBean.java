package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationQopBean;

/**
 * Accessors of the AuthorizationQopBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthorizationQopBean.
 */
public interface IAbstractAuthorizationQopBean extends IMgmtBeanBase
{
    /**
     * All three attributes are Strings following the same getter, setter and metadata pattern.
     * ResourceType and ResourceName are declared here separately from the ones on the ACL bean.
     */
    String getResourceType () throws MgmtException;

    void setResourceType ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getResourceTypeMetaData () throws MgmtException;

    String getQop () throws MgmtException;

    void setQop ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getQopMetaData () throws MgmtException;

    String getResourceName () throws MgmtException;

    void setResourceName ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getResourceNameMetaData () throws MgmtException;

}
