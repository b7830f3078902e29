package com.bradetec.security.pass.mf;

/** A change event of an external authentication source. */
public interface IEvent
{
}
