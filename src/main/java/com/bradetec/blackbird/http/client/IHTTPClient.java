package com.bradetec.blackbird.http.client;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;
import com.bradetec.blackbird.http.IHTTPConnection;
import com.bradetec.blackbird.http.IHTTPRequest;
import com.bradetec.blackbird.http.IHTTPResponse;

import java.nio.ByteBuffer;

/**
 * An HTTP client of one origin server: queues requests (pipelined when allowed), writes them
 * and reads their responses, reconnecting and authenticating as needed.
 */
public interface IHTTPClient
{
    /**
     * As with HTTP_MAX_PIPELINE_REQUESTS, 1 keeps one request on the wire at a time.
     */
    public void setMaxPipelineLength(int length);
    public int getMaxPipelineLength();
    public void setChunkingThreshold(int length);
    /**
     * The timeout is in milliseconds.
     */
    public void setResponseTimeout(int ms) throws EEvsIOException;
    public long getResponseTimeout();
    public boolean connect(EvsNetworkLinkResult result) throws EEvsIOException;
    public IHTTPConnection getHTTPConnection();
    public boolean close(EvsNetworkLinkResult result) throws EEvsIOException;
    public void addStandardHeader(String headerName, String headerVal);
    public void removeStandardHeader(String headerName);
    public IHTTPRequest createRequest();
    public boolean getPipelineEnabled();
    public void addRequest(IHTTPRequest request);
    /**
     * These return false while unfinished, with the result naming what to wait for. The call is
     * repeated once that is ready.
     */
    public boolean writeRequests(EvsNetworkLinkResult result) throws EEvsIOException;
    /** The response to the oldest request, or null while it is not complete. */
    public IHTTPResponse getResponse(EvsNetworkLinkResult result) throws EEvsIOException;
    /**
     * resetRetryCount decides whether the transmission attempts of queued requests are reset too.
     */
    public boolean resetRequestQueue(boolean resetRetryCount);
    public boolean skipResponseBody(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean readResponseBody(ByteBuffer body, EvsNetworkLinkResult result) throws EEvsIOException;
    public int getRequestedHttpDataReserve();
}
