package com.bradetec.mq.mgmtapi.config.constants;


/**
 * Constants of the CertificatesStore configuration type.
 */
public interface ICertificatesStoreConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

}
