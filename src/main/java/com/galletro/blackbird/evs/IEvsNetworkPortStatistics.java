package com.galletro.blackbird.evs;

//
// Top level statistics object for network ports.
//

public interface IEvsNetworkPortStatistics
extends IEvsStatistics
{
}
