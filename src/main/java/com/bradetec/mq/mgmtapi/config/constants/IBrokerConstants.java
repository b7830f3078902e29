package com.bradetec.mq.mgmtapi.config.constants;

import java.math.BigDecimal;

/**
 * Constants of the Broker configuration type.
 */
public interface IBrokerConstants
{
    /** The config type version this API handles. */
    public static final String DS_C_VERSION = "105";

    /** Default of RECOVERY_LOG_NOTIFY_FACTOR where the configuration does not set it. */
    public static final BigDecimal RECOVERY_LOG_NOTIFY_FACTOR_DEFAULT = new BigDecimal("0");

    /** Default of DMQ_NOTIFY_FACTOR where the configuration does not set it. */
    public static final BigDecimal DMQ_NOTIFY_FACTOR_DEFAULT = new BigDecimal("0");
}
