package com.bradetec.blackbird.http.server;

import com.bradetec.blackbird.http.IHTTPResponse;

/**
 * The response the HTTP server sends to a request.
 */
public interface IHTTPServerResponse extends IHTTPResponse
{
}
