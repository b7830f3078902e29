package com.bradetec.stream;

import javax.jms.Destination;

/** Creates the output streams of one connection, one active at a time, and sends their messages. */
public interface SonicOutputStreamController
{
    /**
     * Opens a new output stream under the given id; the controller keeps one stream active at a
     * time.
     */
    public SonicStream createStream(String id) throws SonicStreamException;

    public void releaseStream(SonicStream stream) throws SonicStreamException;

    public void close() throws SonicStreamException;

    public StreamStatus getCurrentStreamStatus();

    public Destination getStreamDestination();

    public Destination getNotificationDestination();

    public void registerExceptionListener(SonicStreamExceptionListener listener);

    public void registerNotificationListener(SonicStreamListener listener);
}
