package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IBackupAgentManagerBean;

/**
 * Accessors of the BackupAgentManagerBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractBackupAgentManagerBean.
 */
public interface IAbstractBackupAgentManagerBean extends IMgmtBeanBase
{
    String getArchiveName() throws MgmtException;

    void setArchiveName(String value) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * Classname is read-only here: there is a getter and metadata but no setter.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    String getClasspath() throws MgmtException;

    String getClasspath(String defaultValue) throws MgmtException;

    void setClasspath(String value) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

    /**
     * The references sub-bean has only a getter. Set the primary reference through the object it
     * returns.
     */
    IBackupAgentManagerBean.IAMReferences getConfigElementReferences() throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    public interface IAbstractAMReferences extends IMgmtSubBeanBase
    {
        /**
         * This is the counterpart of getBackupAmConfigElementRef on the agent manager's
         * references. It is untyped, and the overload takes a default bean.
         */
        IMgmtBeanBase getPrimaryAmConfigElementRef() throws MgmtException;

        IMgmtBeanBase getPrimaryAmConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        void setPrimaryAmConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryAmConfigElementRefMetaData() throws MgmtException;

    }

}
