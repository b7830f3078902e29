package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;

/**
 * Accessors of the AuthenticationGroupBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractAuthenticationGroupBean.
 */
public interface IAbstractAuthenticationGroupBean extends IMgmtBeanBase
{
    String getGroupName() throws MgmtException;

    void setGroupName(String value) throws MgmtException;

    IMgmtAttributeMetaData getGroupNameMetaData() throws MgmtException;

    /**
     * The members map can be replaced with set or built with create.
     */
    IAuthenticationGroupBean.IGroupMembersType getGroupMembers() throws MgmtException;

    void setGroupMembers( IAuthenticationGroupBean.IGroupMembersType value ) throws MgmtException;

    IAuthenticationGroupBean.IGroupMembersType createGroupMembers() throws MgmtException;

    IMgmtAttributeMetaData getGroupMembersMetaData() throws MgmtException;

    /**
     * Members are keyed by string. Each member is a sub-bean with its own type and name, so
     * addMember takes a member value rather than a string.
     */
    public interface IAbstractGroupMembersType extends IMgmtMapBase
    {
        IAuthenticationGroupBean.IGroupMemberType getMember(String key) throws MgmtException;

        IAuthenticationGroupBean.IGroupMemberType createMember() throws MgmtException;

        void addMember( String key, IAuthenticationGroupBean.IGroupMemberType value ) throws MgmtException;

        void deleteMember(String key) throws MgmtException;

        IMgmtAttributeMetaData getMemberMetaData() throws MgmtException;

    }

    public interface IAbstractGroupMemberType extends IMgmtSubBeanBase
    {
        /**
         * Member type and member name are free strings. These signatures do not restrict their
         * values.
         */
        String getMemberType() throws MgmtException;

        void setMemberType(String value) throws MgmtException;

        IMgmtAttributeMetaData getMemberTypeMetaData() throws MgmtException;

        String getMemberName() throws MgmtException;

        void setMemberName(String value) throws MgmtException;

        IMgmtAttributeMetaData getMemberNameMetaData() throws MgmtException;

    }

}
