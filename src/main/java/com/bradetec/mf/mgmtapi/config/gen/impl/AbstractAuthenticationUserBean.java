/*
 * Holds an authentication user's name and password as attributes in the inherited MgmtBeanBase
 * store, with a metadata getter for each.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationUserBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationUserConstants;

public abstract class AbstractAuthenticationUserBean extends MgmtBeanBase  implements IAuthenticationUserConstants, IAuthenticationUserBean
{
    public AbstractAuthenticationUserBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    /**
     * The password is kept as raw bytes under PASSWORD; no encoding or conversion is applied in
     * this class, so the caller decides the byte form.
     */
    public byte[] getPassword()
    throws MgmtException
    {
        return getByteArrayAttribute("PASSWORD");
    }

    public void setPassword(byte[] value)
    throws MgmtException
    {
        setByteArrayAttribute("PASSWORD", value);
    }

    public IMgmtAttributeMetaData getPasswordMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("PASSWORD");
    }



    /**
     * There is no overload with a default, so a failed lookup of USER_NAME reaches the caller.
     */
    public String getUserName()
    throws MgmtException
    {
        return getStringAttribute("USER_NAME");
    }

    public void setUserName(String value)
    throws MgmtException
    {
        setStringAttribute("USER_NAME", value);
    }

    public IMgmtAttributeMetaData getUserNameMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("USER_NAME");
    }



}
