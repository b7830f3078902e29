package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPRequest;

/**
 * A request received by the HTTP server, with its response.
 */
public interface IHTTPServerRequest extends IHTTPRequest
{
    public IHTTPServerResponse getHTTPServerResponse();
    public void setTimeReceived(long timeReceived);
    public long getTimeReceived();
    /** Waits until more of the body can be read, or the result's retry time has passed. */
    public void waitForReadReady(EvsNetworkLinkResult result) throws InterruptedException;
    /**
     * Ends a pending waitForReadReady before its retry time has passed.
     */
    public void wakeupReadWait();
    /** A new response in place of the current one. */
    public IHTTPServerResponse buildNewResponse();
    /** Answers with the response at once, ending the request. */
    public void abortRequest(IHTTPServerResponse response);
    /**
     * A description of the connection state for debug output.
     */
    public String debugConnectionState();
}
