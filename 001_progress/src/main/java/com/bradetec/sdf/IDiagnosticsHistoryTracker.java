package com.bradetec.sdf;

/**
 * A ring of reusable history items; each call to getHistoryItem hands out the next one.
 */
public interface IDiagnosticsHistoryTracker
{
    public Object getHistoryItem();

    public void appendHistory(StringBuffer textBuffer);

    public void appendHistory(StringBuffer textBuffer, boolean formatTime);
}
