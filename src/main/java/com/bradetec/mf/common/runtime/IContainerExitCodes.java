package com.bradetec.mf.common.runtime;

/**
 * The exit codes a container ends its process with, and their texts (indexed by code) for the
 * container's shutdown notification.
 */
public interface IContainerExitCodes
{
    public static final int NORMAL_SHUTDOWN = 0;
    public static final int FATAL_ERROR = 1;
    public static final int ENCRYPTION_CLASSES_MISSING = 2;
    public static final int FATAL_OPERATION_FAILURE = 4;
    public static final int DS_ALREADY_RUNNING = 5;
    public static final int CACHE_FAILURE = 7;
    public static final int INVALID_CONFIGURATION = 8;
    public static final int COMMS_FAILURE = 9;
    public static final int NATIVE_LIBRARY_DIRECTORY_MISSING = 10;
    public static final int OUT_OF_MEMORY = 12;
    public static final int CONTAINER_ALREADY_RUNNING = 13;
    /**
     * The highest code; EXIT_CODE_TEXTS has one entry for each code up to it.
     */
    public static final int RESTART = 14;

    /**
     * Indexed by exit code. The unused codes 3, 6 and 11 hold "n/a" so that each text stays at its
     * code's index; a new code needs its text at that index.
     */
    public static final String[] EXIT_CODE_TEXTS =
    {
        "Normal shutdown",
        "Fatal error",
        "Encryption classes not found",
        "n/a",
        "Fatal operation failure",
        "Directory service already running",
        "n/a",
        "Configuration cache failure",
        "Invalid configuration",
        "Permanent communications failure",
        "Native library directory missing",
        "n/a",
        "Out of memory",
        "Container already running",
        "Restart requested"
    };
}
