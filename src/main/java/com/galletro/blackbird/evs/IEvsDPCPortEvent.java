/*
 * Marker type for events from a DPC port, adding no members to a port event.
 */
package com.galletro.blackbird.evs;

public interface IEvsDPCPortEvent
extends IEvsPortEvent
{
}
