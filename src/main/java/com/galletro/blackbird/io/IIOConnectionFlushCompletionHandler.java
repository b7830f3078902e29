/*
 * Callback handed the AsyncFlushContext of a completed asynchronous flush.
 */
package com.galletro.blackbird.io;

public interface IIOConnectionFlushCompletionHandler
{
    public void handleCompletion(IIOConnection.AsyncFlushContext context);
}
