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
import com.bradetec.mf.mgmtapi.config.IBackupDirectoryServiceBean;

/**
 * Accessors of the BackupDirectoryServiceBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractBackupDirectoryServiceBean.
 */
public interface IAbstractBackupDirectoryServiceBean extends IMgmtBeanBase
{
    /**
     * Classname is read-only here: there is a getter and metadata but no setter.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    /**
     * There is only a getter. The primary reference is changed through the returned sub-bean.
     */
    IBackupDirectoryServiceBean.IDsReferencesType getConfigElementReferences() throws MgmtException;

    IMgmtAttributeMetaData getConfigElementReferencesMetaData() throws MgmtException;

    String getHostDirectory() throws MgmtException;

    void setHostDirectory(String value) throws MgmtException;

    IMgmtAttributeMetaData getHostDirectoryMetaData() throws MgmtException;

    public interface IAbstractDsReferencesType extends IMgmtSubBeanBase
    {
        /**
         * The reference is an untyped IMgmtBeanBase. The overload accepts a default bean.
         */
        IMgmtBeanBase getPrimaryConfigElementRef() throws MgmtException;

        IMgmtBeanBase getPrimaryConfigElementRef(IMgmtBeanBase defaultValue) throws MgmtException;

        void setPrimaryConfigElementRef(IMgmtBeanBase value) throws MgmtException;

        IMgmtAttributeMetaData getPrimaryConfigElementRefMetaData() throws MgmtException;

    }

}
