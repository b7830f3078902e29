package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The metrics a collections monitor stored for a set of processes over a period.
 */
public interface IMonitoredMetrics extends Serializable
{
}
