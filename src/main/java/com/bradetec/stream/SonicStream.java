package com.bradetec.stream;

import java.io.InputStream;
import java.io.OutputStream;

import javax.jms.Destination;

/** A large-message stream carried as a series of messages on a topic. */
public interface SonicStream
{
    public String getStreamId();

    public OutputStream getOutputStream();

    public InputStream getInputStream();

    /**
     * Destination on which the readers of this stream send notifications back to its writer.
     */
    public Destination getNotificationDestination();

    public StreamStatus getStreamStatus();

    public void close() throws SonicStreamException;
}
