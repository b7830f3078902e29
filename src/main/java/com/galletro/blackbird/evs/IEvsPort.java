/*
 * Common port contract: hot and threaded state, plus a type code for timer, DPC or network ports.
 */
package com.galletro.blackbird.evs;

public interface IEvsPort
{
  static final int PORT_TYPE_TIMER = 0;
  static final int PORT_TYPE_DPC = 1;
  static final int PORT_TYPE_NETWORK = 2;

  boolean isHot();
  boolean isThreaded();
  int getType();
}
