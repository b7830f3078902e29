package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.evs.nio.nwlink.IEvsNetworkLink;

/**
 * An HTTP server: requests are passed to the handler registered for their path.
 */
public interface IHTTPServer
{
    /**
     * Requests are matched to their handler by path.
     */
    public void registerHandler(String path, IHTTPRequestHandler handler);
    public void start();
    public void close();
    /** The listening link. */
    public IEvsNetworkLink getServerLink();
    /** A header sent with every response. */
    public void addStandardHeader(String headerName, String headerVal);
    /**
     * Stops sending a header that was added with addStandardHeader under this name.
     */
    public void removeStandardHeader(String headerName);
}
