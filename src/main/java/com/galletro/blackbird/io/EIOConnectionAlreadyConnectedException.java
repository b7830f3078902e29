package com.galletro.blackbird.io;

/**
 * Should be thrown when attempting to connect an already connected
 * connection.
 *
 */
public class EIOConnectionAlreadyConnectedException
extends EIOException
{
        /**
         * Constructed with a fixed message, so callers can tell this case apart only by the
         * exception type.
         */
        public EIOConnectionAlreadyConnectedException()
        {
                super("Connection is already connected");
        }
}
