package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;

/**
 * Accessors of the AuthenticationUserBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthenticationUserBean.
 */
public interface IAbstractAuthenticationUserBean extends IMgmtBeanBase
{
    /**
     * The password is raw bytes, unlike the JDBC storage password, which is a String. Callers pass
     * and receive byte arrays.
     */
    byte[] getPassword() throws MgmtException;

    void setPassword(byte[] value) throws MgmtException;

    IMgmtAttributeMetaData getPasswordMetaData() throws MgmtException;

    String getUserName() throws MgmtException;

    void setUserName(String value) throws MgmtException;

    IMgmtAttributeMetaData getUserNameMetaData() throws MgmtException;

}
