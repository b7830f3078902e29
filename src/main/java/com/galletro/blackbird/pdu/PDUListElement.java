package com.galletro.blackbird.pdu;

import com.galletro.blackbird.sys.SysListElement;

/**
   <P>
   The base class for all classes that need to be
   queued using the double-linked queue implementation
   in the sys package of the core component.
**/
abstract class PDUListElement
  extends
    SysListElement
  {
  PDUListElement()
    {
    // Every list element of this package shares the one package configuration.
    super(PDUConfig.getConfig());
    }

  PDUListElement(boolean threaded)
    {
    this();
    // Set after the base constructor runs, so that constructor sees the default flag.
    this.threaded = threaded;
    }
  }
