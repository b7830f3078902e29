package com.zenvenix;

/**
 * com.zenvenix.RestartableAbortException subclass which indicates that the server
 * was restarted.
 *
 */
public final class ServerRestartedException
    extends RestartableAbortException
{
/**
 * Being restartable, it marks an abort after which the work can be retried.
 */
public ServerRestartedException (String msg) { super(msg);}

}
