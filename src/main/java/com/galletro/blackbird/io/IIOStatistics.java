/*
 * Specialises ISysStatistics for the I/O layer and declares no members of its own.
 */
package com.galletro.blackbird.io;

import com.galletro.blackbird.sys.ISysStatistics;

public interface IIOStatistics
extends ISysStatistics
{
}
