package com.bradetec.mf.comm;

import java.util.Map;

/**
 * A client of the management connector: connects to the management broker and invokes
 * operations on components.
 */
public interface IConnectorClient
{
    public void connect(Map properties, long timeout) throws Exception;

    public boolean isConnected();

    public void close();

    /**
     * Blocks until the reply arrives or the timeout passes; an Exception or Error returned by the
     * target is rethrown to the caller.
     */
    public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
                         String[] signature) throws Exception;

    public Object invoke(String commsType, String namespace, String target, String operationName, Object[] params,
                         String[] signature, long timeout) throws Exception;

    /**
     * Does not wait for a reply; the timeout bounds only the publish.
     */
    public void invokeOneway(String commsType, String namespace, String target, String operationName, Object[] params,
                             String[] signature, long timeout) throws InvokeTimeoutException, Exception;

    public long getRequestTimeout();

    public void setRequestTimeout(long milliseconds);
}
