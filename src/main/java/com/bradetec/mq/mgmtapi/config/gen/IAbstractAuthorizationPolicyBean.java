package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationPolicyBean;

/**
 * Accessors of the AuthorizationPolicyBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthorizationPolicyBean.
 */
public interface IAbstractAuthorizationPolicyBean extends IMgmtBeanBase
{
    /**
     * There are two attributes, a String name and a bean reference for the default domain. Each
     * has a getter, setter and metadata accessor, and neither has a getter overload taking a
     * value.
     */
    String getPolicyName () throws MgmtException;

    void setPolicyName ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getPolicyNameMetaData () throws MgmtException;

    IMgmtBeanBase getDefaultDomain () throws MgmtException;

    void setDefaultDomain ( IMgmtBeanBase value ) throws MgmtException;

    IMgmtAttributeMetaData getDefaultDomainMetaData () throws MgmtException;

}
