package com.bradetec.stream;

import javax.jms.Message;

/** Receives the notification messages that the readers of a stream send back to its writer. */
public interface SonicStreamListener
{
    /**
     * streamId names the stream this notification message belongs to.
     */
    public void onStreamNotification(String streamId, Message message);
}
