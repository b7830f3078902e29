package com.bradetec.mq.mgmtapi.config.gen;

import com.bradetec.ma.mgmtapi.config.IMgmtAttributeMetaData;
import com.bradetec.ma.mgmtapi.config.IMgmtBase;
import com.bradetec.ma.mgmtapi.config.IMgmtBeanBase;
import com.bradetec.ma.mgmtapi.config.IMgmtListBase;
import com.bradetec.ma.mgmtapi.config.IMgmtMapBase;
import com.bradetec.ma.mgmtapi.config.IMgmtSubBeanBase;
import com.bradetec.ma.mgmtapi.config.MgmtBeanFactory;
import com.bradetec.ma.mgmtapi.config.MgmtException;
import com.bradetec.mq.mgmtapi.config.ICertificatesStoreBean;

/**
 * Accessors of the CertificatesStoreBean configuration, one per attribute of its type, as generated for
 * gen.impl.AbstractCertificatesStoreBean.
 */
public interface IAbstractCertificatesStoreBean extends IMgmtBeanBase
{
    /**
     * Returns the map of certificate items, reached through
     * ICertificatesStoreBean.ICertificatesType. Items are read, added and deleted by name.
     */
    ICertificatesStoreBean.ICertificatesType getCertificates() throws MgmtException;

    IMgmtAttributeMetaData getCertificatesMetaData() throws MgmtException;

    /**
     * Values are plain strings, so addItem takes the value directly and there is no create step as
     * in the sub-bean maps.
     */
    public interface IAbstractCertificatesType extends IMgmtMapBase
    {
        String getItem( String itemName ) throws MgmtException;

        void addItem( String itemName, String newValue ) throws MgmtException;

        void deleteItem( String itemName ) throws MgmtException;

        IMgmtAttributeMetaData getItemMetaData() throws MgmtException;

    }

}
