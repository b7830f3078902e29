package com.bradetec.blackbird.http;

import com.bradetec.blackbird.evs.EEvsIOException;
import com.bradetec.blackbird.evs.nio.nwlink.EvsNetworkLinkResult;

import java.nio.ByteBuffer;

/**
 * An HTTP message (request or response) on an HTTP connection: headers, body, and the reading
 * and writing of both, which may go in steps on non-blocking links.
 */
public interface IHTTPMessage
{
    public IHTTPConnection getHTTPConnection();
    public String getHTTPVersion();
    /**
     * For HTTP/1.1, both major and minor are 1.
     */
    public short getHTTPMajorVersion();
    public short getHTTPMinorVersion();
    public void reset();
    public void setAttachment(Object attachment);
    public Object getAttachment();
    public void setBody(ByteBuffer data);
    public void setBody(ByteBuffer[] data);
    public void setChunkThreshold(int length);
    public ByteBuffer[] getBody();
    public ByteBuffer[] getResetBodyCopy();
    /**
     * These may finish over several calls on a non-blocking link. False means call again once the
     * result's wait is over.
     */
    public boolean readMessageHeader(EvsNetworkLinkResult result) throws EEvsIOException;
    /**
     * This reads past the body without keeping it.
     */
    public boolean skipBody(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean readBody(ByteBuffer data, EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean addToConnection(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean finish(EvsNetworkLinkResult result) throws EEvsIOException;
    public boolean isFinished();
    public boolean isAddedToConnection();
    public long getRemainingBody();
    public int getTransmissionAttempts();
    public void setHandled();
    public boolean isHandled();
    public boolean isTransportStarted();
    public boolean isHeaderFinished();
    public String getHeaderValue(String headerName);
    /**
     * This is true when the header's comma-separated values include the token.
     */
    public boolean getHeaderToken(String headerName, String token);
    public int getHeaderAsInt(String headerName);
    public boolean hasCloseHeader();
    public int getContentLength();
    public void setHeader(String header, String value);
    public void addHeader(String header, String value);
}
