/*
 * Abstract AbortException base whose message-only constructor subclasses such as
 * ServerRestartedException call.
 */
package com.zenvenix;

public abstract class RestartableAbortException extends AbortException
{
public RestartableAbortException (String msg) { super(msg);}
}
