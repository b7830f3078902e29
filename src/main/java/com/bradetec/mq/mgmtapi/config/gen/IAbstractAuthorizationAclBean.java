package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.IAuthorizationAclBean;

/**
 * Accessors of the AuthorizationAclBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthorizationAclBean.
 */
public interface IAbstractAuthorizationAclBean extends IMgmtBeanBase
{
    /**
     * Every attribute of an ACL entry is a String except the authentication domain. Each attribute
     * has the same getter, setter and metadata trio, and none has a second getter overload.
     */
    String getPermission () throws MgmtException;

    void setPermission ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getPermissionMetaData () throws MgmtException;

    String getAclType () throws MgmtException;

    void setAclType ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getAclTypeMetaData () throws MgmtException;

    String getResourceType () throws MgmtException;

    void setResourceType ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getResourceTypeMetaData () throws MgmtException;

    String getPrincipalType () throws MgmtException;

    void setPrincipalType ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getPrincipalTypeMetaData () throws MgmtException;

    String getResourceName () throws MgmtException;

    void setResourceName ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getResourceNameMetaData () throws MgmtException;

    /**
     * The domain is held as an IMgmtBeanBase reference rather than a name, so setting it needs the
     * bean object itself.
     */
    IMgmtBeanBase getAuthenticationDomain () throws MgmtException;

    void setAuthenticationDomain ( IMgmtBeanBase value ) throws MgmtException;

    IMgmtAttributeMetaData getAuthenticationDomainMetaData () throws MgmtException;

    String getPrincipalName () throws MgmtException;

    void setPrincipalName ( String value ) throws MgmtException;

    IMgmtAttributeMetaData getPrincipalNameMetaData () throws MgmtException;

}
