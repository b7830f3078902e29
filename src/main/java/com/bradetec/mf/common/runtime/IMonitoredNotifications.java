package com.bradetec.mf.common.runtime;

import java.io.Serializable;

/**
 * The notifications a collections monitor stored for a set of processes over a period.
 */
public interface IMonitoredNotifications extends Serializable
{
}
