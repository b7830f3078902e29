/*
 * Callback run when a connection's handshake completes, receiving an exception argument.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOConnection;

public interface IIOMultiConnectionHandshakeCompletionHandler
{
  void onHandshakeComplete(IIOConnection connection, Exception e);
}
