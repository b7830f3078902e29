/*
 * Exception with a fixed message reporting that the inbound stream is open.
 */
package com.galletro.blackbird.io;

public class EIOInboundStreamOpenException
extends EIOException
{
        public EIOInboundStreamOpenException()
        {
                super("Inbound stream is open");
        }
}
