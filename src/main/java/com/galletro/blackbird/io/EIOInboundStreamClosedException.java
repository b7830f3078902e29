/*
 * Exception with a fixed message reporting that the inbound stream is closed.
 */
package com.galletro.blackbird.io;

public class EIOInboundStreamClosedException extends EIOException {

	public EIOInboundStreamClosedException()
	{
		super("Inbound stream closed");
	}
}
