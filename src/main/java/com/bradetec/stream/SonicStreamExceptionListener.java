package com.bradetec.stream;

/** Told of a failure of a stream (null when no stream was active). */
public interface SonicStreamExceptionListener
{
    /**
     * The stream is null when the failure happened with no active stream.
     */
    public void onStreamException(SonicStream stream, SonicStreamException exception);
}
