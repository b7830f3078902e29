package com.bradetec.mq.mgmtapi.config;

import com.bradetec.mq.mgmtapi.config.gen.IAbstractCertificatesStoreBean;

/**
 * A CertificatesStoreBean configuration and the structures inside it.
 */
public interface ICertificatesStoreBean extends IAbstractCertificatesStoreBean
{
    /**
     * Adds no members; it only re-exports the generated certificates structure.
     */
    public interface ICertificatesType extends IAbstractCertificatesStoreBean.IAbstractCertificatesType
    {
    }

}
