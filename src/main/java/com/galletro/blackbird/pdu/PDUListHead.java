package com.galletro.blackbird.pdu;

import com.galletro.blackbird.sys.SysListHead;

/**
   <P>
   Implements a generic double-linked queue as described in {@link SysListHead}.
   <P>
   The generic queue operations are described in their
   documentation in the base class.
**/
final class PDUListHead
  extends
    SysListHead
  {
  /**
   * Ties the queue to the package configuration, like the queued elements.
   */
  PDUListHead()
    { super(PDUConfig.getConfig()); }

  static PDUListHead create()
    { return new PDUListHead(); }
  }
