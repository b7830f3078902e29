/*
 * Converts packets to and from byte streams. A partial packet on input is reported through
 * EIOInsufficientDataException.
 */
package com.galletro.blackbird.io;

import java.io.InputStream;
import java.io.OutputStream;

public interface IIOPacketSerializer
{
    public void serialize(IIOPacket packet, OutputStream out)
        throws EIOException;
    public IIOPacket deserialize(InputStream in)
        throws EIOInsufficientDataException, EIOException;
}
