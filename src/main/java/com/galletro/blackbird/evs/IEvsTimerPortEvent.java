/*
 * Timer port event that also reports the elapsed time as an int.
 */
package com.galletro.blackbird.evs;

public interface IEvsTimerPortEvent
extends IEvsPortEvent
{
  int getElapsedTime();
}
