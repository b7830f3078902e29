/*
 * Completion event for a data transfer, carrying its status, byte count and data object.
 */
package com.galletro.blackbird.evs;

public interface IEvsNetworkPortDataEvent
extends IEvsPortEvent
{
  EEvsIOException getStatus();
  int getBytesTransferred();
  Object getDataObject();
}
