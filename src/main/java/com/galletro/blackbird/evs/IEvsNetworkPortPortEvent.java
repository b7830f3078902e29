/*
 * Completion event that carries a status and a network port instead of a byte count.
 */
package com.galletro.blackbird.evs;

public interface IEvsNetworkPortPortEvent
extends IEvsPortEvent
{
  EEvsIOException getStatus();
  IEvsNetworkPort getNetworkPort();
}
