package com.bradetec.mf.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.AttributeNotFoundException;
import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mf.mgmtapi.config.IHostManagerBean;

/**
 * Accessors of the HostManagerBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractHostManagerBean.
 */
public interface IAbstractHostManagerBean extends IMgmtBeanBase
{
    String getArchiveName() throws MgmtException;

    void setArchiveName(String val) throws MgmtException;

    IMgmtAttributeMetaData getArchiveNameMetaData() throws MgmtException;

    /**
     * Classname is read-only here: it has a getter and metadata but no setter, while archive name
     * and classpath can be set.
     */
    String getClassname() throws MgmtException;

    IMgmtAttributeMetaData getClassnameMetaData() throws MgmtException;

    /**
     * Classpath is the only attribute with a defaultValue overload.
     */
    String getClasspath() throws MgmtException;

    String getClasspath(String defaultValue) throws MgmtException;

    void setClasspath(String val) throws MgmtException;

    IMgmtAttributeMetaData getClasspathMetaData() throws MgmtException;

}
