/*
 * Statistics contract for the evs package, adding nothing to the system statistics type.
 */
package com.galletro.blackbird.evs;

import com.galletro.blackbird.sys.ISysStatistics;

public interface IEvsStatistics
extends ISysStatistics
{
}
