package com.bradetec.stream;

/** Error codes of large-message streams and their texts (STREAM_ERRORS[code]). */
public interface SonicStreamConstants
{
    public static final int ERROR_NONE = 0;
    public static final int ERROR_ILLEGAL_STATE = 1;
    public static final int ERROR_JMS = 2;
    public static final int ERROR_SECURITY = 3;
    public static final int ERROR_INVALID_DESTINATION = 4;
    public static final int ERROR_RESOURCE_ALLOCATION = 5;
    public static final int ERROR_MESSAGE_FORMAT = 6;
    public static final int ERROR_CONNECTION = 7;
    public static final int ERROR_SEND = 8;

    /**
     * Indexed by the ERROR_ codes above, so each text must stay at its code's position; ERROR_SEND
     * is index 8.
     */
    public static final String[] STREAM_ERRORS = {
        "No error",
        "Illegal state",
        "JMS error",
        "Security error",
        "Invalid destination",
        "Resource allocation error",
        "Message format error",
        "Connection error",
        "Send error"
    };
}
