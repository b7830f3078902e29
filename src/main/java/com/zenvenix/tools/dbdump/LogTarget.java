package com.zenvenix.tools.dbdump;

/**
 * Where a database copy reports its progress: each message comes with its kind ("result",
 * "fatal error"...).
 */
public interface LogTarget {
    /**
     * DBCopy reports all of its messages with the kind "result".
     */
    void log(String type, String message);
}
