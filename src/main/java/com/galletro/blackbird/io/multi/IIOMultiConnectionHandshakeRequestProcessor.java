/*
 * Handles an incoming handshake request packet for a connection, returning a string or throwing.
 */
package com.galletro.blackbird.io.multi;

import com.galletro.blackbird.io.IIOConnection;
import com.galletro.blackbird.io.IIOPacket;

public interface IIOMultiConnectionHandshakeRequestProcessor
{
  String processRequest(IIOConnection connection, IIOPacket handshakeRequest) throws Exception;
}
