package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.DirectoryServiceException;

/**
 * Serves the content of a large blob in chunks, starting at an offset.
 */
public interface IChunkedBlobStreamer
{
    /**
     * getBlob takes an element name and getFSBlob a logical path. Both return content starting at
     * offset.
     */
    public IBlob getBlob(String elementName, boolean forUpdate, int offset) throws DirectoryServiceException;

    public IBlob getFSBlob(String elementPath, boolean forUpdate, int offset) throws DirectoryServiceException;
}
