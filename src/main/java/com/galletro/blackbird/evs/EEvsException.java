/*
 * Root exception of the evs package, built from either a cause or a message.
 */
package com.galletro.blackbird.evs;

import com.galletro.blackbird.sys.ESysException;

public class EEvsException
extends ESysException
{
  public EEvsException(Throwable t) {
    super(t);
  }

  public EEvsException(String msg) {
    super(msg);
  }
}
