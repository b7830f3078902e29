package com.galletro.blackbird.io;

/**
 * Should be thrown when an operation is issued on a connection that has
 * failed.
 *
 */
public class EIOConnectionFailedException
extends EIOException
{
        /**
         * Constructed with a fixed message; the failure cause is not carried here.
         */
        public EIOConnectionFailedException()
        {
                super("Connection has failed");
        }
}
