/*
 * Exposes an authentication group's settings: GROUP_NAME as a string attribute and GROUP_MEMBERS
 * as a map wrapper over MgmtMapBase. The map's values are themselves MgmtSubBeanBase objects, each
 * carrying MEMBER_TYPE and MEMBER_NAME strings, so member data passes from the group bean through
 * the map into a per-member sub-bean. A member can be built with createMember, filled through its
 * setters, and stored with addMember under a key the caller picks.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtMapBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.constants.IAuthenticationGroupConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractAuthenticationGroupBean;
import com.bradetec.mf.mgmtapi.config.impl.AuthenticationGroupBean;

public abstract class AbstractAuthenticationGroupBean extends MgmtBeanBase  implements IAuthenticationGroupConstants, IAuthenticationGroupBean
{
    public AbstractAuthenticationGroupBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    public String getGroupName()
    throws MgmtException
    {
        return getStringAttribute("GROUP_NAME");
    }

    public void setGroupName(String value)
    throws MgmtException
    {
        setStringAttribute("GROUP_NAME", value);
    }

    public IMgmtAttributeMetaData getGroupNameMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("GROUP_NAME");
    }



    public IAuthenticationGroupBean.IGroupMembersType getGroupMembers()
    throws MgmtException
    {
        // Returns a fresh wrapper on every call, bound to this bean under GROUP_MEMBERS with isNew
        // false.
        return new AuthenticationGroupBean.GroupMembersType(this, "GROUP_MEMBERS", false);
    }

    public void setGroupMembers( IAuthenticationGroupBean.IGroupMembersType value )
    throws MgmtException
    {
        // Goes to the superclass setAttribute directly, bypassing any subclass override.
        super.setAttribute("GROUP_MEMBERS", value);
    }

    public IAuthenticationGroupBean.IGroupMembersType createGroupMembers()
    throws MgmtException
    {
        // Differs from getGroupMembers only by passing isNew as true.
        return new AuthenticationGroupBean.GroupMembersType(this, "GROUP_MEMBERS", true);
    }

    public IMgmtAttributeMetaData getGroupMembersMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("GROUP_MEMBERS");
    }



    /**
     * Map whose values are member sub-beans rather than strings; entries are fetched, added and
     * deleted by key.
     */
    public static class AbstractGroupMembersType extends MgmtMapBase implements IAbstractAuthenticationGroupBean.IAbstractGroupMembersType
    {
        public AbstractGroupMembersType(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public IAuthenticationGroupBean.IGroupMemberType getMember(String key)
        throws MgmtException
        {
            // Builds a new wrapper for key on each call rather than returning a cached object;
            // whether the key exists is left to the MgmtSubBeanBase constructor and later
            // attribute reads.
            return new AuthenticationGroupBean.GroupMemberType(this, key, false);
        }

        public IAuthenticationGroupBean.IGroupMemberType createMember()
        throws MgmtException
        {
            // Always uses the fixed element key member with isNew true; the key the entry is
            // finally stored under is chosen only when the result is passed to addMember.
            return new AuthenticationGroupBean.GroupMemberType(this, "member", true);
        }

        public void addMember( String key, IAuthenticationGroupBean.IGroupMemberType value )
        throws MgmtException
        {
            super.add(key, value);
        }

        public void deleteMember(String key)
        throws MgmtException
        {
            super.delete( key );
        }

        public IMgmtAttributeMetaData getMemberMetaData()
        throws MgmtException
        {
            // Metadata is read under the fixed name member, the same key createMember gives new
            // members.
            return getAttributeMetaData("member");
        }

    }

    /**
     * Sub-bean for a single group member, holding two string attributes read and written through
     * the inherited accessors.
     */
    public static class AbstractGroupMemberType extends MgmtSubBeanBase implements IAbstractAuthenticationGroupBean.IAbstractGroupMemberType
    {
        public AbstractGroupMemberType(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public String getMemberType()
        throws MgmtException
        {
            return getStringAttribute("MEMBER_TYPE");
        }

        public void setMemberType(String value)
        throws MgmtException
        {
            setStringAttribute("MEMBER_TYPE", value);
        }

        public IMgmtAttributeMetaData getMemberTypeMetaData()
        throws MgmtException
        {
           return getAttributeMetaData("MEMBER_TYPE");
        }



        public String getMemberName()
        throws MgmtException
        {
            return getStringAttribute("MEMBER_NAME");
        }

        public void setMemberName(String value)
        throws MgmtException
        {
            setStringAttribute("MEMBER_NAME", value);
        }

        public IMgmtAttributeMetaData getMemberNameMetaData()
        throws MgmtException
        {
           return getAttributeMetaData("MEMBER_NAME");
        }



    }

}
