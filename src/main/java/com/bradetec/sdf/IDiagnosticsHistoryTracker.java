package com.bradetec.sdf;

import java.util.HashMap;

/**
 * A ring of history items of a subsystem: the caller gets the oldest item back to fill it in
 * again, and the history is printed oldest first.
 */
public interface IDiagnosticsHistoryTracker
{
    /**
     * The returned item is reused, so the caller overwrites its old contents. Keep no reference to
     * it after filling it in.
     */
    Object getHistoryItem();

    void appendHistory( StringBuffer textBuffer );

    void appendHistory( StringBuffer textBuffer, boolean formatTime );

    void appendMap( HashMap propMap, StringBuffer textBuffer );
}
