/*
 * Statistics type for connections, adding nothing beyond IIOStatistics.
 */
package com.galletro.blackbird.io;

public interface IIOConnectionStatistics
extends IIOStatistics
{
}
