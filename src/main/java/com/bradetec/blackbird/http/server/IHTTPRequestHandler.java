package com.bradetec.blackbird.http.server;

/**
 * Handles the requests of a path. handleRequest fills in (or later completes) the request's
 * response and marks request and response handled; it returns the handler that goes on with
 * the request (usually itself).
 */
public interface IHTTPRequestHandler
{
    public IHTTPRequestHandler handleRequest(IHTTPServerRequest request);
}
