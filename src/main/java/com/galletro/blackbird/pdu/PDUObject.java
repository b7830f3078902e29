package com.galletro.blackbird.pdu;

import com.galletro.blackbird.sys.SysObject;

/**
   <P>
   Base class for all PDU classes.
**/
abstract class PDUObject
  extends
    SysObject
  {
  PDUObject()
    {
    // Every PDU object shares the one package configuration.
    super(PDUConfig.getConfig());
    }

  PDUObject(boolean threaded)
    {
    this();
    // Set after the base constructor runs, so that constructor sees the default flag.
    this.threaded = threaded;
    }
  }
