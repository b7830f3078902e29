package com.galletro.blackbird.evs;

//
// Top level statistics object for dispatcher.
//

public interface IEvsDispatcherStatistics
extends IEvsStatistics
{
}
