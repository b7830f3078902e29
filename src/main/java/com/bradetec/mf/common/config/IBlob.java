package com.bradetec.mf.common.config;

import com.bradetec.mf.common.dirconfig.IDirElement;

import java.io.InputStream;

/**
 * A directory element together with its content (a file stored in the directory).
 */
public interface IBlob
{
    /**
     * LARGE_FILE_STATE values of a blob stored in chunks: all chunks stored, or not yet.
     */
    public static final Integer COMPLETE = Integer.valueOf(0);
    /**
     * The chunk storage states (0, 1) differ from the transfer states (2, 3), so one cannot be
     * mistaken for the other.
     */
    public static final Integer INCOMPLETE = Integer.valueOf(1);

    /**
     * BLOB_TRANSFER_STATE values of a chunk handed out: the last chunk, or one of more to come.
     */
    public static final Integer END = Integer.valueOf(2);
    public static final Integer PARTIAL = Integer.valueOf(3);

    /**
     * SONIC_EXPAND_IN_CACHE value of an archive that is expanded in the container's cache.
     */
    public static final Boolean EXPANDABLE = Boolean.TRUE;

    /**
     * The element the content belongs to.
     */
    public IDirElement getElement();

    /**
     * The content as a stream; a large blob is fetched chunk by chunk while it is read.
     */
    public InputStream getBlobStream();

    /**
     * The whole content.
     */
    public byte[] getBlobBytes();

    /**
     * True when the element is named by its logical name.
     */
    public boolean isLogicalName();

    /**
     * Marks the element as named by its logical (true) or storage (false) name.
     */
    public void setLogical(boolean logical);
}
