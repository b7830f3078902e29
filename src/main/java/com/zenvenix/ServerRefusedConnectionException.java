package com.zenvenix;

/**
 * com.zenvenix.AbortException subclass that is thrown when the server refuses
 * a connection.
 */
public final class ServerRefusedConnectionException
    extends AbortException
{
/**
 * The message is passed on unchanged.
 */
public ServerRefusedConnectionException (String msg) { super(msg);}

}
