/*
 * Common event contract giving the event's type, data, source port, dispatcher and priority.
 */
package com.galletro.blackbird.evs;

public interface IEvsPortEvent
{
  static final int PORT_EVENT_TYPE_TIMER = 0;
  static final int PORT_EVENT_TYPE_DPC = 1;
  static final int PORT_EVENT_TYPE_NW_CONNECT = 2;
  static final int PORT_EVENT_TYPE_NW_ACCEPT = 3;
  static final int PORT_EVENT_TYPE_NW_READ = 4;
  static final int PORT_EVENT_TYPE_NW_WRITE = 5;

  /**
   * Priorities run from 0 to 31 inclusive, with 15 as the normal value. EvsDPCPort.post rejects
   * values outside this range when checking is on.
   */
  static final byte MINIMUM_EVENT_PRIORITY = 0;
  static final byte MAXIMUM_EVENT_PRIORITY = 31;
  static final byte NORMAL_EVENT_PRIORITY = 15;

  int getType();
  Object getData();
  IEvsPort getPort();
  IEvsDispatcher getDispatcher();
  byte getPriority();
}
