/*
 * Exposes a backup agent manager's settings over the inherited MgmtBeanBase attribute store.
 * ARCHIVE_NAME and CLASSPATH are read-write strings, while CLASSNAME has only a getter in this
 * class. CONFIG_ELEMENT_REFERENCES is reached through an AMReferences sub-bean that holds a
 * reference to another bean. The getters for CLASSPATH and the primary reference have overloads
 * that take a default, which replaces a missing value.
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
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.constants.IBackupAgentManagerConstants;
import com.bradetec.mf.mgmtapi.config.gen.IAbstractBackupAgentManagerBean;
import com.bradetec.mf.mgmtapi.config.impl.BackupAgentManagerBean;

public abstract class AbstractBackupAgentManagerBean extends MgmtBeanBase  implements IBackupAgentManagerConstants, IBackupAgentManagerBean
{
    public AbstractBackupAgentManagerBean(MgmtBeanFactory factory)
    {
        super(factory);
    }


    public String getArchiveName()
    throws MgmtException
    {
        return getStringAttribute("ARCHIVE_NAME");
    }

    public void setArchiveName(String value)
    throws MgmtException
    {
        setStringAttribute("ARCHIVE_NAME", value);
    }

    public IMgmtAttributeMetaData getArchiveNameMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("ARCHIVE_NAME");
    }



    /**
     * Read-only through this class, which declares no setter for CLASSNAME.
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



    public String getClasspath()
    throws MgmtException
    {
        return getStringAttribute("CLASSPATH");
    }

    public String getClasspath(String defaultValue)
    throws MgmtException
    {
        // Starts at defaultValue and is overwritten only by a successful read; e.g. with CLASSPATH
        // unset, getClasspath("lib") returns "lib", while any exception other than
        // AttributeNotFoundException propagates.
        String retValue = defaultValue;
        try
        {
            retValue = getStringAttribute("CLASSPATH");
        }
        catch (AttributeNotFoundException e) {}
        return retValue;
    }

    public void setClasspath(String value)
    throws MgmtException
    {
        setStringAttribute("CLASSPATH", value);
    }

    public IMgmtAttributeMetaData getClasspathMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("CLASSPATH");
    }



    /**
     * There is no setter or create method for this attribute, so the sub-bean is reached only
     * here, built afresh on every call with isNew false.
     */
    public IBackupAgentManagerBean.IAMReferences getConfigElementReferences()
    throws MgmtException
    {
        return new BackupAgentManagerBean.AMReferences(this, "CONFIG_ELEMENT_REFERENCES", false);
    }

    public IMgmtAttributeMetaData getConfigElementReferencesMetaData()
    throws MgmtException
    {
       return getAttributeMetaData("CONFIG_ELEMENT_REFERENCES");
    }



    /**
     * Sub-bean under the manager's CONFIG_ELEMENT_REFERENCES key, holding the single reference
     * attribute PRIMARY_AM_CONFIG_ELEMENT_REF.
     */
    public static class AbstractAMReferences extends MgmtSubBeanBase implements IAbstractBackupAgentManagerBean.IAbstractAMReferences
    {
        public AbstractAMReferences(IMgmtBase parentElement, String elementKey, boolean isNew)
        throws MgmtException
        {
            super(parentElement, elementKey, isNew);
        }


        public IMgmtBeanBase getPrimaryAmConfigElementRef()
        throws MgmtException
        {
            return getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
        }

        public IMgmtBeanBase getPrimaryAmConfigElementRef(IMgmtBeanBase defaultValue)
        throws MgmtException
        {
            // A missing reference yields defaultValue; any other failure still throws.
            IMgmtBeanBase retValue = defaultValue;
            try
            {
                retValue = getReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF");
            }
            catch (AttributeNotFoundException e) {}
            return retValue;
        }

        public void setPrimaryAmConfigElementRef(IMgmtBeanBase value)
        throws MgmtException
        {
            setReferenceAttribute("PRIMARY_AM_CONFIG_ELEMENT_REF", value);
        }

        public IMgmtAttributeMetaData getPrimaryAmConfigElementRefMetaData()
        throws MgmtException
        {
           return getAttributeMetaData("PRIMARY_AM_CONFIG_ELEMENT_REF");
        }



    }

}
