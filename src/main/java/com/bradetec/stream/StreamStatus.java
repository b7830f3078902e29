package com.bradetec.stream;

/** The state of a large-message stream: its status, counts, times and the error that stopped it. */
public interface StreamStatus
{
    public static final int STATUS_CREATED = 1;
    public static final int STATUS_ACTIVE = 2;
    public static final int STATUS_COMPLETED = 3;
    public static final int STATUS_ERROR = 4;

    public String getStreamId();

    /** One of the STATUS_ values. */
    public int getStreamStatus();

    public long getBytesTransferred();

    public long getMessagesTransferred();

    public long getStartTime();

    public long getEndTime();

    /**
     * One of the SonicStreamConstants ERROR_ codes, reported with getErrorText; LSStatus prints it
     * only for STATUS_ERROR.
     */
    public int getErrorCode();

    public String getErrorText();
}
