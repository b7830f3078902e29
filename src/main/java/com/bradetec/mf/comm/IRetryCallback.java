package com.bradetec.mf.comm;

/**
 * Decides what to do about a failed management request.
 */
public interface IRetryCallback
{
    /**
     * @param targetName     the container (or component) the request was for
     * @param connectionURLs the management connection URLs in use
     * @param e              why the request failed
     * @param acceptableReturnValues the actions the caller can take
     * @return one of the acceptable actions (0 fail the request, 1 retry it)
     */
    public short onRequestFailure(String targetName, String connectionURLs, Exception e, short[] acceptableReturnValues);
}
