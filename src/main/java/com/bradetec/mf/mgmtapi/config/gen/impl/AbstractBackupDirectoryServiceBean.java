/*
 * Exposes a backup directory service's settings over the inherited MgmtBeanBase attribute store:
 * HOST_DIRECTORY is read-write, CLASSNAME is only readable, and CONFIG_ELEMENT_REFERENCES is
 * reached through a DsReferencesType sub-bean. That sub-bean carries a single reference,
 * PRIMARY_CONFIG_ELEMENT_REF, whose getter has an overload that takes a default for when it is
 * unset. Its layout matches the backup agent manager bean, apart from the sub-bean type and the
 * reference key.
 */
package com.bradetec.mf.mgmtapi.config.gen.impl;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.ma.mgmtapi.config.impl.MgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.impl.MgmtSubBeanBase;
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.constants.IBackupDirectoryServiceConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupDirectoryServiceBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupDirectoryServiceBean;

public abstract class AbstractBackupDirectoryServiceBean extends MgmtBeanBase  implements IBackupDirectoryServiceConstants, IBackupDirectoryServiceBean
{
    public AbstractBackupDirectoryServiceBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    /**
     * No setter for CLASSNAME is declared in this class.
     */
    public String getClassname()
    throws MgmtException
    {
        return getStringAttribute("CLASSNAME");
    }

    public IMgmtAttributeMetaData getClassnameMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("CLASSNAME");
    }



    /**
     * Builds a fresh DsReferencesType on every call with isNew false; with no setter or create
     * method, the sub-bean is changed only through its own setter.
     */
    public IBackupDirectoryServiceBean.IDsReferencesType getConfigElementReferences()
    throws MgmtException
    {
        return new BackupDirectoryServiceBean.DsReferencesType(this, "CONFIG_ELEMENT_REFERENCES", false);
    }

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
    }



    /**
     * There is no overload with a default, so whatever a failed lookup of HOST_DIRECTORY throws
     * reaches the caller.
     */
    public String getHostDirectory()
    throws MgmtException
    {
        return getStringAttribute("HOST_DIRECTORY");
    }

    public void setHostDirectory(String value)
    throws MgmtException
    {
        setStringAttribute("HOST_DIRECTORY", value);
    }

    public IMgmtAttributeMetaData getHostDirectoryMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("HOST_DIRECTORY");
    }



    /**
     * Sub-bean under CONFIG_ELEMENT_REFERENCES holding the single reference attribute
     * PRIMARY_CONFIG_ELEMENT_REF.
     */
    public static class AbstractDsReferencesType extends MgmtSubBeanBase implements IAbstractBackupDirectoryServiceBean.IAbstractDsReferencesType
    {
        public AbstractDsReferencesType(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public IMgmtBeanBase getPrimaryConfigElementRef()
        throws MgmtException
        {
            return getReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF");
        }

        public IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase defaultValue)
        throws MgmtException
        {
            // For example, getPrimaryConfigElementRef(null) returns null when the reference is
            // unset and the stored bean otherwise; other exceptions propagate.
            IMgmtBeanBase retValue = defaultValue;
            try
            {
                retValue = getReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF");
            }
            catch (AttributeNotFoundException e) {}
            return retValue;
        }

        public void setPrimaryConfigElementRef(IMgmtBeanBase value)
        throws MgmtException
        {
            setReferenceAttribute("PRIMARY_CONFIG_ELEMENT_REF", value);
        }

        public IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData()
        throws MgmtException
        {
           return getAttributeMetaData("PRIMARY_CONFIG_ELEMENT_REF");
        }



    }

}
